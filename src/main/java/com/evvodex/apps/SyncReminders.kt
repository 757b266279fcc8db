/*
 * Hands the context and the store's config and api to Reminders.firebase.
 */
package com.evvodex.apps

import android.content.Context

suspend fun syncReminders(context: Context, store: AppStore) {
    Reminders.firebase(context, store.config, store.api)
}
