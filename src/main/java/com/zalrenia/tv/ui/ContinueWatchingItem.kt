/*
 * Immutable record of one resumable entry: poster and fanart may be null, and times are in
 * milliseconds.
 */
package com.zalrenia.tv.ui

data class ContinueWatchingItem(
    val title: String,
    val subtitle: String,
    val poster: String?,
    val fanart: String?,
    val source: String,
    val positionMs: Long,
    val durationMs: Long,
    val fromSeries: Boolean
)
