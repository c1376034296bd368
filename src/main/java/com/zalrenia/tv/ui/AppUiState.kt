/*
 * Holds the app's screen state as one immutable value. It covers which screen is shown, the
 * loading flag and message text, and the TV, movie and series lists with their category choices.
 * It also holds the current playback with its resume position, the chosen series with its seasons
 * and episodes, per-episode progress and the access tier.
 */
package com.zalrenia.tv.ui

import com.zalrenia.tv.data.MediaItem

/**
 * Every field has a default, so AppUiState() is a starting state: login screen, not loading, FREE
 * tier, no playback URL, and auto-start on with resume at 0 ms. As a data class, copy() changes
 * single fields and keeps the rest.
 */
data class AppUiState(
    val screen: AppScreen = AppScreen.LOGIN,
    val loading: Boolean = false,
    val message: String = "",
    val code: String = "",
    val search: String = "",
    val tvItems: List<MediaItem> = emptyList(),
    val movieItems: List<MediaItem> = emptyList(),
    val seriesItems: List<MediaItem> = emptyList(),
    val tvCategories: List<String> = emptyList(),
    val selectedTvCategory: String = "",
    val movieCategories: List<String> = emptyList(),
    val selectedMovieCategory: String = "",
    val seriesCategories: List<String> = emptyList(),
    val selectedSeriesCategory: String = "",
    val continueWatching: List<ContinueWatchingItem> = emptyList(),
    val playbackUrl: String? = null,
    val currentTitle: String = "",
    val currentSubtitle: String = "",
    val currentPoster: String? = null,
    val currentFanart: String? = null,
    val currentIsSeries: Boolean = false,
    val playbackAutoStart: Boolean = true,
    val resumePositionMs: Long = 0L,
    val currentTvTitle: String = "",
    val currentTvPlaybackUrl: String? = null,
    val selectedSeries: MediaItem? = null,
    val selectedSeriesSeasons: List<Int> = emptyList(),
    val selectedSeriesSeason: Int? = null,
    val selectedSeriesEpisodes: List<MediaItem> = emptyList(),
    val selectedSeriesFocusSource: String? = null,
    val seriesInlinePlaybackUrl: String? = null,
    val seriesInlineTitle: String = "",
    val seriesInlineSubtitle: String = "",
    val seriesInlineResumePositionMs: Long = 0L,
    val seriesInlineAutoStart: Boolean = true,
    val episodeProgressBySource: Map<String, EpisodeProgress> = emptyMap(),
    val accessTier: AccessTier = AccessTier.FREE,
    val activeAccessCode: String = ""
)
