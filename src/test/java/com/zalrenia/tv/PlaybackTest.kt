/*
 * Checks three playback paths: a live channel and its source fallback, a free episode between ads,
 * and a premium episode that runs into the next with saved progress. Only the three names in the
 * constructor are served, as 1-second silent WAVs, so they end quickly under runUntil. Other
 * media, such as noticias24-b.mp4 or vecinos-1-2.mp4, get a 404.
 */
package com.zalrenia.tv

import com.zalrenia.tv.ui.AppScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackTest : AppTest(mapOf("deportes-uno.mp4" to 1, "vecinos-1-1.mp4" to 1, "vecinos-2-1.mp4" to 1)) {

    @Test fun tvChannelPlaysAndAFailingSourceFallsBack() {
        val scenario = launchPremium()
        rule.click("TV en vivo")
        rule.click("Deportes")
        rule.click("Deportes Uno")
        // The Deportes filter leaves out Canal Economia, which the free login test lists among the
        // channels.
        assertTrue(rule.gone("Canal Economia"))
        rule.runUntil("the channel") { scenario.player().url().endsWith("/media/deportes-uno.mp4") }
        rule.click("Noticias")
        rule.click("Noticias 24") // both of its sources are missing
        rule.waitForText("Probando fuente 2...")
        // Read right after the fallback message, so the player already holds the second source.
        assertTrue(scenario.player().url().endsWith("/media/noticias24-b.mp4"))
        rule.waitForText("Fuente no disponible")
        rule.click("Reportar")
        assertTrue(whatsappText().startsWith("Reporte canal: Noticias 24\nCodigo: PREMIUM123\nTipo: Canal en vivo"))
    }

    @Test fun freeEpisodePlaysInlineAfterAnAdAndEndsWithAnAd() {
        val scenario = launch()
        rule.loginFree()
        rule.click("Series")
        rule.click("Los Vecinos")
        rule.waitForText("T1 E1 · Piloto")
        rule.click("Temporada 2")
        rule.click("T2 E1 · El regreso")
        assertTrue(rule.gone("T1 E1"))
        rule.click("Continuar")
        rule.runUntil("the episode") { scenario.player().url().endsWith("/media/vecinos-2-1.mp4") }
        scenario.onActivity { scenario.player()!!.play() } // free episodes wait for the user's play
        rule.waitForText("Anuncio")
        // The 1-second episode ended into the closing ad, and the state still names the episode
        // that played.
        assertTrue(scenario.state().seriesInlinePlaybackUrl!!.endsWith("/media/vecinos-2-1.mp4"))
    }

    @Test fun premiumEpisodeEndsIntoTheNextWhoseProgressIsSavedAndResumed() {
        val scenario = launchPremium()
        rule.click("Series")
        rule.click("Los Vecinos")
        rule.click("T1 E1 · Piloto")
        // vecinos-1-1 lasts one second, so its end moves the player on to episode 2 without a
        // click.
        rule.runUntil("the next episode") { scenario.player().url().endsWith("/media/vecinos-1-2.mp4") }
        scenario.vm { updateInlineSeriesProgress(12_000, 1_200_000) } // a tick, as the player gives it
        // 12 000 ms out of 1 200 000 is shown as 0:12.
        rule.waitForText("Visto hasta 0:12")
        rule.click("Volver")
        rule.click("Volver")
        rule.waitForText("Continuar viendo")
        rule.click("Los Vecinos")
        rule.runUntil("the resumed episode") { scenario.player().url().endsWith("/media/vecinos-1-2.mp4") }
        assertEquals(AppScreen.SERIES_DETAIL, scenario.state().screen)
        // Reopening the series from Continuar viendo resumes on the detail screen at the saved 12
        // 000 ms.
        assertEquals(12_000L, scenario.state().seriesInlineResumePositionMs)
    }
}
