package com.zalrenia.tv

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.zalrenia.tv.data.Repository
import com.zalrenia.tv.stubs.FeedServer
import com.zalrenia.tv.ui.AppViewModel
import java.io.File

/** The stand-in server over the sample feed in stubs/feed (or another folder), on a free port. */
fun startFeedServer(folder: File = File("stubs/feed")): HttpServer =
    FeedServer.start(folder.toPath(), 0).also { Repository.serverUrl = "http://localhost:${it.address.port}" }

/** A saved premium session, as a past premium login leaves it; the test's own call, behind the check. */
fun savePremiumSession(code: String, expiryEpochMs: Long) {
    ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("zalrenia_mobile_prefs", Context.MODE_PRIVATE).edit()
        .putString("premium_access_code", code)
        .putLong("premium_expiry_epoch_ms", expiryEpochMs)
        .commit()
}

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000): SemanticsNodeInteraction {
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    return onNodeWithText(text, substring = true)
}

fun ComposeTestRule.click(text: String) {
    waitForText(text).performScrollTo().performClick()
}

fun ComposeTestRule.loginWith(code: String) {
    waitForText("Entrar")
    onNodeWithTag("code").performTextInput(code)
    onNodeWithText("Entrar").performClick()
}

/** Free login up to HOME with the startup ad closed. */
fun ComposeTestRule.loginFree() {
    loginWith("freeapp2026")
    click("Cerrar")
}

fun ActivityScenario<MainActivity>.viewModel(): AppViewModel {
    var vm: AppViewModel? = null
    onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
    return vm!!
}
