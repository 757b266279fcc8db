package com.evvodex.apps

import android.app.TimePickerDialog
import android.content.ComponentName
import android.content.DialogInterface
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StaffTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val host = object : ExternalResource() { override fun before() { shadowOf(app.context.packageManager).addActivityIfNotPresent(ComponentName(app.context, ComponentActivity::class.java)) } }
    @get:Rule(order = 2) val ui = createComposeRule()
    private val api by lazy { app.signIn("905321110001") }

    private fun show(screen: @Composable (AppStore, (Editor) -> Unit) -> Unit) {
        val store = AppStore(api.context)
        ui.setContent {
            val editor = remember { mutableStateOf<Editor?>(null) }
            LaunchedEffect(Unit) { store.init() }
            AppTheme(store.config) { screen(store) { editor.value = it }; editor.value?.let { EditorDialog(it) { editor.value = null } } }
        }
    }
    private fun schedules() = api.call("bootstrap").obj("schedules")

    @Test
    fun savesTheWeeksHours() {
        show { store, edit -> AvailabilityScreen(store, edit) }
        ui.waitText("Mola 13:00–14:00")
        ui.click("Pazartesi")
        ui.click("09:00")
        (ShadowDialog.getLatestDialog() as TimePickerDialog).run { updateTime(10, 30); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        ui.saved()
        ui.waitText("10:30 — 20:00")
        ui.click("Düzenleme sonrasında")
        ui.waitUntil(15_000) { schedules().getJSONArray("hours").getJSONObject(0).getString("opens") == "10:30" }
    }

    @Test
    fun addsAndRemovesAClosure() {
        show { store, edit -> AvailabilityScreen(store, edit) }
        ui.click("Ekle")
        ui.type("Açıklama", "Yıllık izin")
        ui.saved()
        ui.waitText("Yıllık izin")
        assertEquals("Yıllık izin", schedules().getJSONArray("closures").getJSONObject(0).getString("reason"))
        ui.tap("Kaldır")
        ui.onNode(hasText("Kaldır") and hasAnyAncestor(isDialog())).performClick()
        ui.waitUntil(15_000) { ui.onAllNodes(hasText("Yıllık izin")).fetchSemanticsNodes().isEmpty() }
        assertEquals(0, schedules().getJSONArray("closures").length())
    }

    @Test
    fun calendarOpensAnAppointment() {
        show { store, _ ->
            val scope = rememberCoroutineScope()
            val context = LocalContext.current
            val detail = remember { mutableStateOf<JSONObject?>(null) }
            StaffCalendar(store, true) { openAppointment(scope, detail, store, context, it) }
            detail.value?.let { AppointmentSheet(store, it, {}, {}, {}) {} }
        }
        ui.click("Saç Kesimi")
        ui.waitText("PK-1001")
    }
}
