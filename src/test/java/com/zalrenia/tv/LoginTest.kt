package com.zalrenia.tv

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.sun.net.httpserver.HttpServer
import com.zalrenia.tv.ui.AccessTier
import com.zalrenia.tv.ui.AppScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val rule = createEmptyComposeRule()
    private var server: HttpServer? = startFeedServer()

    @After fun stop() { server?.stop(0) }

    @Test fun freeCodeInAnyCaseEntersHomeAsFree() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.loginWith("FreeApp2026")
        rule.waitForText("Publicidad")
        val state = scenario.viewModel().uiState.value
        assertEquals(AppScreen.HOME, state.screen)
        assertEquals(AccessTier.FREE, state.accessTier)
        assertEquals(listOf("El Viaje", "Fuga Nocturna", "La Casa del Lago"), state.movieItems.map { it.title })
    }
}
