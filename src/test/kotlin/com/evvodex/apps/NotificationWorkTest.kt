/*
 * Tests of the background notification paths without any UI. A push message enqueues unique
 * "push_sync_<inbox id>" work. InboxPollWorker polls the inbox and posts notifications for new
 * unread items. A store refresh schedules "local_reminder" work for confirmed appointments. A new
 * push token registers the device on the server. Work is driven by hand through the WorkManager
 * test driver that AppRule installs.
 */
package com.evvodex.apps

import android.app.Notification
import android.app.NotificationManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationWorkTest {
    @get:Rule val app = AppRule()
    private val work get() = WorkManager.getInstance(app.context)
    private val posted: List<Notification> get() = shadowOf(app.context.getSystemService(NotificationManager::class.java)).allNotifications
    private val Notification.text get() = extras.getString("android.text")
    /**
     * Runs the poll worker directly and waits for its result, without going through WorkManager.
     */
    private fun poll() = runBlocking { TestListenableWorkerBuilder<InboxPollWorker>(app.context).build().doWork() }
    /**
     * Adds an unread inbox item for appointment 1 on the server and returns its id.
     */
    private fun newItem(event: String = "note") = app.server.addInbox(CUSTOMER, event, "Not eklendi", "Saç Kesimi", 1).getInt("id")
    private fun push(inbox: Int) = Robolectric.buildService(PushService::class.java).get()
        .onMessageReceived(RemoteMessage.Builder("x").addData("inbox_id", "$inbox").addData("appointment_id", "1").build())

    /**
     * Marks every constraint as met, and optionally the initial delay, then waits up to 15 seconds
     * for all the work to finish. The isNotEmpty check makes a unique name that was never enqueued
     * fail instead of passing with nothing to run.
     */
    private fun runAll(infos: () -> List<WorkInfo>, delay: Boolean = false) {
        val driver = WorkManagerTestInitHelper.getTestDriver(app.context)!!
        infos().forEach { driver.setAllConstraintsMet(it.id); if (delay) driver.setInitialDelayMet(it.id) }
        val until = System.currentTimeMillis() + 15_000
        while (infos().any { !it.state.isFinished } && System.currentTimeMillis() < until) Thread.sleep(50)
        assertTrue(infos().run { isNotEmpty() && all { it.state.isFinished } })
    }

    @Test
    fun pushForANewInboxItemPostsANotificationThatOpensItsAppointment() {
        app.signIn()
        // The first poll records what is already there, so only items added afterwards count as
        // new.
        poll()
        val id = newItem()
        push(id)
        runAll({ work.getWorkInfosForUniqueWork("push_sync_$id").get() })
        val intent = shadowOf(posted.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals(1, intent.getIntExtra("appointment_id", 0))
    }

    @Test
    fun pollNotifiesANewUnreadItemOnceAndNothingOnTheFirstRun() {
        app.signIn()
        poll()
        assertTrue(posted.isEmpty())
        newItem()
        poll()
        assertEquals(1, posted.size)
    }

    @Test
    fun confirmedAppointmentGetsRemindersAndACancelledOneNone() {
        val api = app.signIn()
        val store = AppStore(app.context)
        runBlocking { store.refresh() }
        val pending = { work.getWorkInfosByTag("local_reminder").get().filter { !it.state.isFinished } }
        // One confirmed appointment gives two pending reminders, named reminder_1_60 and
        // reminder_1_1440.
        assertEquals(2, pending().size)
        runAll({ work.getWorkInfosForUniqueWork("reminder_1_60").get() }, delay = true)
        // The 1440 work runs after the cancel and posts nothing, so the single notification is the
        // 60 one's.
        api.call("appointments/1/cancel", "POST", JSONObject())
        runAll({ work.getWorkInfosForUniqueWork("reminder_1_1440").get() }, delay = true)
        assertEquals("Randevunuza 1 saat kaldı.", posted.single().text)
        // After a refresh that sees the cancellation, no reminder is left pending.
        runBlocking { store.refresh() }
        assertTrue(pending().isEmpty())
    }

    @Test
    fun itemsThePreferencesDoNotAllowAreNotNotified() {
        app.signIn()
        poll()
        // The server's preferences object is changed in place. With events limited to "booked",
        // the "note" item is skipped. With notifications then off, even a "booked" item is
        // skipped.
        val preferences = app.server.account(CUSTOMER).getJSONObject("preferences").put("events", JSONArray().put("booked"))
        newItem("note")
        poll()
        preferences.put("notifications", false)
        newItem("booked")
        poll()
        assertTrue(posted.isEmpty())
    }

    @Test
    fun pushForAnUnknownInboxItemNotifiesNothing() {
        app.signIn()
        poll()
        newItem()
        // No inbox item has id 999, so the sync work finishes without posting anything.
        push(999)
        runAll({ work.getWorkInfosForUniqueWork("push_sync_999").get() })
        assertTrue(posted.isEmpty())
    }

    @Test
    fun newTokenRegistersTheDeviceOfASignedInUser() {
        app.signIn()
        Robolectric.buildService(PushService::class.java).get().onNewToken("token-1")
        // Exactly one device is registered, and it carries the new token.
        assertEquals("token-1", app.server.devices.single().getString("token"))
    }
}
