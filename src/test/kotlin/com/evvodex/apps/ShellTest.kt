/*
 * Drives the app through Robolectric and Compose against the rule's test server. It covers guest
 * browsing, the screen that replaces the tabs when config blocks the app, cached data shown
 * offline and recovered by refresh, launch extras, and the API client's token refresh and revoked
 * sessions. Setting the salon.api system property to the server's url or to an unreachable address
 * takes the app online or offline. Some tests drive AppStore directly inside runBlocking.
 */
package com.evvodex.apps

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * Order 0 makes the app rule the outer one, so it is set up before the compose rule and torn
     * down after it.
     */
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()

    /**
     * Waits up to 15 seconds for all nodes with exactly this text to go, and otherwise fails with
     * a timeout.
     */
    private fun gone(text: String) = ui.waitUntil(15_000) { ui.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    // Under test a refresh ends on a worker thread after its banner or error shows; the next waits for it.
    private fun settled() = ui.waitUntil(15_000) { ui.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }

    @Test
    fun guestSeesTheSalonAndItsCatalog() {
        app.launch()
        ui.waitText("Pendik Kuaför", substring = true)
        ui.waitText("Saç Kesimi")
        ui.click("Hizmetler")
        ui.waitText("Keratin Bakımı")
        ui.waitText("Mehmet Usta")
    }

    @Test
    fun blockedConfigShowsTheStoreLinkInsteadOfTabs() {
        // Each triple is a config key, a value the test expects to block the app, and a text of
        // the blocking screen.
        for ((key, value, text) in listOf(Triple("enabled", false, "Uygulama erişimi kapalı."), Triple("maintenance", true, "Sistemimizde kısa bir bakım"), Triple("min_version", 6, "Devam etmek için uygulamayı güncelleyin."))) {
            val config = JSONObject(app.server.config.toString())
            app.server.config.put(key, value)
            app.launch().use {
                ui.waitText(text, substring = true)
                assertTrue(ui.onAllNodesWithText("Hizmetler").fetchSemanticsNodes().isEmpty())
                ui.click("Google Play")
                // Robolectric records the started intent instead of opening the store, and that
                // intent's data must be the config's play_url.
                assertEquals(config.getString("play_url"), shadowOf(app.context).nextStartedActivity.dataString)
            }
            app.server.config.put(key, config.get(key))
        }
    }

    @Test
    fun cachedDataShowsOfflineAndARefusedRefreshItsErrorUntilARefreshSucceeds() {
        app.launch().close()
        val offline = "Son bilgiler · işlemler için bağlantı gerekli"
        // The first launch, closed at once, fills the cache, so with the API unreachable this
        // launch can show only that.
        System.setProperty("salon.api", "http://127.0.0.1:9")
        app.launch()
        ui.waitText(offline)
        settled()
        ui.waitText("Pendik Kuaför", substring = true)
        System.setProperty("salon.api", app.server.url)
        // Three refresh paths are tried in turn: this text button, the icon found by content
        // description, and a swipe down on the first scrollable node.
        ui.click("Yenile")
        gone(offline)
        System.setProperty("salon.api", "http://127.0.0.1:9")
        ui.onNodeWithContentDescription("Yenile").performClick()
        ui.waitText(offline)
        settled()
        System.setProperty("salon.api", app.server.url)
        ui.onAllNodes(hasScrollToNodeAction()).onFirst().performTouchInput { swipeDown() }
        gone(offline)
        app.signIn()
        app.server.account(CUSTOMER).put("disabled", true)
        ui.onNodeWithContentDescription("Yenile").performClick()
        ui.waitText("Hesabınız kullanıma kapatıldı.")
        settled()
        // The refused refresh signed the store out, as
        // refreshKeepsOnlyConfigWhenBlockedAndDropsARefusedSession asserts. So this refresh runs
        // as a guest and succeeds even though the account stays disabled.
        ui.click("Yenile")
        gone("Hesabınız kullanıma kapatıldı.")
        ui.waitText("Saç Kesimi")
    }

    @Test
    fun notificationExtrasOpenTheTabAndTheAppointment() {
        app.signIn()
        app.launch(tab = 2, appointment = 1)
        ui.waitText("RANDEVULARIM")
        ui.waitText("PK-1001")
    }

    @Test
    fun expiredTokenIsRefreshedOnceAndTheCookieKept() {
        // A zero lifetime makes the first access token expire as soon as it is issued, so the
        // bootstrap below needs a refresh.
        app.server.accessTtlMillis = 0
        val api = app.signIn()
        val first = api.auth().text("access_token")
        app.server.accessTtlMillis = 60_000
        assertEquals("Ayşe Yılmaz", api.call("bootstrap").obj("actor").text("name"))
        // One refresh must replace the access token and keep the server's session cookie in the
        // vault.
        assertNotEquals(first, api.auth().text("access_token"))
        assertTrue(api.vault["cookie"].startsWith("pendik_session="))
        app.server.sessions(CUSTOMER).forEach { it.put("revoked", true) }
        // A revoked session must fail with an ApiError carrying SESSION_REVOKED. A success gives
        // null, and the cast then fails the test.
        assertEquals("SESSION_REVOKED", runCatching { api.call("bootstrap") }.exceptionOrNull().let { (it as ApiError).code })
    }

    @Test
    fun refreshKeepsOnlyConfigWhenBlockedAndDropsARefusedSession() = runBlocking {
        // also signs in before AppStore is built, so the store starts from a signed-in session.
        val store = AppStore(app.context.also { app.signIn() })
        app.server.config.put("maintenance", true)
        store.refresh()
        // Under maintenance only config is kept in data, yet the session stays.
        assertEquals(listOf("config"), store.data.keys().asSequence().toList())
        assertTrue(store.authenticated)
        app.server.config.put("maintenance", false)
        app.server.account(CUSTOMER).put("disabled", true)
        store.refresh()
        assertFalse(store.authenticated)
        assertEquals("Hesabınız kullanıma kapatıldı.", store.error)
        app.signIn()
        app.server.sessions(CUSTOMER).forEach { it.put("revoked", true) }
        store.refresh()
        assertFalse(store.authenticated)
    }

    @Test
    fun cacheOfAnotherBrandIsIgnored() = runBlocking {
        val store = AppStore(app.context)
        // init must ignore a cache written for another brand_id, leaving the store offline with an
        // empty business name.
        store.api.vault.put("cache", JSONObject().put("config", JSONObject().put("brand_id", "baska-salon").put("business", "Başka")).toString())
        System.setProperty("salon.api", "http://127.0.0.1:9")
        store.init()
        assertEquals("", store.config.text("business"))
        assertTrue(store.offline)
    }
}
