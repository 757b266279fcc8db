package com.evvodex.apps

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.SalonServer

const val CUSTOMER = "905551112233"

// The composition's coroutines resume on the IO thread under test, where a Toast has no Looper.
@Implements(Toast::class)
class AnyThreadToast {
    companion object {
        @JvmStatic @Implementation
        fun makeText(context: Context, text: CharSequence?, duration: Int) = Toast(context, Looper.getMainLooper())
    }

    @Implementation
    fun show() {}
}

/**
 * Starts the salon's stand-in for each test and points the app at it; WorkManager runs under its
 * test driver.
 */
class AppRule : ExternalResource() {
    lateinit var server: SalonServer
    val context: Application get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        // A request of the last test that ends after its activity has gone writes the store's state
        // with no composition left to apply it; Compose would wait on that write forever.
        Snapshot.sendApplyNotifications()
        server = SalonServer().start()
        System.setProperty("salon.api", server.url)
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    override fun after() {
        launched.forEach { it.close() }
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

    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    fun launch(tab: Int = 0, appointment: Int = 0): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java).putExtra("tab", tab).putExtra("appointment_id", appointment)).also { launched += it }
}

fun ComposeTestRule.waitText(text: String, substring: Boolean = false) = try {
    waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
} catch (e: ComposeTimeoutException) {
    throw AssertionError("\"$text\" not shown in:\n" + onAllNodes(isRoot()).printToString(Int.MAX_VALUE), e)
}

fun ComposeTestRule.click(text: String) {
    waitText(text)
    onAllNodesWithText(text)[0].performClick()
}
