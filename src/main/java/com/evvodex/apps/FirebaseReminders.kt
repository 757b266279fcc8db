/*
 * Hands the store's config and api to Reminders.firebase for the given context.
 */
package com.evvodex.apps

import android.content.Context

private suspend fun firebaseReminders(context: Context, store: AppStore) =
    Reminders.firebase(context, store.config, store.api)
