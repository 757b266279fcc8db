/*
 * Checks signing in with an SMS code, revoking a session, signing out on this device or
 * everywhere, and asking for account deletion. It also checks that the API client treats an empty
 * 204 reply as an empty result. Screen actions are confirmed by counting the customer's sessions
 * on the rule's server.
 */
package com.evvodex.apps

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * at indexes the text fields in tree order, so 1 is the second field, and the field's whole
 * content is replaced.
 */
fun ComposeTestRule.type(text: String, at: Int = 0) = onAllNodes(hasSetTextAction())[at].performTextReplacement(text)

/**
 * Waits for the text, then clicks the single clickable node with that text inside a dialog, so a
 * screen button with the same label is passed over.
 */
fun ComposeTestRule.confirm(text: String) = waitText(text).run { onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).performClick() }

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()

    private fun waitSessions(count: Int) = ui.waitUntil(15_000) { app.server.sessions(CUSTOMER).size == count }

    @Test
    fun signsInWithTheSmsCode() {
        app.launch(2)
        ui.click("Giriş yap")
        ui.click("Kod gönder")
        ui.waitText("Telefon numaranızı girin.")
        ui.type("0555 111 22 33")
        ui.click("Kod gönder")
        ui.waitText("SMS kodu")
        // Always types a code other than the one just sent, so this first try fails.
        ui.type(if (app.server.lastCode(CUSTOMER) == "000000") "111111" else "000000")
        ui.confirm("Giriş yap")
        ui.waitText("Kod hatalı veya süresi dolmuş.")
        ui.type(app.server.lastCode(CUSTOMER))
        ui.confirm("Giriş yap")
        ui.waitText("3 randevu.")
        ui.waitText("Fön")
    }

    @Test
    fun revokesASessionAndSignsOut() {
        repeat(3) { app.signIn() }
        app.launch(4)
        ui.click("Açık oturumlar")
        ui.waitText("Bu cihaz")
        ui.click("Oturumu kapat")
        waitSessions(2)
        ui.waitUntil(15_000) { ui.onAllNodes(hasText("Oturumu kapat")).fetchSemanticsNodes().size == 1 }
        ui.click("Kapat")
        ui.click("Çıkış yap")
        // Signing out ends only this device's session, leaving one of the three.
        waitSessions(1)
        ui.waitText("Bilgilerinizi, cüzdanınızı ve tercihlerinizi görmek için giriş yapın.")
        ui.click("Hizmetler")
        ui.waitText("Keratin Bakımı")
    }

    @Test
    fun aNoContentReplyToARevokeIsASuccess() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Answers every path with 204 and a length of -1, which sends no body, so the call must
        // return an empty object.
        server.createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
        server.start()
        System.setProperty("salon.api", "http://127.0.0.1:${server.address.port}")
        try {
            assertEquals(0, AppApi(app.context).call("sessions/2", "DELETE").length())
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun signsOutEverywhere() {
        repeat(2) { app.signIn() }
        app.launch(4)
        ui.click("Tüm cihazlardan çıkış yap")
        ui.confirm("Çıkış yap")
        waitSessions(0)
        ui.waitText("Profiliniz")
    }

    @Test
    fun requestsTheAccountsDeletion() {
        app.signIn()
        app.launch(4)
        ui.click("Hesap silme")
        ui.type("Evet", 1)
        ui.confirm("Talebi oluştur")
        ui.waitText("Onaylamak için SİL yazın.")
        ui.type("SİL", 1)
        ui.confirm("Talebi oluştur")
        waitSessions(0)
        // single fails unless exactly one deletion request was recorded.
        assertEquals(CUSTOMER, app.server.deletions.single().getString("phone"))
        ui.waitText("Profiliniz")
    }
}
