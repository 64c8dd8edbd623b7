package com.evrerix.neemovod

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.evrerix.neemovod.ui.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val stubs = StubServers()
    private val freshPrefs = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Context>()
            app.getSharedPreferences("evrerix_vod_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stubs).around(freshPrefs).around(compose)

    private val vm get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    private fun waitForText(text: String, timeoutMs: Long = 15_000) =
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun startShowsPlexLoginWithPin() {
        compose.onNodeWithText("LINK YOUR MEDIA SERVER TO START WATCHING").assertExists()
        compose.onNodeWithText("1. Visit https://plex.tv/link on your phone or PC").assertExists()
        compose.waitUntil(15_000) { vm.plexPinCode.value != null }
        val pin = vm.plexPinCode.value!!
        assertEquals(4, pin.length)
        waitForText(pin.substring(0, 1))
    }
}
