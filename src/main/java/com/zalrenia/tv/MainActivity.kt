/*
 * Hosts the app's single Compose UI. On creation it starts the ad SDK, asks for notification
 * permission and schedules feed updates, then draws whichever screen the view model's state names.
 * Screen callbacks mostly forward to the view model. For the FREE tier, some callbacks are routed
 * through ad dialogs. A movie or episode play request is parked in a pending-action holder and
 * runs only when the user continues past the pre-play ad. A finished playback shows a post-play ad
 * instead of auto-advancing. A startup ad appears once each time the user reaches HOME after a
 * login.
 */
package com.zalrenia.tv

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zalrenia.tv.ads.MobileAdsInitializer
import com.zalrenia.tv.data.MediaItem
import com.zalrenia.tv.notifications.FeedUpdateScheduler
import com.zalrenia.tv.ui.AccessTier
import com.zalrenia.tv.ui.AppScreen
import com.zalrenia.tv.ui.AppViewModel
import kotlin.random.Random

class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels, so the same AppViewModel instance survives configuration
     * changes even though the Compose state below does not.
     */
    private val vm by viewModels<AppViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These three calls run on every onCreate, including recreation after rotation, before any
        // content is set.
        MobileAdsInitializer.initialize(this)
        requestNotificationPermissionIfNeeded()
        FeedUpdateScheduler.schedule(this)
        setContent {
            MaterialTheme {
                // Collected with lifecycle awareness, so updates stop while the activity is below
                // STARTED and every branch below recomposes from the latest snapshot.
                val state by vm.uiState.collectAsStateWithLifecycle()
                val context = LocalContext.current
                // Only FREE counts as free here. The callbacks below branch on this value, while
                // the HomeScreen flags compare accessTier directly.
                val isFree = state.accessTier == AccessTier.FREE
                // Holds the deferred play action between the click that opens the pre-play ad and
                // the dialog's continue button.
                val pendingActionHolder = rememberPendingActionHolder()
                var showPrePlayAd by remember { mutableStateOf(false) }
                var showPostPlayAd by remember { mutableStateOf(false) }
                var showStartupAd by remember { mutableStateOf(false) }
                // Keeps the startup ad to one showing per arrival at HOME from LOGIN. It is only
                // reset on the LOGIN screen. Because it uses remember rather than saved state,
                // activity recreation also resets it.
                var freeEntryAdShown by remember { mutableStateOf(false) }
                // Random.nextInt(0, 4) yields 0 to 3, since the upper bound is exclusive. Any
                // non-HOME or non-free state gives -1. The value is recomputed whenever the screen
                // or tier key changes, so going MOVIES to HOME can pick a different index, for
                // example 2 then 0.
                val freeAdTargetIndex = remember(state.screen, isFree) {
                    if (state.screen == AppScreen.HOME && isFree) Random.nextInt(0, 4) else -1
                }
                // Example trace: LOGIN resets both flags. The first free HOME sets showStartupAd
                // and freeEntryAdShown. Going to TV and back to HOME matches neither branch, so no
                // second ad appears until a logout returns to LOGIN.
                LaunchedEffect(state.screen, isFree) {
                    when {
                        state.screen == AppScreen.LOGIN -> {
                            freeEntryAdShown = false
                            showStartupAd = false
                        }
                        state.screen == AppScreen.HOME &&
                            isFree &&
                            !freeEntryAdShown -> {
                            showStartupAd = true
                            freeEntryAdShown = true
                        }
                    }
                }

                // For free users, the action is stored and the pre-play dialog is raised.
                // Otherwise the action runs at once, so premium playback has no extra step.
                fun triggerPrePlay(action: () -> Unit) {
                    if (isFree) {
                        pendingActionHolder.action = action
                        showPrePlayAd = true
                    } else {
                        action()
                    }
                }

                // Only the movie catalog uses this gated path. TV items and the series catalog
                // call the view model directly, and episodes are gated separately in
                // SERIES_DETAIL.
                val playCatalog: (MediaItem) -> Unit = { item ->
                    triggerPrePlay { vm.playCatalogItem(item) }
                }

                when (state.screen) {
                    AppScreen.LOGIN -> LoginScreen(
                        code = state.code,
                        freeAccessCode = vm.freeAccessCode,
                        loading = state.loading,
                        message = state.message,
                        onCodeChange = vm::onCodeChange,
                        onLogin = vm::login
                    )
                    AppScreen.HOME -> HomeScreen(
                        continueWatching = state.continueWatching,
                        isPremium = state.accessTier == AccessTier.PREMIUM,
                        showTopBanner = state.accessTier == AccessTier.FREE && !showStartupAd,
                        freeAdTargetIndex = freeAdTargetIndex,
                        showBottomBanner = state.accessTier == AccessTier.FREE,
                        showFreeUpgradeHint = state.accessTier == AccessTier.FREE,
                        onTvClick = vm::openTv,
                        onMovieClick = vm::openMovies,
                        onSeriesClick = vm::openSeries,
                        onContinueClick = vm::playContinueItem,
                        onPremiumInfoClick = { openPremiumWhatsapp(context) },
                        onLogoutClick = vm::logout
                    )
                    AppScreen.TV -> TvScreen(
                        currentTitle = state.currentTvTitle,
                        playbackUrl = state.currentTvPlaybackUrl,
                        message = state.message,
                        categories = state.tvCategories,
                        selectedCategory = state.selectedTvCategory,
                        items = state.tvItems,
                        search = state.search,
                        onSearchChange = vm::onSearchChange,
                        onCategorySelected = vm::selectTvCategory,
                        onItemSelected = vm::playTvItem,
                        onReportClick = {
                            reportByWhatsApp(
                                context = context,
                                title = "Reporte canal: ${state.currentTvTitle.ifBlank { "Canal" }}",
                                details = "Codigo: ${state.activeAccessCode}\nTipo: Canal en vivo\nCanal: ${state.currentTvTitle}\nDetalle: "
                            )
                        },
                        onPlaybackError = vm::onPlaybackError,
                        onBack = vm::openHome
                    )
                    AppScreen.MOVIES -> CatalogScreen(
                        title = "Peliculas",
                        categories = state.movieCategories,
                        selectedCategory = state.selectedMovieCategory,
                        items = state.movieItems,
                        search = state.search,
                        freeMode = state.accessTier == AccessTier.FREE,
                        onSearchChange = vm::onSearchChange,
                        onCategorySelected = vm::selectMovieCategory,
                        onItemSelected = playCatalog,
                        onBack = vm::openHome
                    )
                    AppScreen.SERIES -> CatalogScreen(
                        title = "Series",
                        categories = state.seriesCategories,
                        selectedCategory = state.selectedSeriesCategory,
                        items = state.seriesItems,
                        search = state.search,
                        freeMode = state.accessTier == AccessTier.FREE,
                        onSearchChange = vm::onSearchChange,
                        onCategorySelected = vm::selectSeriesCategory,
                        onItemSelected = vm::openSeriesDetail,
                        onBack = vm::openHome
                    )
                    AppScreen.SERIES_DETAIL -> SeriesDetailScreen(
                        series = state.selectedSeries,
                        seasons = state.selectedSeriesSeasons,
                        selectedSeason = state.selectedSeriesSeason,
                        episodes = state.selectedSeriesEpisodes,
                        selectedEpisodeSourceUrl = state.selectedSeriesFocusSource,
                        inlineVideoUrl = state.seriesInlinePlaybackUrl,
                        inlineTitle = state.seriesInlineTitle,
                        inlineSubtitle = state.seriesInlineSubtitle,
                        inlineResumePositionMs = state.seriesInlineResumePositionMs,
                        inlineAutoStart = state.seriesInlineAutoStart,
                        episodeProgressBySource = state.episodeProgressBySource,
                        onBack = vm::backFromSeriesDetail,
                        onSeasonSelected = vm::selectSeriesSeason,
                        onEpisodeSelected = { ep ->
                            if (isFree) {
                                // Same gating as triggerPrePlay, written inline. The chosen
                                // episode is captured in the lambda so it plays once the ad is
                                // continued.
                                showPrePlayAd = true
                                pendingActionHolder.action = { vm.playSeriesEpisodeInline(ep) }
                            } else {
                                vm.playSeriesEpisodeInline(ep)
                            }
                        },
                        onProgressTick = vm::updateInlineSeriesProgress,
                        onPlaybackEnded = {
                            if (isFree) {
                                // Free users get only the post-play ad here. The next episode is
                                // not started, and that dialog's continue button does not start it
                                // either.
                                showPostPlayAd = true
                            } else {
                                // Premium users advance automatically through the view model's
                                // inline next-episode logic.
                                vm.playNextInlineEpisodeIfPremium()
                            }
                        }
                    )
                    AppScreen.PLAYER -> PlayerScreen(
                        title = state.currentTitle,
                        subtitle = state.currentSubtitle,
                        posterUrl = state.currentPoster,
                        fanartUrl = state.currentFanart,
                        playbackUrl = state.playbackUrl,
                        playbackAutoStart = state.playbackAutoStart,
                        message = state.message,
                        startPositionMs = state.resumePositionMs,
                        onBack = vm::backFromPlayer,
                        onReportClick = {
                            reportByWhatsApp(
                                context = context,
                                title = "Reporte contenido: ${state.currentTitle}",
                                details = "Codigo: ${state.activeAccessCode}\nTipo: ${if (state.currentIsSeries) "Episodio/Serie" else "Pelicula"}\nTitulo: ${state.currentTitle}\nInfo: ${state.currentSubtitle}\nDetalle: "
                            )
                        },
                        onPlaybackError = vm::onPlaybackError,
                        onProgressTick = vm::updatePlaybackProgress,
                        onPlaybackEnded = {
                            if (isFree) {
                                // Mirrors the inline series case, but for the full-screen player:
                                // free users see an ad, premium users go to the next episode.
                                showPostPlayAd = true
                            } else {
                                vm.playNextEpisodeIfPremium()
                            }
                        }
                    )
                }

                // The dialog stays composed until onContinue clears the flag. The stored action is
                // invoked and then nulled, so a later dialog cannot replay a stale play request.
                if (showPrePlayAd) {
                    ActionAdDialog(
                        title = "Anuncio",
                        onContinue = {
                            showPrePlayAd = false
                            pendingActionHolder.action?.invoke()
                            pendingActionHolder.action = null
                        }
                    )
                }
                // Only dismisses itself. No pending action is attached to the post-play ad.
                if (showPostPlayAd) {
                    ActionAdDialog(
                        title = "Anuncio",
                        onContinue = {
                            showPostPlayAd = false
                        }
                    )
                }
                // Shown after the LaunchedEffect sets the flag on a free HOME visit. Dismissing it
                // also brings back the top banner.
                if (showStartupAd) {
                    StartupOpenAdDialog(
                        onDismiss = { showStartupAd = false }
                    )
                }
            }
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, notifications
        // need no request, so the method returns early.
        if (Build.VERSION.SDK_INT < 33) return
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Asks only while the permission is not granted, using request code 991 to tag this
            // request.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                991
            )
        }
    }
}
