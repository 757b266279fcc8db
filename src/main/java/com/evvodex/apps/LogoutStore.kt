/*
 * Suspending wrapper that forwards the everywhere flag to store.logout.
 */
package com.evvodex.apps

suspend fun logoutStore(store: AppStore, everywhere: Boolean) {
    store.logout(everywhere)
}
