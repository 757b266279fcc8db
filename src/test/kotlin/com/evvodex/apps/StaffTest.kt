/*
 * Renders staff screens for weekly hours, closures and the calendar in a bare ComponentActivity,
 * signed in with this class's own phone number. Edits are checked by reading schedules from a
 * fresh bootstrap call. show builds an AppStore on the signed-in api's context, runs init in a
 * LaunchedEffect and wraps the screen in AppTheme. It shows an EditorDialog for whatever editor
 * the screen passes back, then waits until the store holds schedules.
 */
package com.evvodex.apps

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StaffTest {
    @get:Rule(order = 0) val app = AppRule()
    /**
     * createComposeRule launches ComponentActivity, which Robolectric's package manager must know
     * about first. Order 1 places this rule between the app rule and the compose rule.
     */
    @get:Rule(order = 1) val host = object : ExternalResource() { override fun before() { shadowOf(app.context.packageManager).addActivityIfNotPresent(ComponentName(app.context, ComponentActivity::class.java)) } }
    @get:Rule(order = 2) val ui = createComposeRule()
    /**
     * Lazy, so the sign-in runs at first use inside show, after all the rules have set up.
     */
    private val api by lazy { app.signIn("905321110001") }

    private fun show(screen: @Composable (AppStore, (Editor) -> Unit) -> Unit) {
        val store = AppStore(api.context)
        ui.setContent {
            // null means no dialog is open, and the dialog's dismiss callback sets it back to
            // null.
            val editor = remember { mutableStateOf<Editor?>(null) }
            LaunchedEffect(Unit) { store.init() }
            AppTheme(store.config) { screen(store) { editor.value = it }; editor.value?.let { EditorDialog(it) { editor.value = null } } }
        }
        ui.waitUntil(15_000) { store.data.has("schedules") }
    }
    /**
     * Asks the server directly, so assertions see what was saved rather than the store's copy.
     */
    private fun schedules() = api.call("bootstrap").obj("schedules")

    @Test
    fun savesTheWeeksHours() {
        show { store, edit -> AvailabilityScreen(store, edit) }
        ui.click("Pazartesi")
        // Scrolls to and toggles the first two switches of Monday's editor. The wait below expects
        // a closed day with no break.
        repeat(2) { ui.onAllNodes(isToggleable())[it].performScrollTo().performClick() }
        ui.saveEditor()
        ui.click("Düzenleme sonrasında")
        // Polls row 0 of hours until the saved values arrive.
        ui.waitUntil(15_000) { schedules().getJSONArray("hours").getJSONObject(0).let { listOf(it["closed"], it["break_start"]) } == listOf(true, "") }
    }

    @Test
    fun addsAndRemovesAClosure() {
        show { store, edit -> AvailabilityScreen(store, edit) }
        ui.click("Ekle")
        ui.typeInto("Açıklama", "Yıllık izin")
        ui.saveEditor()
        ui.waitText("Yıllık izin")
        assertEquals("Yıllık izin", schedules().getJSONArray("closures").getJSONObject(0).getString("reason"))
        ui.tapScrolled("Düzenle")
        ui.typeInto("Açıklama", "Rapor")
        ui.saveEditor()
        ui.waitText("Rapor")
        // Editing must change the reason in place rather than add a second closure.
        assertEquals(listOf("Rapor"), schedules().getJSONArray("closures").let { c -> (0 until c.length()).map { c.getJSONObject(it).getString("reason") } })
        ui.tapScrolled("Kaldır")
        // Only the dialog's Kaldır is clicked here, not the one in the list.
        ui.onNode(hasText("Kaldır") and hasAnyAncestor(isDialog())).performClick()
        ui.waitUntil(15_000) { ui.onAllNodes(hasText("Rapor")).fetchSemanticsNodes().isEmpty() }
        assertEquals(0, schedules().getJSONArray("closures").length())
    }

    @Test
    fun calendarOpensAnAppointment() {
        show { store, _ ->
            val scope = rememberCoroutineScope()
            val context = LocalContext.current
            val detail = remember { mutableStateOf<JSONObject?>(null) }
            StaffCalendar(store, true) { openAppointment(scope, detail, store, context, it) }
            // The sheet's callbacks do nothing, because only the reference text is checked.
            detail.value?.let { AppointmentSheet(store, it, {}, {}, {}) {} }
        }
        ui.click("Saç Kesimi")
        ui.waitText("PK-1001")
    }

    @Test
    fun filteredCalendarLeavesOutCancelled() {
        app.server.appointment(1)!!.put("status", "cancelled")
        // With appointment 1 cancelled, one calendar must show as empty while the other still
        // lists Saç Kesimi.
        show { store, _ -> Column { StaffCalendar(store, true) {}; StaffCalendar(store, false) {} } }
        ui.waitText("Takvim boş")
        ui.waitText("Saç Kesimi")
    }
}
