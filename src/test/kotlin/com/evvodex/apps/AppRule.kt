package com.evvodex.apps

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.SalonServer

const val CUSTOMER = "905551112233"

/**
 * Starts the salon's stand-in for each test and points the app at it; WorkManager runs under its
 * test driver.
 */
class AppRule : ExternalResource() {
    lateinit var server: SalonServer
    val context: Application get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        server = SalonServer().start()
        System.setProperty("salon.api", server.url)
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    override fun after() {
        server.stop()
        System.clearProperty("salon.api")
    }

    /** Signs in through the app's own API, as the sign-in dialog does. */
    fun signIn(phone: String = CUSTOMER): AppApi {
        val api = AppApi(context)
        val challenge = api.call("auth/otp", "POST", JSONObject().put("phone", phone)).text("challenge")
        api.saveAuth(api.call("auth/verify", "POST", JSONObject().put("challenge", challenge).put("code", server.lastCode(phone))).obj("auth"))
        return api
    }

    fun launch(tab: Int = 0, appointment: Int = 0): ActivityScenario<MainActivity> =
        ActivityScenario.launch(Intent(context, MainActivity::class.java).putExtra("tab", tab).putExtra("appointment_id", appointment))
}

fun ComposeTestRule.waitText(text: String, substring: Boolean = false) {
    val shown = { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    if (runCatching { waitUntil(5_000, shown) }.isSuccess) return
    repeat(20) {
        if (shown()) return
        // Lazy lists compose only what is in view, so each scrollable node is scrolled to the text.
        val lists = onAllNodes(hasScrollToNodeAction())
        lists.fetchSemanticsNodes().indices.forEach { runCatching { lists[it].performScrollToNode(hasText(text, substring)) } }
        runCatching { waitUntil(500, shown) }
    }
    throw AssertionError("\"$text\" not shown in:\n" + onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
}

fun ComposeTestRule.click(text: String) {
    waitText(text)
    onAllNodesWithText(text)[0].performClick()
}
