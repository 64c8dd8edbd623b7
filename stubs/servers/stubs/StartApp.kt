// The README's start command: launches MainActivity under Robolectric, as the app's host would,
// with every stand-in of stubs/ running, and plays the person at the other end (links the Plex PIN,
// authorizes the Jellyfin code, picks an organization), saving a screenshot of each screen under
// target/. Not part of the app, and not one of the tests (Surefire runs it only when named).
package stubs

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.evrerix.neemovod.MainActivity
import com.evrerix.neemovod.ui.MainViewModel
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

val AppRule.viewModel get() = ViewModelProvider(activity)[MainViewModel::class.java]

// Lets the app's timers run: the main looper's clock moves on while network threads answer.
fun idleUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        Thread.sleep(20)
    }
}

fun AppRule.waitFor(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    idleUntil(timeoutMs, condition)
    waitForIdle()
}

// Robolectric gives each run a new Application (and data folder), but lifecycle's
// AndroidViewModelFactory keeps the first one in a static: forget it, so that the view model of
// this run reads this run's data.
class FreshApp : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}

// Copies the window with PixelCopy (captureToImage hangs under Robolectric).
fun AppRule.screenshot(name: String) {
    waitForIdle()
    val window = activity.window
    val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
    PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
    shadowOf(Looper.getMainLooper()).idle()
    File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val stubs = StubServers()
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stubs).around(FreshApp()).around(app)

    @Test
    fun plex() {
        app.waitFor { app.viewModel.plexPinCode.value != null }
        app.screenshot("start-login")
        stubs.plexTv.link(app.viewModel.plexPinCode.value!!)
        app.waitFor { app.viewModel.pendingOrganizationServer.value != null && !app.viewModel.isBuildingChannels.value }
        app.screenshot("start-plex-organize")
        app.onNodeWithText("ORGANIZE BY FOLDERS").performClick()
        app.waitFor { app.viewModel.pendingOrganizationServer.value == null && !app.viewModel.isBuildingChannels.value }
        app.screenshot("start-plex-guide")
        println("Plex channels: " + app.viewModel.channels.value.map { "${it.number} ${it.name}: ${it.currentProgram?.mediaItem?.title}" })
    }

    @Test
    fun jellyfin() {
        app.onNodeWithText("Jellyfin").performClick()
        app.waitFor { app.viewModel.jellyfinCode.value != null }
        app.screenshot("start-jellyfin-login")
        stubs.jellyfin.authorize(app.viewModel.jellyfinCode.value!!)
        app.waitFor { app.viewModel.pendingOrganizationServer.value != null && !app.viewModel.isBuildingChannels.value }
        app.onNodeWithText("ORGANIZE BY NETWORKS").performClick()
        app.waitFor { app.viewModel.pendingOrganizationServer.value == null && !app.viewModel.isBuildingChannels.value }
        app.screenshot("start-jellyfin-guide")
        println("Jellyfin channels: " + app.viewModel.channels.value.map { "${it.number} ${it.name}: ${it.currentProgram?.mediaItem?.title}" })
    }
}
