package com.evvodex.apps

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()

    @Test
    fun guestSeesTheSalonAndItsCatalog() {
        app.launch()
        ui.waitText("Pendik Kuaför", substring = true)
        ui.waitText("Saç Kesimi")
        ui.click("Hizmetler")
        ui.waitText("Keratin Bakımı")
        ui.waitText("Mehmet Usta")
    }
}
