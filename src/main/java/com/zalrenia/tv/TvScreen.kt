package com.zalrenia.tv

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrenia.tv.data.MediaItem

@Composable
fun TvScreen(
    currentTitle: String,
    playbackUrl: String?,
    message: String,
    categories: List<String>,
    selectedCategory: String,
    items: List<MediaItem>,
    search: String,
    onSearchChange: (String) -> Unit,
    onCategorySelected: (String) -> Unit,
    onItemSelected: (MediaItem) -> Unit,
    onReportClick: () -> Unit,
    onPlaybackError: () -> Unit,
    onBack: () -> Unit
) {
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TopBar("TV en vivo", onBack)
        VideoPlayer(url = playbackUrl, startPositionMs = 0L, autoStart = true, onPlaybackError = onPlaybackError)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(currentTitle, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            TextButton(onClick = onReportClick) { Text("Reportar") }
        }
        if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error)
        BrowseControls(search, onSearchChange, categories, selectedCategory, onCategorySelected)
        LazyColumn {
            items(filterItems(items, selectedCategory, search)) { item ->
                Text(
                    item.title,
                    color = if (item.title == currentTitle) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.fillMaxWidth().clickable { onItemSelected(item) }.padding(vertical = 12.dp)
                )
            }
        }
    }
}
