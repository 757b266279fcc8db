/*
 * Robolectric UI tests of booking. One checks that favouriting a barber is stored on the server.
 * Another books the first free slot and sees it confirmed and listed. A third starts as a guest
 * from a barber's card, goes through SMS sign-in and lands in a new booking with that barber
 * already chosen.
 */
package com.evvodex.apps

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BookingTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()

    @Test
    fun favouriteBarberIsKeptOnTheServer() {
        app.signIn()
        app.launch(tab = 1)
        ui.waitText("Elif Demir")
        // After a single tap the server list is [1, 2], and two remove buttons appear. So the tap
        // adds to a favourite that the account already had.
        ui.onAllNodesWithContentDescription("Favorilere ekle").onFirst().performClick()
        ui.waitUntil(15_000) { app.server.account(CUSTOMER).obj("favorites").ints("barbers") == listOf(1, 2) }
        ui.waitUntil(15_000) { ui.onAllNodesWithContentDescription("Favorilerden çıkar").fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun bookAFreeTimeAndSeeItListed() {
        app.signIn()
        app.launch()
        // The floating button's label is not merged into the button's semantics.
        ui.waitUntil(15_000) { ui.onAllNodesWithText("Randevu Al", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        ui.onAllNodesWithText("Randevu Al", useUnmergedTree = true).onFirst().performClick()
        ui.click("Sakal Tıraşı · 30 dk")
        ui.click("Can Aydın")
        ui.click("İlk boş saati bul")
        // The confirm button stays disabled until a slot is found. single() also requires that
        // exactly one such button exists.
        ui.waitUntil(15_000) { SemanticsProperties.Disabled !in ui.onAllNodesWithText("Randevuyu onayla").fetchSemanticsNodes().single().config }
        ui.click("Randevuyu onayla")
        ui.waitText("İşlem başarılı")
        // The success screen must show the new appointment's code, and the server must hold
        // appointment 4 as confirmed.
        ui.waitText("PK-1004", substring = true)
        ui.click("Tamam")
        ui.waitText("RANDEVULARIM")
        ui.waitText("Sakal Tıraşı")
        assertEquals("confirmed", app.server.appointment(4)?.text("status"))
    }

    @Test
    fun guestBookingFromABarberSignsInFirstThenOpensWithThatBarber() {
        app.launch(tab = 1)
        ui.waitText("Can Aydın")
        // Index 2 is the third booking button. The last check confirms that it belongs to the
        // barber waited for above.
        ui.onAllNodesWithText("Randevu al")[2].performClick()
        ui.waitText("Telefon")
        // The phone is typed in local form. lastCode(CUSTOMER) only finds a code if the app sent
        // it as that number.
        ui.onAllNodesWithText("Telefon").onFirst().performTextInput("0555 111 22 33")
        ui.click("Kod gönder")
        ui.waitText("SMS kodu")
        ui.onAllNodesWithText("SMS kodu").onFirst().performTextInput(app.server.lastCode(CUSTOMER))
        ui.confirm("Giriş yap")
        ui.waitText("YENİ RANDEVU")
        // Only selectable nodes count, so the barber's name elsewhere on screen cannot satisfy the
        // check.
        ui.onNode(hasText("Can Aydın") and isSelectable()).assertIsSelected()
    }
}
