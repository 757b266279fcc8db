/*
 * Robolectric UI tests of an appointment's detail screen against the server started by AppRule.
 * They cover opening a booking, cancelling it, rescheduling it, adding a note, booking again, and
 * a reschedule that hits a slot taken in the meantime. Each test signs in through the API,
 * launches the activity on tab 2 and works through the visible texts.
 */
package com.evvodex.apps

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppointmentTest {
    /**
     * Order 0 makes AppRule the outer rule, so the server and WorkManager exist before the compose
     * rule starts and are torn down after it.
     */
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()

    /**
     * The button is scrolled into view before the click, because the actions can lie below the
     * visible part of the list.
     */
    private fun press(text: String) = ui.waitText(text).run { ui.onNodeWithText(text).performScrollTo().performClick() }

    /**
     * Opens the named appointment and waits for its "PK-" code. It then swipes up on the last root
     * node so the action buttons further down can be reached.
     */
    private fun open(row: String): AppApi {
        val api = app.signIn()
        app.launch(2)
        ui.click(row)
        ui.waitText("PK-", true)
        ui.onAllNodes(isRoot()).onLast().performTouchInput { swipeUp() }
        return api
    }

    @Test
    fun opensTheAppointmentFromTheServer() {
        app.signIn()
        app.launch(2)
        ui.waitText("Saç Kesimi")
        // The history entry is added on the server after the list has loaded. Seeing it at the end
        // therefore shows that the detail is fetched when the row is opened.
        app.server.appointment(1)!!.getJSONArray("history").put(JSONObject().put("at", "dün").put("label", "Sunucuda"))
        ui.click("Saç Kesimi")
        ui.waitText("PK-1001")
        ui.waitText("dün · Sunucuda")
    }

    @Test
    fun cancelsIt() {
        open("Saç Kesimi")
        press("Randevuyu iptal et")
        ui.confirm("İptal et")
        ui.waitText(" · İptal edildi", true)
        // The server state is checked too, not only the label.
        assertEquals("cancelled", app.server.appointment(1)!!.getString("status"))
        ui.waitText("İptal edildi")
        // Once cancelled, neither the cancel action nor the reschedule action may remain.
        ui.onAllNodesWithText("Randevuyu iptal et").assertCountEquals(0)
        ui.onAllNodesWithText("Tarihi değiştir").assertCountEquals(0)
    }

    @Test
    fun reschedulesNotesAndBooksAgain() {
        // Asking the server for the next free slot for service 3 and barber 2 gives the exact time
        // that the reschedule is expected to land on.
        val next = open("Fön").call("next?service_id=3&barber_id=2").obj("next")
        press("Tarihi değiştir")
        ui.confirm("Ertele")
        ui.waitText("Yeni zaman: ${next.text("date")} ${next.text("time")}", true)
        press("Not ekle")
        ui.type("Kısa olsun")
        ui.confirm("Kaydet")
        ui.waitText("Not: Kısa olsun")
        press("Tekrar randevu al")
        ui.waitText("YENİ RANDEVU")
        // Booking again must preselect the same service and the same barber.
        ui.onNode(hasText("Fön · 30 dk") and isSelected()).assertExists()
        ui.onNode(hasText("Elif Demir") and isSelected()).assertExists()
    }

    @Test
    fun rescheduleToATakenTimeShowsTheServersMessage() {
        val api = open("Fön")
        press("Tarihi değiştir")
        ui.waitText("Ertele")
        // The slot is booked through the API while the confirm dialog is open. The reschedule then
        // fails on the server, and its message must reach the screen.
        val next = api.call("next?service_id=3&barber_id=2").obj("next")
        api.call("appointments", "POST", JSONObject(next.toString()).put("service_id", 3).put("barber_id", 2))
        ui.confirm("Ertele")
        ui.waitText("Bu saat artık dolu. Başka bir saat seçin.")
    }
}
