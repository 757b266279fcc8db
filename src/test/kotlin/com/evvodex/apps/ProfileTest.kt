/*
 * Robolectric UI tests of the profile tab against the server started by AppRule. They cover
 * editing contact info and preferences, changing the phone with an SMS code, turning points into a
 * coupon, spinning the wheel, salon distance and directions, and server validation messages shown
 * in place. The helpers below find fields by their label, scroll before clicking, and save a
 * dialog by waiting until it has closed.
 */
package com.evvodex.apps

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.work.WorkInfo.State.ENQUEUED
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Matches an editable node whose text contains the label and replaces the whole content, so typing
 * twice into the same field does not append.
 */
internal fun ComposeTestRule.typeInto(label: String, value: String) = onNode(hasSetTextAction() and hasText(label, true)).performScrollTo().performTextReplacement(value)
/**
 * Takes the first match and scrolls it into view before clicking.
 */
internal fun ComposeTestRule.tapScrolled(text: String) = onAllNodes(hasText(text)).onFirst().performScrollTo().performClick()
/**
 * Only the save button inside a dialog is clicked. Waiting until no dialog remains makes the
 * following checks run after the editor has closed.
 */
internal fun ComposeTestRule.saveEditor() { onNode(hasText("Kaydet") and hasAnyAncestor(isDialog())).performClick(); waitUntil(15_000) { onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() } }

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()

    /**
     * Waiting for the account name makes sure the profile has loaded before the row is tapped.
     */
    private fun open(row: String) { app.signIn(); app.launch(4); ui.waitText("Ayşe Yılmaz"); ui.click(row) }
    private fun wallet() = app.server.account(CUSTOMER).getJSONObject("wallet")
    private fun prefs() = app.server.account(CUSTOMER).getJSONObject("preferences")

    @Test
    fun editsEmailAndKeepsPreferences() {
        open("Bilgilerim")
        ui.typeInto("E-posta", "ayse@yeni.com")
        ui.saveEditor()
        // Phone and email appear joined by " · ".
        ui.waitText("905551112233 · ayse@yeni.com")
        assertEquals("ayse@yeni.com", app.server.account(CUSTOMER).getString("email"))
        val reminders = { WorkManager.getInstance(app.context).getWorkInfosByTag("local_reminder").get().count { it.state == ENQUEUED } }
        // Two local reminders are enqueued before the preferences change.
        assertEquals(2, reminders())
        ui.click("Görünüm & bildirimler")
        // Index 1 is "local_reminders", following the key order notifications, local_reminders,
        // motion in the preferences editor.
        ui.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))[1].performClick()
        ui.saveEditor()
        // Notifications stay on, local reminders go off, and the events list keeps its 6 entries
        // because the editor copies the keys it does not show.
        assertEquals(listOf(true, false, 6), prefs().let { listOf(it["notifications"], it["local_reminders"], it.getJSONArray("events").length()) })
        // Turning local reminders off cancels the enqueued reminders.
        assertEquals(0, reminders())
    }

    @Test
    fun changesPhoneWithSmsCode() {
        open("Telefonumu değiştir")
        ui.typeInto("Yeni telefon", "05559998877")
        ui.tapScrolled("SMS kodu gönder")
        ui.waitText("SMS kodu")
        val code = app.server.lastCode("905559998877")
        // Each digit d becomes 9 − d, so "1234" turns into "8765". No digit maps to itself, so the
        // code is always wrong.
        ui.typeInto("SMS kodu", code.map { '0' + ('9' - it) }.joinToString(""))
        ui.tapScrolled("Telefon değişikliğini onayla")
        ui.waitText("Kod hatalı veya süresi dolmuş.")
        ui.typeInto("SMS kodu", code)
        ui.tapScrolled("Telefon değişikliğini onayla")
        ui.waitText("Mevcut: 905559998877")
        // The same account, id 1, is now found under the new number.
        assertEquals(1, app.server.account("905559998877").getInt("id"))
    }

    @Test
    fun redeemsPointsIntoACoupon() {
        open("Sadakat cüzdanım")
        ui.waitText("240 puan.")
        ui.waitText("HOSGELDIN50")
        // Redeeming stays disabled until a point amount is entered.
        ui.onNodeWithText("Puanı kupona çevir").assertIsNotEnabled()
        ui.typeInto("Kullanılacak puan", "100")
        ui.tapScrolled("Puanı kupona çevir")
        // 240 − 100 leaves 140, and the new coupon is the second one in the wallet.
        ui.waitText("140 puan.")
        ui.waitText(wallet().getJSONArray("coupons").getJSONObject(1).getString("code"))
    }

    @Test
    fun spinsTheWheelOnce() {
        open("Hediye çarkı")
        ui.waitText("25 sadakat puanı · %30 · 180 gün geçerlilik")
        ui.waitText("Bugün 1 · Bu hafta 3 çevirme hakkı")
        ui.tapScrolled("Çarkı çevir")
        // One spin uses the single daily spin and one of the 3 weekly spins, and then the button
        // is disabled.
        ui.waitText("Bugün 0 · Bu hafta 2 çevirme hakkı")
        ui.waitText(wallet().getJSONArray("spins").getJSONObject(0).getString("title"))
        ui.onNodeWithText("Çarkı çevir").assertIsNotEnabled()
    }

    @Test
    fun locationsShowDistanceAndDirections() {
        shadowOf(app.context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = shadowOf(app.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // The device is placed at the coordinates expected to give a distance of 0 m.
        manager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 40.8885; longitude = 29.1861; time = System.currentTimeMillis() })
        open("Salon konumları")
        ui.waitText("Pendik Merkez")
        ui.tapScrolled(" Konumumu göster")
        ui.waitText("0 m kuş uçuşu mesafe")
        ui.tapScrolled("Yol tarifi al")
        // The started activity's URI carries the salon as the destination and the device position
        // as the origin, with driving mode.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=40.8885,29.1861&travelmode=driving&origin=40.8885,29.1861", shadowOf(app.context).nextStartedActivity.dataString)
    }

    @Test
    fun badEmailKeepsTheEditorOpenWithTheServersMessage() {
        open("Bilgilerim")
        ui.typeInto("E-posta", "ayse@")
        ui.onNode(hasText("Kaydet") and hasAnyAncestor(isDialog())).performClick()
        ui.waitText("Geçerli bir e-posta adresi girin.")
        // The rejected email never reaches the server, and the previous one stays.
        assertEquals("ayse.yilmaz@example.com", app.server.account(CUSTOMER).getString("email"))
    }

    @Test
    fun notificationSwitchSavesAtOnceKeepingTheRest() {
        open("Randevu bildirimleri")
        // The click action is sent directly to the toggle. The switch must show off at once,
        // before the server has been updated.
        ui.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        ui.onNode(isToggleable()).assertIsOff()
        ui.waitUntil(15_000) { !prefs().getBoolean("notifications") }
        // Switching one flag keeps the other preference keys, such as the 6 events.
        assertEquals(6, prefs().getJSONArray("events").length())
    }

    @Test
    fun redeemAboveBalanceShowsTheServersMessageAndEachRedeemGetsItsOwnKey() {
        open("Sadakat cüzdanım")
        ui.waitText("240 puan.")
        ui.typeInto("Kullanılacak puan", "300")
        ui.tapScrolled("Puanı kupona çevir")
        // 300 is more than the 240 available, so the server's message is shown and the balance
        // stays.
        ui.waitText("Yeterli puanınız yok.")
        // Two identical 40-point requests both take effect: 240 → 200 → 160.
        for (left in listOf("200 puan.", "160 puan.")) {
            ui.typeInto("Kullanılacak puan", "40")
            ui.tapScrolled("Puanı kupona çevir")
            ui.waitText(left)
        }
    }

    @Test
    fun eachSpinGetsItsOwnKey() {
        // Raising the server's daily limit to 2 allows two spins in a row: 2/3 → 1/2 → 0/1.
        app.server.wheel.put("daily_limit", 2)
        open("Hediye çarkı")
        ui.waitText("Bugün 2 · Bu hafta 3 çevirme hakkı")
        ui.tapScrolled("Çarkı çevir")
        ui.waitText("Bugün 1 · Bu hafta 2 çevirme hakkı")
        ui.tapScrolled("Çarkı çevir")
        ui.waitText("Bugün 0 · Bu hafta 1 çevirme hakkı")
    }

    @Test
    fun providerOffSaysSoAndALaterFixArrivesThroughTheListener() {
        shadowOf(app.context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = shadowOf(app.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        open("Salon konumları")
        ui.tapScrolled(" Konumumu göster")
        // With the network provider off, the screen asks the user to turn location on.
        ui.waitText("Cihaz konumunu ve ağ bağlantısını açın.")
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        ui.tapScrolled(" Konumumu göster")
        ui.waitText("Konum alınıyor…")
        // A fix that arrives later through the location listener replaces the "getting location"
        // text with a distance.
        manager.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 40.8775; longitude = 29.2339 })
        ui.waitText("0 m kuş uçuşu mesafe")
    }
}
