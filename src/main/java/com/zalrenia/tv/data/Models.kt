package com.zalrenia.tv.data

/**
 * One channel, movie, series or episode from the feeds; sources are the playable URLs in the
 * order they are tried.
 */
data class MediaItem(
    val id: String,
    val title: String,
    val subtitle: String = "",
    val poster: String? = null,
    val fanart: String? = null,
    val sources: List<String> = emptyList(),
    val description: String = "",
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null
)

/** The three feed documents as the server sends them. */
data class FeedBundle(
    val tvRaw: String,
    val moviesRaw: String,
    val seriesRaw: String
)

/** The server's answer to a premium code; the expiry may come in any of its fields. */
data class LoginResponse(
    val status: String,
    val msg: String? = null,
    val expiresAtEpochMs: Long? = null,
    val expiresAtEpoch: Long? = null,
    val expiresAt: String? = null,
    val expires: String? = null,
    val expiry: String? = null
)
