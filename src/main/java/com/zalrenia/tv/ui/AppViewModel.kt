/*
 * Holds the whole screen state as one immutable AppUiState in a StateFlow and drives login, feed
 * loading, playback and watch-progress tracking. Each change builds a copy of the current state
 * and assigns it back. Login either matches the fixed free code or validates with Repository.
 * After that, loadFeedsAndEnterHome parses the three raw JSON feeds into MediaItem lists and into
 * lookup maps keyed by an episode's first source URL. The play methods record the active source
 * list in private fields, so onPlaybackError can step to the next source. The progress methods
 * rebuild the continue-watching list and per-source progress, and save them to SharedPreferences
 * under keys built from the uppercased access code. Calls that are not premium never reach those
 * saves.
 */
package com.zalrenia.tv.ui

import android.app.Application
import android.content.Context
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalrenia.tv.data.FeedBundle
import com.zalrenia.tv.data.LoginResponse
import com.zalrenia.tv.data.MediaItem
import com.zalrenia.tv.data.Repository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Uses the Application for its private preferences and for ANDROID_ID. Construction starts
 * tryAutoLoginPremium at once, so a stored premium session can go straight to HOME without the
 * login screen.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = Repository()
    /**
     * A single preferences file holds the premium code and its expiry, plus per-code
     * continue-watching lists, episode progress and the last episode per series.
     */
    private val prefs = app.getSharedPreferences("zalrenia_mobile_prefs", Context.MODE_PRIVATE)
    /**
     * viewModelScope runs on the main dispatcher, so writes from coroutines and from UI calls here
     * interleave on one thread; each write is a copy() of the value read just before it.
     */
    private val _uiState = MutableStateFlow(AppUiState())
    val uiState: StateFlow<AppUiState> = _uiState.asStateFlow()
    /**
     * A code equal to this, ignoring case and after trimming, enters the FREE tier without any
     * network call.
     */
    val freeAccessCode: String = "FREEAPP2026"
    private val premiumCodeKey = "premium_access_code"
    private val premiumExpiryEpochMsKey = "premium_expiry_epoch_ms"

    /**
     * Set by every play method and read by onPlaybackError, which walks sourceIndex forward
     * through currentSources.
     */
    private var currentSources: List<String> = emptyList()
    private var sourceIndex: Int = 0
    /**
     * When true, onPlaybackError writes currentTvPlaybackUrl instead of playbackUrl, and
     * updatePlaybackProgress ignores every call.
     */
    private var currentPlayerIsTv: Boolean = false
    /**
     * Preference keys for the active premium code. They stay null for the FREE tier, which turns
     * each save that goes through them into a no-op.
     */
    private var currentContinueKey: String? = null
    private var currentEpisodeProgressKey: String? = null

    /**
     * Series id, then season number, then that season's episodes in feed order; replaced on every
     * feed load.
     */
    private var seriesEpisodesById: Map<String, Map<Int, List<MediaItem>>> = emptyMap()
    /**
     * Both maps are keyed by an episode's first source URL. That is the same string stored as
     * playbackUrl and as a continue-watching source, so a playing URL can be traced back to its
     * episode and its series.
     */
    private var episodeBySource: Map<String, MediaItem> = emptyMap()
    internal var seriesIdByEpisodeSource: Map<String, String> = emptyMap()
        private set
    /**
     * Series of the episode now playing. Each accepted progress update stores its source as that
     * series' last-played episode.
     */
    private var currentPlayingSeriesId: String? = null
    private var currentPlayingSource: String? = null
    /**
     * Position at the last disk write of episode progress for each source. It lives only in memory
     * and spaces those writes at least 15 s of playback apart.
     */
    private val lastProgressPersistBySource = mutableMapOf<String, Long>()

    init {
        tryAutoLoginPremium()
    }

    /**
     * Strips carriage returns and line feeds so a pasted code stays on one line; other whitespace
     * is trimmed only at login.
     */
    fun onCodeChange(value: String) {
        _uiState.value = _uiState.value.copy(code = value.replace("\n", "").replace("\r", ""))
    }

    fun onSearchChange(value: String) {
        _uiState.value = _uiState.value.copy(search = value)
    }

    /**
     * Validates the typed code and, on success, hands off to loadFeedsAndEnterHome. That call
     * leaves loading true until the feeds are parsed or fail.
     */
    fun login() {
        val code = _uiState.value.code.trim()
        if (code.isEmpty()) {
            _uiState.value = _uiState.value.copy(message = "Ingresa un codigo")
            return
        }
        // The free path saves no session and skips the server. The code is uppercased so it
        // matches the form used for the premium preference keys.
        if (code.equals(freeAccessCode, ignoreCase = true)) {
            _uiState.value = _uiState.value.copy(loading = true, message = "Modo gratis activado...")
            loadFeedsAndEnterHome(AccessTier.FREE, code.uppercase())
            return
        }

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(loading = true, message = "Validando...")
            // runCatching routes any exception from the request or its parsing to onFailure, which
            // shows "Error de red" and keeps any stored session.
            val loginResult = runCatching { repo.login(code, getDeviceId()) }
            loginResult.onSuccess { login ->
                if (login.status != "success") {
                    // Only "expired" removes the stored code, so the next start won't auto-login
                    // with it. Other failure statuses keep it and show the server message or a
                    // default one.
                    if (login.status == "expired") {
                        clearPremiumSession()
                    }
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        message = if (login.status == "expired") {
                            login.msg ?: "Tu codigo expiro"
                        } else {
                            "Error: ${login.msg ?: "codigo invalido"}"
                        }
                    )
                    return@onSuccess
                }
                // The session is stored before feeds load, so a later feed failure still leaves
                // the code for the next auto-login.
                savePremiumSession(code, login)
                _uiState.value = _uiState.value.copy(
                    message = "Cargando contenido..."
                )
                loadFeedsAndEnterHome(AccessTier.PREMIUM, code.uppercase())
            }
            loginResult.onFailure {
                _uiState.value = _uiState.value.copy(loading = false, message = "Error de red")
            }
        }
    }

    /**
     * Runs once from init. A blank stored code leaves the login screen as it is.
     */
    private fun tryAutoLoginPremium() {
        val saved = prefs.getString(premiumCodeKey, null).orEmpty().trim()
        if (saved.isBlank()) return

        // An expiry of 0, as stored when none could be resolved, or a past expiry falls through to
        // a server check. A future expiry enters premium from the cache alone.
        val cachedExpiry = prefs.getLong(premiumExpiryEpochMsKey, 0L)
        if (cachedExpiry > System.currentTimeMillis()) {
            _uiState.value = _uiState.value.copy(
                loading = true,
                code = saved,
                message = "Acceso premium activo..."
            )
            loadFeedsAndEnterHome(AccessTier.PREMIUM, saved.uppercase())
            return
        }

        // Unlike login(), every non-success status here clears the stored session. A network
        // failure keeps it, so the next start tries again.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(loading = true, message = "Validando acceso...")
            runCatching { repo.login(saved, getDeviceId()) }.onSuccess { login ->
                if (login.status == "success") {
                    savePremiumSession(saved, login)
                    _uiState.value = _uiState.value.copy(
                        code = saved,
                        message = "Cargando contenido..."
                    )
                    loadFeedsAndEnterHome(AccessTier.PREMIUM, saved.uppercase())
                } else {
                    clearPremiumSession()
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        message = if (login.status == "expired") {
                            login.msg ?: "Tu codigo premium expiro. Ingresa uno nuevo."
                        } else {
                            "Tu codigo premium expiro. Ingresa uno nuevo."
                        }
                    )
                }
            }.onFailure {
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    message = "No se pudo validar acceso automatico."
                )
            }
        }
    }

    fun openHome() {
        _uiState.value = _uiState.value.copy(screen = AppScreen.HOME)
    }

    fun openTv() {
        // Live TV opens only for the PREMIUM tier; other calls leave the screen unchanged.
        if (_uiState.value.accessTier != AccessTier.PREMIUM) return
        _uiState.value = _uiState.value.copy(screen = AppScreen.TV)
    }

    fun openMovies() {
        _uiState.value = _uiState.value.copy(screen = AppScreen.MOVIES)
    }

    fun openSeries() {
        _uiState.value = _uiState.value.copy(screen = AppScreen.SERIES)
    }

    fun selectTvCategory(category: String) {
        _uiState.value = _uiState.value.copy(selectedTvCategory = category)
    }

    fun selectMovieCategory(category: String) {
        _uiState.value = _uiState.value.copy(selectedMovieCategory = category)
    }

    fun selectSeriesCategory(category: String) {
        _uiState.value = _uiState.value.copy(selectedSeriesCategory = category)
    }

    /**
     * Opens a series with its season list sorted by number. The season shown is the one holding
     * the remembered last episode, else the lowest. For example, seasons {10, 2, 1} with no
     * remembered episode list as [1, 2, 10] and select 1. A series with no episode map still
     * opens, with no seasons and no episodes.
     */
    fun openSeriesDetail(item: MediaItem) {
        val seasons = seriesEpisodesById[item.id].orEmpty()
        val allSeasons = seasons.keys.sorted()
        // Read from preferences under the active code; null when no code is active or nothing was
        // stored. The value is also passed on as the focus source for the episode list.
        val preferredSource = loadLastSeriesEpisodeSource(item.id)
        val preferredSeason = findSeasonForSource(seasons, preferredSource)
        val selectedSeason = preferredSeason ?: allSeasons.firstOrNull()
        val selectedEpisodes = selectedSeason?.let { seasons[it].orEmpty() }.orEmpty()
        _uiState.value = _uiState.value.copy(
            screen = AppScreen.SERIES_DETAIL,
            selectedSeries = item,
            selectedSeriesSeason = selectedSeason,
            selectedSeriesSeasons = allSeasons,
            selectedSeriesEpisodes = selectedEpisodes,
            selectedSeriesFocusSource = preferredSource
        )
    }

    /**
     * Needs a selected series and does nothing otherwise. A season with no episodes gives an empty
     * list rather than an error.
     */
    fun selectSeriesSeason(season: Int) {
        val series = _uiState.value.selectedSeries ?: return
        val map = seriesEpisodesById[series.id].orEmpty()
        _uiState.value = _uiState.value.copy(
            selectedSeriesSeason = season,
            selectedSeriesEpisodes = map[season].orEmpty()
        )
    }

    /**
     * Plays an episode inside the series detail screen without changing screens, using only the
     * first source. It also sets currentPlayingSeriesId, so progress reported through
     * updateInlineSeriesProgress is saved as this series' last episode.
     */
    fun playSeriesEpisodeInline(item: MediaItem) {
        if (item.sources.isEmpty()) return
        currentPlayerIsTv = false
        currentSources = item.sources
        sourceIndex = 0
        val source = item.sources.first()
        currentPlayingSeriesId = parseSeriesId(item)
        currentPlayingSource = source
        // Autostart applies to any tier except FREE. The resume position comes only from stored
        // per-source progress, and only for PREMIUM.
        val isPremium = _uiState.value.accessTier != AccessTier.FREE
        val resumeMs = if (_uiState.value.accessTier == AccessTier.PREMIUM) {
            _uiState.value.episodeProgressBySource[source]?.positionMs ?: 0L
        } else 0L
        _uiState.value = _uiState.value.copy(
            message = "",
            selectedSeriesFocusSource = source,
            seriesInlinePlaybackUrl = source,
            seriesInlineTitle = item.title,
            seriesInlineSubtitle = item.subtitle,
            seriesInlineResumePositionMs = resumeMs,
            seriesInlineAutoStart = isPremium
        )
    }

    /**
     * Live TV keeps no series or progress tracking, so both of those fields are cleared. The TV
     * screen reads currentTvPlaybackUrl, so no screen change is needed.
     */
    fun playTvItem(item: MediaItem) {
        if (item.sources.isEmpty()) return
        currentPlayerIsTv = true
        currentPlayingSeriesId = null
        currentPlayingSource = null
        currentSources = item.sources
        sourceIndex = 0
        _uiState.value = _uiState.value.copy(
            currentTvTitle = item.title,
            currentTvPlaybackUrl = currentSources[sourceIndex],
            message = ""
        )
    }

    fun playCatalogItem(item: MediaItem) {
        if (item.sources.isEmpty()) return
        currentPlayerIsTv = false
        currentSources = item.sources
        sourceIndex = 0
        // Decides series-ness by id match against the series list or the open season's episodes. A
        // continue-watching movie and an episode from another season both count as non-series
        // here.
        val isSeries = isSeriesItem(item)
        currentPlayingSeriesId = if (isSeries) parseSeriesId(item) else null
        currentPlayingSource = item.sources.firstOrNull()
        // Only FREE plus series disables autostart. For example, FREE with a movie gives true, and
        // FREE with an episode gives false.
        val autoStart = _uiState.value.accessTier != AccessTier.FREE || !isSeries
        val resumeMs = if (_uiState.value.accessTier == AccessTier.PREMIUM) {
            _uiState.value.continueWatching.firstOrNull { it.source == item.sources.first() }?.positionMs ?: 0L
        } else 0L
        // For premium series, stored episode progress wins over the continue-watching position.
        // Either is used only when above 0, otherwise playback starts at 0.
        val savedProgressResumeMs = if (_uiState.value.accessTier == AccessTier.PREMIUM && isSeries) {
            _uiState.value.episodeProgressBySource[item.sources.firstOrNull().orEmpty()]?.positionMs ?: 0L
        } else 0L
        _uiState.value = _uiState.value.copy(
            screen = AppScreen.PLAYER,
            currentTitle = item.title,
            currentSubtitle = item.subtitle,
            currentPoster = item.poster,
            currentFanart = item.fanart,
            currentIsSeries = isSeries,
            playbackUrl = currentSources[sourceIndex],
            message = "",
            playbackAutoStart = autoStart,
            resumePositionMs = if (savedProgressResumeMs > 0) savedProgressResumeMs else resumeMs
        )
    }

    /**
     * Returns to series detail when a series or episode list is still selected, to the series list
     * for any other series item, and to movies for everything else.
     */
    fun backFromPlayer() {
        _uiState.value = _uiState.value.copy(
            screen = if (_uiState.value.currentIsSeries &&
                (_uiState.value.selectedSeries != null || _uiState.value.selectedSeriesEpisodes.isNotEmpty())
            ) AppScreen.SERIES_DETAIL else if (_uiState.value.currentIsSeries) {
                AppScreen.SERIES
            } else {
                AppScreen.MOVIES
            }
        )
    }

    /**
     * Clears the selection and the inline player fields, so reopening a series starts from
     * openSeriesDetail's own choice.
     */
    fun backFromSeriesDetail() {
        _uiState.value = _uiState.value.copy(
            screen = AppScreen.SERIES,
            selectedSeries = null,
            selectedSeriesSeason = null,
            selectedSeriesSeasons = emptyList(),
            selectedSeriesEpisodes = emptyList(),
            selectedSeriesFocusSource = null,
            seriesInlinePlaybackUrl = null,
            seriesInlineTitle = "",
            seriesInlineSubtitle = "",
            seriesInlineResumePositionMs = 0L
        )
    }

    /**
     * Steps to the next source of the current item. With three sources at index 0, the next error
     * selects index 1 and shows "Probando fuente 2...". An error on the last source only shows
     * "Fuente no disponible" and leaves the index there.
     */
    fun onPlaybackError() {
        if (currentSources.isEmpty()) return
        val next = sourceIndex + 1
        if (next < currentSources.size) {
            sourceIndex = next
            if (currentPlayerIsTv) {
                _uiState.value = _uiState.value.copy(
                    currentTvPlaybackUrl = currentSources[sourceIndex],
                    message = "Probando fuente ${sourceIndex + 1}..."
                )
            } else {
                _uiState.value = _uiState.value.copy(
                    playbackUrl = currentSources[sourceIndex],
                    message = "Probando fuente ${sourceIndex + 1}..."
                )
            }
        } else {
            _uiState.value = _uiState.value.copy(message = "Fuente no disponible")
        }
    }

    /**
     * Called periodically by the full-screen player. It records progress for premium non-TV
     * playback, keyed by the current playbackUrl.
     */
    fun updatePlaybackProgress(positionMs: Long, durationMs: Long) {
        if (currentPlayerIsTv) return
        if (_uiState.value.accessTier != AccessTier.PREMIUM) return
        val source = _uiState.value.playbackUrl ?: return
        // A position of 0 or less (not started or unknown) is never recorded.
        if (positionMs <= 0L) return

        val previous = _uiState.value.episodeProgressBySource[source]?.positionMs ?: 0L
        // Past 92% of the duration counts as watched to the end.
        val completed = durationMs > 0L && positionMs >= (durationMs * 0.92).toLong()
        // Moves under 10 s from the stored position are dropped unless playback counts as
        // completed. For example, a stored 60 000 and a reported 65 000 differ by 5 000, so the
        // call returns. With a duration of 1 000 000, any position of 920 000 or more counts as
        // completed.
        if (!completed && kotlin.math.abs(positionMs - previous) < 10_000L) return

        val updated = _uiState.value.continueWatching.toMutableList()
        // The series id comes from the source map first, then from the playing series. Movies keep
        // null, so they only replace their own entry.
        val sourceSeriesId = if (_uiState.value.currentIsSeries) {
            seriesIdByEpisodeSource[source] ?: currentPlayingSeriesId
        } else {
            null
        }
        // Drops this source and every other episode of the same series. Each series then keeps one
        // continue-watching row, the newest.
        updated.removeAll { item ->
            item.source == source ||
                (sourceSeriesId != null && item.fromSeries && seriesIdByEpisodeSource[item.source] == sourceSeriesId)
        }
        // A completed item is removed and not re-added. It leaves continue watching but keeps its
        // progress entry with completed set.
        if (!completed) {
            updated.add(
                0,
                ContinueWatchingItem(
                    title = _uiState.value.currentTitle,
                    subtitle = _uiState.value.currentSubtitle.ifBlank { if (_uiState.value.currentIsSeries) "Serie" else "Pelicula" },
                    poster = _uiState.value.currentPoster,
                    fanart = _uiState.value.currentFanart,
                    source = source,
                    positionMs = positionMs,
                    durationMs = durationMs,
                    fromSeries = _uiState.value.currentIsSeries
                )
            )
        }

        // New entries go in at index 0, so the cap of 25 drops the oldest rows.
        val updatedLimited = updated.take(25)
        val updatedProgress = _uiState.value.episodeProgressBySource.toMutableMap()
        updatedProgress[source] = EpisodeProgress(
            positionMs = positionMs,
            durationMs = durationMs,
            completed = completed
        )
        _uiState.value = _uiState.value.copy(
            continueWatching = updatedLimited,
            selectedSeriesFocusSource = if (_uiState.value.currentIsSeries) source else _uiState.value.selectedSeriesFocusSource,
            episodeProgressBySource = updatedProgress
        )
        // The continue-watching list is written on every accepted update; episode progress is
        // written less often.
        currentContinueKey?.let { saveContinueWatching(it, updatedLimited) }
        val lastPersist = lastProgressPersistBySource[source] ?: 0L
        // The last persisted position starts at 0 per source. For example, a first update at 12
        // 000 stays in memory only, and one at 15 000 or later is written. Completion is always
        // written.
        if (completed || kotlin.math.abs(positionMs - lastPersist) >= 15_000L) {
            currentEpisodeProgressKey?.let { saveEpisodeProgress(it, updatedProgress) }
            lastProgressPersistBySource[source] = positionMs
        }
        currentPlayingSeriesId?.let { saveLastSeriesEpisodeSource(it, source) }
    }

    /**
     * Premium only. A series row reopens the detail screen and plays the episode inline. A movie
     * row, or a series whose id is no longer in the feed, plays full-screen from the stored source
     * at the stored position.
     */
    fun playContinueItem(item: ContinueWatchingItem) {
        if (_uiState.value.accessTier != AccessTier.PREMIUM) return
        if (item.fromSeries) {
            val seriesId = seriesIdByEpisodeSource[item.source]
            val series = _uiState.value.seriesItems.firstOrNull { it.id == seriesId }
            if (series != null) {
                // openSeriesDetail must run first: it sets selectedSeries, without which
                // selectSeriesSeason returns early. The season switch then loads that episode's
                // list, which the next-episode lookup needs.
                openSeriesDetail(series)
                val episode = episodeBySource[item.source]
                if (episode != null) {
                    episode.seasonNumber?.let { selectSeriesSeason(it) }
                    playSeriesEpisodeInline(episode)
                } else {
                    // The episode is no longer in the feed, so only its source is marked for focus
                    // in the list.
                    _uiState.value = _uiState.value.copy(selectedSeriesFocusSource = item.source)
                }
                return
            }
        }
        // A stored row keeps just one source, so a playback error here has nothing further to try.
        currentPlayerIsTv = false
        currentPlayingSeriesId = null
        currentPlayingSource = item.source
        currentSources = listOf(item.source)
        sourceIndex = 0
        _uiState.value = _uiState.value.copy(
            screen = AppScreen.PLAYER,
            currentTitle = item.title,
            currentSubtitle = item.subtitle,
            currentPoster = item.poster,
            currentFanart = item.fanart,
            currentIsSeries = item.fromSeries,
            playbackUrl = item.source,
            message = "",
            playbackAutoStart = true,
            resumePositionMs = item.positionMs
        )
    }

    /**
     * Returns true when it started the following episode of the open season. False means premium,
     * a series, an episode list or a match by first source is missing, or the current episode is
     * the last one.
     */
    fun playNextEpisodeIfPremium(): Boolean {
        if (_uiState.value.accessTier != AccessTier.PREMIUM) return false
        if (!_uiState.value.currentIsSeries) return false
        val episodes = _uiState.value.selectedSeriesEpisodes
        if (episodes.isEmpty()) return false
        val currentSource = _uiState.value.playbackUrl ?: return false
        val currentIdx = episodes.indexOfFirst { it.sources.firstOrNull() == currentSource }
        if (currentIdx < 0) return false
        val nextIdx = currentIdx + 1
        if (nextIdx >= episodes.size) return false
        playCatalogItem(episodes[nextIdx])
        return true
    }

    /**
     * The inline-player counterpart. It matches the inline URL rather than playbackUrl, and it
     * doesn't require currentIsSeries.
     */
    fun playNextInlineEpisodeIfPremium(): Boolean {
        if (_uiState.value.accessTier != AccessTier.PREMIUM) return false
        val episodes = _uiState.value.selectedSeriesEpisodes
        if (episodes.isEmpty()) return false
        val currentSource = _uiState.value.seriesInlinePlaybackUrl ?: return false
        val currentIdx = episodes.indexOfFirst { it.sources.firstOrNull() == currentSource }
        if (currentIdx < 0) return false
        val nextIdx = currentIdx + 1
        if (nextIdx >= episodes.size) return false
        playSeriesEpisodeInline(episodes[nextIdx])
        return true
    }

    /**
     * Same throttling, 92% completion and save spacing as updatePlaybackProgress, applied to the
     * inline player's URL. Rows are always marked fromSeries, and they take the title and artwork
     * of the selected series.
     */
    fun updateInlineSeriesProgress(positionMs: Long, durationMs: Long) {
        if (_uiState.value.accessTier != AccessTier.PREMIUM) return
        val source = _uiState.value.seriesInlinePlaybackUrl ?: return
        if (positionMs <= 0L) return
        val completed = durationMs > 0L && positionMs >= (durationMs * 0.92).toLong()
        val previous = _uiState.value.episodeProgressBySource[source]?.positionMs ?: 0L
        if (!completed && kotlin.math.abs(positionMs - previous) < 10_000L) return

        val updated = _uiState.value.continueWatching.toMutableList()
        // The selected series wins over the source map and then the playing series, since the
        // inline player only runs inside a series' detail screen.
        val seriesId = _uiState.value.selectedSeries?.id
            ?: seriesIdByEpisodeSource[source]
            ?: currentPlayingSeriesId
        updated.removeAll { item ->
            item.source == source ||
                (seriesId != null && item.fromSeries && seriesIdByEpisodeSource[item.source] == seriesId)
        }
        if (!completed) {
            updated.add(
                0,
                ContinueWatchingItem(
                    title = _uiState.value.selectedSeries?.title ?: _uiState.value.seriesInlineTitle,
                    subtitle = _uiState.value.seriesInlineSubtitle,
                    poster = _uiState.value.selectedSeries?.poster,
                    fanart = _uiState.value.selectedSeries?.fanart,
                    source = source,
                    positionMs = positionMs,
                    durationMs = durationMs,
                    fromSeries = true
                )
            )
        }
        val updatedProgress = _uiState.value.episodeProgressBySource.toMutableMap()
        updatedProgress[source] = EpisodeProgress(
            positionMs = positionMs,
            durationMs = durationMs,
            completed = completed
        )
        val updatedLimited = updated.take(25)
        _uiState.value = _uiState.value.copy(
            continueWatching = updatedLimited,
            selectedSeriesFocusSource = source,
            episodeProgressBySource = updatedProgress
        )
        currentContinueKey?.let { saveContinueWatching(it, updatedLimited) }
        val lastPersist = lastProgressPersistBySource[source] ?: 0L
        if (completed || kotlin.math.abs(positionMs - lastPersist) >= 15_000L) {
            currentEpisodeProgressKey?.let { saveEpisodeProgress(it, updatedProgress) }
            lastProgressPersistBySource[source] = positionMs
        }
        currentPlayingSeriesId?.let { saveLastSeriesEpisodeSource(it, source) }
    }

    /**
     * Removes the stored premium session and the save keys, so later progress calls cannot write
     * to the previous code's entries.
     */
    fun logout() {
        clearPremiumSession()
        currentContinueKey = null
        currentEpisodeProgressKey = null
        currentPlayingSeriesId = null
        currentPlayingSource = null
        // A fresh AppUiState resets every other field, tier and active code included, to its
        // defaults.
        _uiState.value = AppUiState(
            screen = AppScreen.LOGIN,
            message = "Sesion cerrada",
            continueWatching = emptyList()
        )
    }

    /**
     * Fetches all feeds, rebuilds the lookup maps, loads saved history for premium, and moves to
     * HOME. The screen stays where it is if any step throws.
     */
    private fun loadFeedsAndEnterHome(accessTier: AccessTier, accessCode: String) {
        viewModelScope.launch {
            // mapCatching sends exceptions thrown while parsing, such as malformed JSON, to the
            // same onFailure as network errors.
            runCatching { repo.loadAllFeeds() }.mapCatching { feed: FeedBundle ->
                val tvItems = parseTvItems(feed.tvRaw)
                val movies = parseMovies(feed.moviesRaw)
                val series = parseSeries(feed.seriesRaw)
                seriesEpisodesById = series.second
                // Episodes without a non-blank first source are left out. If two episodes share a
                // source, the later one in iteration order overwrites the earlier.
                episodeBySource = buildMap {
                    seriesEpisodesById.forEach { (seriesId, seasons) ->
                        seasons.values.flatten().forEach { episode ->
                            episode.sources.firstOrNull().orEmpty().takeIf { it.isNotBlank() }?.let { src ->
                                put(src, episode)
                            }
                        }
                    }
                }
                seriesIdByEpisodeSource = buildMap {
                    seriesEpisodesById.forEach { (seriesId, seasons) ->
                        seasons.values.flatten().forEach { episode ->
                            episode.sources.firstOrNull().orEmpty().takeIf { it.isNotBlank() }?.let { src ->
                                put(src, seriesId)
                            }
                        }
                    }
                }

                // Categories come from each item's subtitle, in order of first appearance; the
                // first of each list becomes the selected category.
                val tvCategories = tvItems.map { it.subtitle }.distinct()
                val movieCategories = movies.map { it.subtitle }.distinct()
                val seriesCategories = series.first.map { it.subtitle }.distinct()
                // Keys exist only for PREMIUM. A FREE load leaves both null, so history is neither
                // loaded nor saved.
                currentContinueKey = continueKeyFor(accessCode).takeIf { accessTier == AccessTier.PREMIUM }
                currentEpisodeProgressKey = episodeProgressKeyFor(accessCode).takeIf { accessTier == AccessTier.PREMIUM }
                val savedEpisodeProgress = if (accessTier == AccessTier.PREMIUM && currentEpisodeProgressKey != null) {
                    loadEpisodeProgress(currentEpisodeProgressKey!!)
                } else {
                    emptyMap()
                }

                _uiState.value = _uiState.value.copy(
                    loading = false,
                    screen = AppScreen.HOME,
                    tvItems = tvItems,
                    movieItems = movies,
                    seriesItems = series.first,
                    tvCategories = tvCategories,
                    selectedTvCategory = tvCategories.firstOrNull().orEmpty(),
                    movieCategories = movieCategories,
                    selectedMovieCategory = movieCategories.firstOrNull().orEmpty(),
                    seriesCategories = seriesCategories,
                    selectedSeriesCategory = seriesCategories.firstOrNull().orEmpty(),
                    currentTvTitle = tvItems.firstOrNull()?.title.orEmpty(),
                    currentTvPlaybackUrl = tvItems.firstOrNull()?.sources?.firstOrNull(),
                    continueWatching = if (accessTier == AccessTier.PREMIUM && currentContinueKey != null) {
                        // This must follow the assignment of seriesIdByEpisodeSource above,
                        // because loadContinueWatching filters series rows through that map.
                        loadContinueWatching(currentContinueKey!!)
                    } else {
                        emptyList()
                    },
                    selectedSeriesFocusSource = null,
                    episodeProgressBySource = savedEpisodeProgress,
                    accessTier = accessTier,
                    activeAccessCode = accessCode,
                    message = ""
                )
            }.onFailure {
                _uiState.value = _uiState.value.copy(loading = false, message = "No se pudo cargar feed")
            }
        }
    }

    /**
     * Sent with every login request; the fixed fallback stands in when the platform returns no
     * ANDROID_ID.
     */
    private fun getDeviceId(): String {
        val id = Settings.Secure.getString(getApplication<Application>().contentResolver, Settings.Secure.ANDROID_ID)
        return id ?: "android-mobile"
    }

    /**
     * An unresolved expiry is stored as 0, which makes tryAutoLoginPremium check with the server
     * on the next start.
     */
    private fun savePremiumSession(code: String, result: LoginResponse) {
        val expiryEpochMs = resolveExpiryEpochMs(result)
        prefs.edit()
            .putString(premiumCodeKey, code)
            .putLong(premiumExpiryEpochMsKey, expiryEpochMs ?: 0L)
            .apply()
    }

    private fun clearPremiumSession() {
        prefs.edit()
            .remove(premiumCodeKey)
            .remove(premiumExpiryEpochMsKey)
            .apply()
    }

    /**
     * Takes the first usable expiry field: millisecond epoch, then epoch, then three string fields
     * tried in turn. A blank or unparseable field moves on to the next one. Returns null when none
     * resolve.
     */
    private fun resolveExpiryEpochMs(result: LoginResponse): Long? {
        // Numbers below 10^10 are treated as seconds, so 5 000 000 becomes 5 000 000 000 ms.
        result.expiresAtEpochMs?.takeIf { it > 0 }?.let { return it }
        // Values below 10^10 are taken as seconds and scaled to milliseconds.
        result.expiresAtEpoch?.takeIf { it > 0 }?.let { epoch ->
            return if (epoch < 10_000_000_000L) epoch * 1000 else epoch
        }

        val candidates = listOf(result.expiresAt, result.expires, result.expiry)
        for (raw in candidates) {
            val value = raw?.trim().orEmpty()
            if (value.isBlank()) continue

            // A purely numeric string uses the same seconds-or-milliseconds rule as the epoch
            // field.
            value.toLongOrNull()?.let { number ->
                return if (number < 10_000_000_000L) number * 1000 else number
            }

            // Patterns are tried in order and the first successful parse wins. A parse failure
            // becomes null through runCatching.
            val patterns = listOf(
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd"
            )
            for (pattern in patterns) {
                val parsed = runCatching {
                    val formatter = java.text.SimpleDateFormat(pattern, java.util.Locale.US)
                    // Strings with a literal Z or an offset are read in UTC. The patterns with no
                    // zone use the device's default time zone.
                    if (pattern.contains("'Z'") || pattern.contains("XXX")) {
                        formatter.timeZone = java.util.TimeZone.getTimeZone("UTC")
                    }
                    formatter.parse(value)?.time
                }.getOrNull()
                if (parsed != null) return parsed
            }
        }
        return null
    }

    /**
     * Flattens live_tv, a map of category to channel arrays, into items whose subtitle is the
     * category. A channel's sources are its "sources" array followed by "url", with blanks and
     * duplicates dropped. Channels with no source are skipped.
     */
    private fun parseTvItems(raw: String): List<MediaItem> {
        val out = mutableListOf<MediaItem>()
        run {
            // A malformed root throws and fails the whole feed load; a missing live_tv yields an
            // empty list.
            val root = JSONObject(raw)
            val liveTv = root.optJSONObject("live_tv") ?: return@run
            val categoryKeys = liveTv.keys()
            while (categoryKeys.hasNext()) {
                val category = categoryKeys.next()
                val items = liveTv.optJSONArray(category) ?: continue
                for (j in 0 until items.length()) {
                    val obj = items.optJSONObject(j) ?: continue
                    val title = obj.optString("title", "Canal")
                    val list = mutableListOf<String>()
                    obj.optJSONArray("sources")?.let { arr ->
                        for (k in 0 until arr.length()) {
                            val url = arr.optString(k)
                            if (url.isNotBlank()) list.add(url)
                        }
                    }
                    val single = obj.optString("url")
                    if (single.isNotBlank()) list.add(single)
                    if (list.isNotEmpty()) {
                        // The title doubles as id, so channels with the same title share an id.
                        out.add(MediaItem(id = title, title = title, subtitle = category, sources = list.distinct()))
                    }
                }
            }
        }
        // Keeps the first of any channels that share category, title and first source.
        val seen = mutableSetOf<String>()
        return out.filter { seen.add("${it.subtitle}|${it.title}|${it.sources.firstOrNull().orEmpty()}") }
    }

    /**
     * Keeps movies that have both a title and a url. The first category is the subtitle, with
     * "Peliculas" when none is given.
     */
    private fun parseMovies(raw: String): List<MediaItem> {
        val out = mutableListOf<MediaItem>()
        run {
            val root = JSONObject(raw)
            val arr = root.optJSONArray("movies") ?: return@run
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val title = obj.optString("title")
                val url = obj.optString("url")
                if (title.isBlank() || url.isBlank()) continue
                // A missing id falls back to the array index, so the movie at index 3 gets
                // "movie_3".
                out.add(
                    MediaItem(
                        id = obj.optString("id").ifBlank { "movie_$i" },
                        title = title,
                        subtitle = obj.optJSONArray("categories")?.optString(0).orEmpty().ifBlank { "Peliculas" },
                        poster = obj.optString("img").ifBlank { null },
                        fanart = null,
                        sources = listOf(url)
                    )
                )
            }
        }
        return out
    }

    /**
     * Returns the listed series together with their episode maps. A series needs an id and a
     * title, and it is listed only when some season yields an episode.
     */
    private fun parseSeries(raw: String): Pair<List<MediaItem>, Map<String, Map<Int, List<MediaItem>>>> {
        val out = mutableListOf<MediaItem>()
        val episodesById = mutableMapOf<String, Map<Int, List<MediaItem>>>()
        run {
            val root = JSONObject(raw)
            val arr = root.optJSONArray("series") ?: return@run
            // A missing episodes object is treated as empty, which leaves out every series.
            val episodesRoot = root.optJSONObject("episodes") ?: JSONObject()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val id = obj.optString("id")
                val title = obj.optString("title")
                if (id.isBlank() || title.isBlank()) continue
                val seriesEpisodes = collectSeriesEpisodes(
                    seriesId = id,
                    seriesTitle = title,
                    bySeason = episodesRoot.optJSONObject(id)
                )
                // A series is only listed when its lowest season has a playable first episode.
                val effectiveRepresentative = seriesEpisodes.keys.minOrNull()
                    ?.let { seriesEpisodes[it].orEmpty().firstOrNull() }
                    ?: continue
                // The series' own source is its representative's first source. That source is
                // never blank, because collectSeriesEpisodes only adds episodes with a url.
                out.add(
                    MediaItem(
                        id = id,
                        title = title,
                        subtitle = obj.optString("category").ifBlank { "Series" },
                        poster = obj.optString("img").ifBlank { null },
                        fanart = obj.optString("fanart").ifBlank { null },
                        sources = listOf(effectiveRepresentative.sources.first()),
                        description = obj.optString("description")
                    )
                )
                episodesById[id] = seriesEpisodes
            }
        }
        return out to episodesById
    }

    /**
     * Builds season number to episodes from an object keyed by season strings. Keys that don't
     * parse as numbers, and episodes without a url, are skipped.
     */
    private fun collectSeriesEpisodes(
        seriesId: String,
        seriesTitle: String,
        bySeason: JSONObject?
    ): Map<Int, List<MediaItem>> {
        if (bySeason == null) return emptyMap()
        val seasonsMap = mutableMapOf<Int, MutableList<MediaItem>>()
        // Keys are sorted as strings, so "10" comes before "2". Callers that need numeric order
        // sort the Int keys themselves.
        bySeason.keys().asSequence().toList().sortedBy { it }.forEach { seasonKey ->
            val seasonNum = seasonKey.toIntOrNull() ?: return@forEach
            val eps = bySeason.optJSONArray(seasonKey) ?: return@forEach
            val seasonList = seasonsMap.getOrPut(seasonNum) { mutableListOf() }
            for (k in 0 until eps.length()) {
                val ep = eps.optJSONObject(k) ?: continue
                // A missing "number" falls back to the position in the array plus one, so the
                // third entry becomes episode 3.
                val epNum = ep.optInt("number", k + 1)
                val epTitle = ep.optString("title").ifBlank { "Episodio $epNum" }
                val sourceUrl = ep.optString("url")
                if (sourceUrl.isNotBlank()) {
                    // The id keeps the raw season key while the titles use the parsed number. For
                    // example, key "01" and episode 3 of series "abc" give id "abc_S01E3" and
                    // title "… - T1 E3".
                    seasonList.add(
                        MediaItem(
                            id = "${seriesId}_S${seasonKey}E${epNum}",
                            title = "$seriesTitle - T$seasonNum E$epNum",
                            subtitle = "T$seasonNum E$epNum · $epTitle",
                            sources = listOf(sourceUrl),
                            seasonNumber = seasonNum,
                            episodeNumber = epNum
                        )
                    )
                }
            }
        }
        return seasonsMap
    }

    /**
     * True when the item's id belongs to a listed series or to an episode of the open season.
     */
    private fun isSeriesItem(item: MediaItem): Boolean {
        if (_uiState.value.seriesItems.any { it.id == item.id }) return true
        if (_uiState.value.selectedSeriesEpisodes.any { it.id == item.id }) return true
        return false
    }

    /**
     * Malformed stored JSON stops parsing but keeps the rows read so far, and missing fields fall
     * back to defaults.
     */
    private fun loadContinueWatching(storageKey: String): List<ContinueWatchingItem> {
        val raw = prefs.getString(storageKey, "[]").orEmpty()
        val out = mutableListOf<ContinueWatchingItem>()
        runCatching {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                out.add(
                    ContinueWatchingItem(
                        title = obj.optString("title"),
                        subtitle = obj.optString("subtitle"),
                        poster = obj.optString("poster").ifBlank { null },
                        fanart = obj.optString("fanart").ifBlank { null },
                        source = obj.optString("source"),
                        positionMs = obj.optLong("positionMs", 0L),
                        durationMs = obj.optLong("durationMs", 0L),
                        fromSeries = obj.optBoolean("fromSeries", false)
                    )
                )
            }
        }
        // The stored list is newest first, so this keeps only the newest row per series. Movie
        // rows, and series rows whose source is no longer in the feed, all pass.
        val seenSeries = mutableSetOf<String>()
        return out.filter { item ->
            if (!item.fromSeries) return@filter true
            val sid = seriesIdByEpisodeSource[item.source] ?: return@filter true
            seenSeries.add(sid)
        }
    }

    /**
     * Missing artwork is stored as an empty string, which loadContinueWatching turns back into
     * null.
     */
    private fun saveContinueWatching(storageKey: String, items: List<ContinueWatchingItem>) {
        val arr = JSONArray()
        items.forEach { item ->
            arr.put(
                JSONObject()
                    .put("title", item.title)
                    .put("subtitle", item.subtitle)
                    .put("poster", item.poster.orEmpty())
                    .put("fanart", item.fanart.orEmpty())
                    .put("source", item.source)
                    .put("positionMs", item.positionMs)
                    .put("durationMs", item.durationMs)
                    .put("fromSeries", item.fromSeries)
            )
        }
        prefs.edit().putString(storageKey, arr.toString()).apply()
    }

    /**
     * Source URL to progress, read from one JSON object; a malformed entry or object is skipped as
     * in loadContinueWatching.
     */
    private fun loadEpisodeProgress(storageKey: String): Map<String, EpisodeProgress> {
        val raw = prefs.getString(storageKey, "{}").orEmpty()
        val out = mutableMapOf<String, EpisodeProgress>()
        runCatching {
            val obj = JSONObject(raw)
            obj.keys().forEach { source ->
                val item = obj.optJSONObject(source) ?: return@forEach
                out[source] = EpisodeProgress(
                    positionMs = item.optLong("positionMs", 0L),
                    durationMs = item.optLong("durationMs", 0L),
                    completed = item.optBoolean("completed", false)
                )
            }
        }
        return out
    }

    /**
     * Rewrites the whole progress map as a single JSON string on each call.
     */
    private fun saveEpisodeProgress(storageKey: String, items: Map<String, EpisodeProgress>) {
        val obj = JSONObject()
        items.forEach { (source, progress) ->
            obj.put(
                source,
                JSONObject()
                    .put("positionMs", progress.positionMs)
                    .put("durationMs", progress.durationMs)
                    .put("completed", progress.completed)
            )
        }
        prefs.edit().putString(storageKey, obj.toString()).apply()
    }

    /**
     * Finds the season holding an episode whose first source equals the given one; a null or blank
     * source gives null.
     */
    private fun findSeasonForSource(seasonMap: Map<Int, List<MediaItem>>, source: String?): Int? {
        if (source.isNullOrBlank()) return null
        return seasonMap.entries.firstOrNull { (_, episodes) ->
            episodes.any { it.sources.firstOrNull() == source }
        }?.key
    }

    /**
     * A listed series id is returned as is. Otherwise the text before the first "_S" is taken, so
     * "abc_S01E3" gives "abc". An id with no "_S", or one starting with it, gives null.
     */
    private fun parseSeriesId(item: MediaItem): String? {
        val inGeneral = _uiState.value.seriesItems.any { it.id == item.id }
        if (inGeneral) return item.id
        val id = item.id
        val marker = id.indexOf("_S")
        return if (marker > 0) id.substring(0, marker) else null
    }

    /**
     * Nothing is stored without an active access code.
     */
    private fun saveLastSeriesEpisodeSource(seriesId: String, source: String) {
        val accessCode = _uiState.value.activeAccessCode
        if (accessCode.isBlank()) return
        prefs.edit().putString(lastSeriesEpisodeKey(accessCode, seriesId), source).apply()
    }

    private fun loadLastSeriesEpisodeSource(seriesId: String): String? {
        val accessCode = _uiState.value.activeAccessCode
        if (accessCode.isBlank()) return null
        return prefs.getString(lastSeriesEpisodeKey(accessCode, seriesId), null)
    }

    /**
     * Uppercases the code and replaces every character outside A-Z, 0-9 and "_" with "_". For
     * example, "ab-1" becomes "continue_watching_AB_1", so codes that differ only in such
     * characters share one key.
     */
    private fun continueKeyFor(accessCode: String): String {
        val safe = accessCode.uppercase().replace(Regex("[^A-Z0-9_]"), "_")
        return "continue_watching_$safe"
    }

    private fun episodeProgressKeyFor(accessCode: String): String {
        val safe = accessCode.uppercase().replace(Regex("[^A-Z0-9_]"), "_")
        return "episode_progress_$safe"
    }

    /**
     * Both parts are cleaned the same way as in continueKeyFor, so a series id with spaces or
     * dashes still gives a plain key.
     */
    private fun lastSeriesEpisodeKey(accessCode: String, seriesId: String): String {
        val safeCode = accessCode.uppercase().replace(Regex("[^A-Z0-9_]"), "_")
        val safeSeries = seriesId.uppercase().replace(Regex("[^A-Z0-9_]"), "_")
        return "last_series_episode_${safeCode}_${safeSeries}"
    }
}
