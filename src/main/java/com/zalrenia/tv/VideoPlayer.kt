package com.zalrenia.tv

import android.graphics.Color
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay

/**
 * The ExoPlayer shared by TV, movies and episodes. A new URL (or start position) replaces what it
 * plays; ticks come every few seconds while playing; the player is released when this leaves.
 */
@Composable
fun VideoPlayer(
    url: String?,
    startPositionMs: Long,
    autoStart: Boolean,
    modifier: Modifier = Modifier,
    onPlaybackError: () -> Unit = {},
    onProgressTick: (Long, Long) -> Unit = { _, _ -> },
    onPlaybackEnded: () -> Unit = {}
) {
    val context = LocalContext.current
    val player = remember { ExoPlayer.Builder(context).build() }
    val currentOnError by rememberUpdatedState(onPlaybackError)
    val currentOnTick by rememberUpdatedState(onProgressTick)
    val currentOnEnded by rememberUpdatedState(onPlaybackEnded)

    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) = currentOnError()
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) currentOnEnded()
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }
    LaunchedEffect(url, startPositionMs) {
        if (url == null) {
            player.clearMediaItems()
            return@LaunchedEffect
        }
        player.setMediaItem(MediaItem.fromUri(url), startPositionMs)
        player.playWhenReady = autoStart
        player.prepare()
    }
    LaunchedEffect(player) {
        while (true) {
            delay(5_000)
            if (player.isPlaying) currentOnTick(player.currentPosition, player.duration.coerceAtLeast(0L))
        }
    }
    AndroidView(
        factory = { PlayerView(it).apply { this.player = player; setShutterBackgroundColor(Color.TRANSPARENT) } },
        modifier = modifier.fillMaxWidth().aspectRatio(16f / 9f)
    )
}
