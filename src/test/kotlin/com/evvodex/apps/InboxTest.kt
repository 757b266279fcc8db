/*
 * Robolectric UI tests of the inbox tab, where tapping an unread item marks it read on the server
 * and opens its appointment, and of the panel that posts a test notification.
 */
package com.evvodex.apps

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InboxTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()

    @Test
    fun tappingAnUnreadItemMarksItReadAndOpensItsAppointment() {
        app.signIn()
        app.launch(3)
        ui.click("Randevunuz oluşturuldu")
        ui.waitText("PK-1001")
        // The server item's read_at is no longer null.
        assertFalse(app.server.inbox(CUSTOMER).getJSONObject(0).isNull("read_at"))
    }

    @Test
    fun notificationPanelPostsTheTestNotification() {
        app.signIn()
        app.launch(4)
        ui.click("Telefon bildirimi kontrolü")
        ui.click("Test bildirimi gönder")
        val posted = shadowOf(app.context.getSystemService(NotificationManager::class.java)).allNotifications
        // "android.text" is the notification's text extra. single() also requires that exactly one
        // notification was posted.
        assertEquals("Telefon bildirimi çalışıyor. Bu bir test bildirimidir.", posted.single().extras.getString("android.text"))
    }
}
