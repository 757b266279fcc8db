/*
 * Suspending wrapper that calls the store's refresh and nothing more.
 */
package com.evvodex.apps

suspend fun refreshStore(store: AppStore) {
    store.refresh()
}
