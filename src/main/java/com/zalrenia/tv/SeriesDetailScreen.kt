package com.zalrenia.tv

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrenia.tv.data.MediaItem
import com.zalrenia.tv.ui.EpisodeProgress

@Composable
fun SeriesDetailScreen(
    series: MediaItem?,
    seasons: List<Int>,
    selectedSeason: Int?,
    episodes: List<MediaItem>,
    selectedEpisodeSourceUrl: String?,
    inlineVideoUrl: String?,
    inlineTitle: String,
    inlineSubtitle: String,
    inlineResumePositionMs: Long,
    inlineAutoStart: Boolean,
    episodeProgressBySource: Map<String, EpisodeProgress>,
    onBack: () -> Unit,
    onSeasonSelected: (Int) -> Unit,
    onEpisodeSelected: (MediaItem) -> Unit,
    onProgressTick: (Long, Long) -> Unit,
    onPlaybackEnded: () -> Unit
) {
    LazyColumn(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { TopBar(series?.title ?: "Serie", onBack) }
        if (inlineVideoUrl != null) {
            item {
                VideoPlayer(
                    url = inlineVideoUrl,
                    startPositionMs = inlineResumePositionMs,
                    autoStart = inlineAutoStart,
                    onProgressTick = onProgressTick,
                    onPlaybackEnded = onPlaybackEnded
                )
                Text(inlineTitle, style = MaterialTheme.typography.titleMedium)
                Text(inlineSubtitle, style = MaterialTheme.typography.bodySmall)
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Poster(series?.poster, Modifier.size(90.dp, 135.dp))
                Text(series?.description.orEmpty(), style = MaterialTheme.typography.bodyMedium)
            }
        }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(seasons) { season ->
                    FilterChip(
                        selected = season == selectedSeason,
                        onClick = { onSeasonSelected(season) },
                        label = { Text("Temporada $season") }
                    )
                }
            }
        }
        items(episodes) { episode ->
            val source = episode.sources.firstOrNull()
            val progress = source?.let { episodeProgressBySource[it] }
            val selected = source != null && source == selectedEpisodeSourceUrl
            Card(
                colors = if (selected) CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer) else CardDefaults.cardColors(),
                modifier = Modifier.fillMaxWidth().clickable { onEpisodeSelected(episode) }
            ) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(episode.subtitle)
                    when {
                        progress == null -> Unit
                        progress.completed -> Text("Visto", style = MaterialTheme.typography.bodySmall)
                        else -> {
                            val fraction = if (progress.durationMs > 0) progress.positionMs.toFloat() / progress.durationMs else 0f
                            LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth())
                            Text("Visto hasta ${formatTime(progress.positionMs)}", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}
