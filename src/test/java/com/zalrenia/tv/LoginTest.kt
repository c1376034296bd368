/*
 * Covers login through the UI: the free code in any case, an empty field, a refused code, a
 * network failure, a malformed feed, and saved premium sessions that are still valid or expired.
 * The server's login always answers invalid with Codigo no valido, so premium access here comes
 * only from a saved session.
 */
package com.zalrenia.tv

import com.zalrenia.tv.ui.AccessTier
import com.zalrenia.tv.ui.AppScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.io.File

class LoginTest : AppTest() {
    @Test fun freeCodeInAnyCaseEntersHomeWithTheFeeds() {
        val scenario = launch()
        rule.loginWith("FreeApp2026")
        rule.waitForText("Inicio · Gratis")
        val state = scenario.state()
        assertEquals(AccessTier.FREE, state.accessTier)
        assertEquals(listOf("Noticias 24", "Canal Economia", "Deportes Uno"), state.tvItems.map { it.title })
        assertEquals(listOf("El Viaje", "Fuga Nocturna", "La Casa del Lago"), state.movieItems.map { it.title })
        assertEquals(listOf("Los Vecinos"), state.seriesItems.map { it.title })
    }

    @Test fun emptyRefusedAndUnreachableLoginsSayWhy() {
        launch()
        rule.click("Entrar")
        rule.waitForText("Ingresa un codigo")
        rule.loginWith("PREMIUM123")
        rule.waitForText("Error: Codigo no valido")
        server.stop(0)
        // With the server stopped, the request cannot connect, which shows as a network error
        // instead of the server's refusal.
        rule.click("Entrar")
        rule.waitForText("Error de red")
    }

    @Test fun malformedFeedSaysItFailedAndStaysOnLogin() {
        // Serving text that is not the expected feed makes loading fail, so the app stays on
        // LOGIN.
        File(feedDir, "movies.json").writeText("<html>mantenimiento</html>")
        val scenario = launch()
        rule.loginWith("FREEAPP2026")
        rule.waitForText("No se pudo cargar feed")
        assertEquals(AppScreen.LOGIN, scenario.state().screen)
    }

    @Test fun savedPremiumSessionEntersHomeWithoutLogin() {
        val scenario = launchPremium()
        rule.waitForText("Inicio · Premium")
        assertEquals(AccessTier.PREMIUM, scenario.state().accessTier)
        assertEquals("PREMIUM123", scenario.state().activeAccessCode)
    }

    @Test fun expiredSessionIsRevalidatedRefusedAndCleared() {
        // Expired a second ago: the saved code is checked again, the server refuses it, and the
        // stored code is removed.
        savePremiumSession("PREMIUM123", System.currentTimeMillis() - 1_000)
        val scenario = launch()
        rule.waitForText("Tu codigo premium expiro. Ingresa uno nuevo.")
        assertEquals(AppScreen.LOGIN, scenario.state().screen)
        assertFalse(prefs().contains("premium_access_code"))
    }
}
