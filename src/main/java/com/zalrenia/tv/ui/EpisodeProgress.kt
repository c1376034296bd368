/*
 * Immutable record of a playback position and duration in milliseconds, plus a completed flag.
 */
package com.zalrenia.tv.ui

data class EpisodeProgress(
    val positionMs: Long,
    val durationMs: Long,
    val completed: Boolean
)
