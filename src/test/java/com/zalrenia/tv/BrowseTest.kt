/*
 * Drives MainActivity through its Compose screens by visible text and tags, for the free tier and
 * a saved premium session, with the AppTest helpers. Each test launches, logs in or restores a
 * session, then checks ads, filters, playback and the WhatsApp links the app opens. The
 * constructor serves el-viaje.mp4 as a 3-second silent WAV, so the player has media it can load.
 */
package com.zalrenia.tv

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import com.zalrenia.tv.ui.AppScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BrowseTest : AppTest(mapOf("el-viaje.mp4" to 3)) {
    /**
     * Counts banners at the moment of the call without waiting, so it is used only after a
     * waitForText has let the screen settle.
     */
    private fun bannerCount() = rule.onAllNodesWithTag("ad_banner").fetchSemanticsNodes().size

    @Test fun freeLoginShowsHomeWithAdsOnceAndLogoutEndsIt() {
        launch()
        rule.waitForText("Codigo gratis: FREEAPP2026")
        rule.onNodeWithTag("code").assertExists()
        // Lower case on purpose: the free code is accepted whatever its case.
        rule.loginWith("freeapp2026")
        rule.waitForText("Publicidad")
        rule.click("Cerrar")
        rule.waitForText("TV en vivo (solo Premium)").assertIsNotEnabled()
        rule.waitForText("Hazte Premium")
        assertEquals(3, bannerCount()) // top, among the entries, bottom
        rule.click("Info Premium")
        // whatsappText takes the next started activity, so each call follows the one click that
        // opened a link.
        assertTrue(whatsappText().contains("Premium"))
        rule.click("Peliculas")
        rule.click("Volver")
        rule.waitForText("Inicio · Gratis")
        assertTrue(rule.gone("Publicidad"))
        rule.click("Cerrar sesion")
        rule.waitForText("Sesion cerrada")
        rule.loginWith("FREEAPP2026")
        rule.waitForText("Publicidad")
    }

    @Test fun movieSearchPickAdPlayReportAndBack() {
        val scenario = launch()
        rule.loginFree()
        rule.click("Peliculas")
        rule.click("Drama")
        rule.waitForText("La Casa del Lago")
        assertTrue(rule.gone("El Viaje"))
        rule.click("Accion")
        rule.onNodeWithTag("search").performTextInput("VIAJE")
        rule.waitForText("El Viaje")
        assertTrue(rule.gone("Fuga Nocturna"))
        rule.click("El Viaje")
        rule.waitForText("Anuncio")
        // While the ad shows, the screen is still MOVIES; only Continuar moves on to PLAYER.
        assertEquals(AppScreen.MOVIES, scenario.state().screen)
        rule.click("Continuar")
        rule.waitForText("Reportar problema")
        assertEquals(AppScreen.PLAYER, scenario.state().screen)
        // Without a PlayerView the player is null and url() gives the text null, so this assertion
        // fails instead of throwing.
        assertTrue(scenario.player().url().endsWith("/media/el-viaje.mp4"))
        rule.click("Reportar problema")
        assertTrue(whatsappText().startsWith("Reporte contenido: El Viaje\nCodigo: FREEAPP2026\nTipo: Pelicula"))
        rule.click("Volver")
        rule.waitForText("Buscar")
        assertEquals(AppScreen.MOVIES, scenario.state().screen)
    }

    @Test fun premiumSessionSeesNoAds() {
        val scenario = launchPremium()
        rule.waitForText("Inicio · Premium")
        assertEquals(0, bannerCount())
        rule.click("Peliculas")
        rule.click("El Viaje")
        rule.waitForText("Reportar problema")
        assertTrue(rule.gone("Anuncio"))
        assertEquals(AppScreen.PLAYER, scenario.state().screen)
    }
}
