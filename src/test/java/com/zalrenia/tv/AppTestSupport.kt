package com.zalrenia.tv

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.sun.net.httpserver.HttpServer
import com.zalrenia.tv.data.Repository
import com.zalrenia.tv.stubs.FeedServer
import com.zalrenia.tv.ui.AppUiState
import com.zalrenia.tv.ui.AppViewModel
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.io.path.createTempDirectory

/** MainActivity under Robolectric against the stand-in server; [media] as in [startFeedServer]. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest(media: Map<String, Int> = emptyMap()) {
    /**
     * Empty rule: launch() starts the activity through ActivityScenario, so node lookups only work
     * after launch().
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Declared before server, which writes the feed copy into this folder.
     */
    val feedDir: File = createTempDirectory().toFile()
    /**
     * Each test instance gets its own server on a free port; close() stops it.
     */
    val server = startFeedServer(media, feedDir)
    private var scenario: ActivityScenario<MainActivity>? = null

    init {
        // Robolectric keeps statics between tests: drop the singletons that hold the last test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Kept so close() can end the activity after the test.
     */
    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /** Starts with a saved premium session whose expiry lies ahead. */
    fun launchPremium(): ActivityScenario<MainActivity> {
        // Expiry one day (86,400,000 ms) after now.
        savePremiumSession("PREMIUM123", System.currentTimeMillis() + 86_400_000)
        return launch()
    }

    /**
     * Closes the activity before stopping the server; stop(0) does not wait for open exchanges.
     */
    @After fun close() {
        scenario?.close()
        server.stop(0)
    }
}

/**
 * The stand-in server over a copy of the sample feed whose media URLs point at it; [media] maps the
 * names under media/ that it serves to their length in seconds (silent WAV, which plays here).
 */
fun startFeedServer(media: Map<String, Int>, dir: File): HttpServer {
    val server = FeedServer.start(dir.toPath(), 0)
    val base = "http://localhost:${server.address.port}"
    // Relative to the working directory; listFiles() gives null there if stubs/feed is absent, and
    // the !! fails. The sample's fixed localhost:8080 becomes this server's port.
    File("stubs/feed").listFiles()!!.forEach { File(dir, it.name).writeText(it.readText().replace("http://localhost:8080", base)) }
    File(dir, "media").mkdir()
    media.forEach { (name, seconds) -> File(dir, "media/$name").writeBytes(silentWav(seconds)) }
    // Global, so each new server repoints the app at itself.
    Repository.serverUrl = base
    return server
}

private fun silentWav(seconds: Int): ByteArray {
    // 8000 Hz mono 16-bit is 16,000 bytes a second: 3 s gives 48,000 data bytes, a 48,044-byte
    // file.
    val dataSize = 8000 * 2 * seconds
    // 44-byte header; the RIFF size excludes its first 8 bytes, hence 36 + dataSize. The data
    // bytes stay zero, which is silence.
    return ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(dataSize).array()
}

/** A saved premium session, as a past premium login leaves it: the test's own call, behind the check. */
fun savePremiumSession(code: String, expiryEpochMs: Long) {
    // commit() writes synchronously, so the values are saved before the activity launched next
    // reads them.
    prefs().edit().putString("premium_access_code", code).putLong("premium_expiry_epoch_ms", expiryEpochMs).commit()
}

fun prefs() = ApplicationProvider.getApplicationContext<Context>()
    .getSharedPreferences("zalrenia_mobile_prefs", Context.MODE_PRIVATE)

/** Lets the clocks run (the player and the network answer on the main looper) until [done]. */
fun ComposeTestRule.runUntil(what: String, done: () -> Boolean) {
    // Wall-clock limit, whatever virtual time has passed.
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what in " + onAllNodes(isRoot()).printToString(9) }
        // Both clocks step 100 ms: the looper runs the posted player and network callbacks, the
        // compose clock the recompositions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        mainClock.advanceTimeBy(100)
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = true): SemanticsNodeInteraction {
    runUntil(text) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    return onNodeWithText(text, substring)
}

fun ComposeTestRule.gone(text: String) = onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()

fun ComposeTestRule.click(text: String) {
    // Exact match, so a label isn't found inside longer texts. Scrolling fails outside a
    // scrollable container and is skipped.
    waitForText(text, substring = false).apply { runCatching { performScrollTo() } }.performClick()
}

fun ComposeTestRule.loginWith(code: String) {
    waitForText("Entrar")
    onNodeWithTag("code").performTextInput(code)
    onNodeWithText("Entrar").performClick()
}

/** Free login up to HOME, the startup ad closed. */
fun ComposeTestRule.loginFree() {
    loginWith("FREEAPP2026")
    // Closes the ad that follows a free login.
    click("Cerrar")
}

fun <T> ActivityScenario<MainActivity>.vm(call: AppViewModel.() -> T): T {
    var result: T? = null
    onActivity { result = ViewModelProvider(it)[AppViewModel::class.java].call() }
    // A call that returns null fails here.
    return result!!
}

fun ActivityScenario<MainActivity>.state(): AppUiState = vm { uiState.value }

/** The player behind the screen's PlayerView, once there is one. */
fun ActivityScenario<MainActivity>.player(): Player? {
    // Depth first; the first PlayerView found wins.
    fun View.find(): PlayerView? = this as? PlayerView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.find() }
    var player: Player? = null
    onActivity { player = it.window.decorView.find()?.player }
    return player
}

/**
 * No player gives the string "null", so endsWith checks fail instead of throwing.
 */
fun Player?.url() = this?.currentMediaItem?.localConfiguration?.uri.toString()

/** The text of the WhatsApp link the app last opened. */
fun whatsappText(): String {
    // Each call consumes one started intent; with none left the intent is null and this throws.
    val intent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
    check(intent.action == Intent.ACTION_VIEW && intent.data!!.host == "wa.me")
    return intent.data!!.getQueryParameter("text")!!
}
