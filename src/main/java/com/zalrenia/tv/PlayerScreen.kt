package com.zalrenia.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun PlayerScreen(
    title: String,
    subtitle: String,
    posterUrl: String?,
    fanartUrl: String?,
    playbackUrl: String?,
    playbackAutoStart: Boolean,
    message: String,
    startPositionMs: Long,
    onBack: () -> Unit,
    onReportClick: () -> Unit,
    onPlaybackError: () -> Unit,
    onProgressTick: (Long, Long) -> Unit,
    onPlaybackEnded: () -> Unit
) {
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TopBar(title, onBack)
        // The artwork shows through the player until the video draws over it.
        Box {
            Poster(fanartUrl ?: posterUrl, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
            VideoPlayer(
                url = playbackUrl,
                startPositionMs = startPositionMs,
                autoStart = playbackAutoStart,
                onPlaybackError = onPlaybackError,
                onProgressTick = onProgressTick,
                onPlaybackEnded = onPlaybackEnded
            )
        }
        if (subtitle.isNotBlank()) Text(subtitle, style = MaterialTheme.typography.bodyMedium)
        if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error)
        OutlinedButton(onClick = onReportClick) { Text("Reportar problema") }
    }
}
