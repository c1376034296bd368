package com.zalrenia.tv

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.zalrenia.tv.data.MediaItem

@Composable
fun CatalogScreen(
    title: String,
    categories: List<String>,
    selectedCategory: String,
    items: List<MediaItem>,
    search: String,
    freeMode: Boolean,
    onSearchChange: (String) -> Unit,
    onCategorySelected: (String) -> Unit,
    onItemSelected: (MediaItem) -> Unit,
    onBack: () -> Unit
) {
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TopBar(title, onBack)
        if (freeMode) {
            Text("Modo gratis: un anuncio antes de cada reproduccion.", style = MaterialTheme.typography.bodySmall)
        }
        BrowseControls(search, onSearchChange, categories, selectedCategory, onCategorySelected)
        LazyVerticalGrid(
            columns = GridCells.Adaptive(110.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(filterItems(items, selectedCategory, search)) { item ->
                Column(Modifier.clickable { onItemSelected(item) }) {
                    Poster(item.poster, Modifier.fillMaxWidth().aspectRatio(2f / 3f))
                    Text(item.title, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/** The items of the selected category whose title contains the search text, case ignored. */
fun filterItems(items: List<MediaItem>, selectedCategory: String, search: String): List<MediaItem> =
    items.filter {
        (selectedCategory.isBlank() || it.subtitle == selectedCategory) &&
            it.title.contains(search.trim(), ignoreCase = true)
    }

@Composable
fun TopBar(title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onBack) { Text("Volver") }
        Text(title, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun BrowseControls(
    search: String,
    onSearchChange: (String) -> Unit,
    categories: List<String>,
    selectedCategory: String,
    onCategorySelected: (String) -> Unit
) {
    OutlinedTextField(
        value = search,
        onValueChange = onSearchChange,
        label = { Text("Buscar") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("search")
    )
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(categories) { category ->
            FilterChip(
                selected = category == selectedCategory,
                onClick = { onCategorySelected(category) },
                label = { Text(category) }
            )
        }
    }
}

/** Poster or fanart from its URL; the channel logo stands in while it loads or when there is none. */
@Composable
fun Poster(url: String?, modifier: Modifier = Modifier) {
    val placeholder = painterResource(R.drawable.channel_logo)
    AsyncImage(
        model = url,
        contentDescription = null,
        placeholder = placeholder,
        error = placeholder,
        fallback = placeholder,
        contentScale = ContentScale.Crop,
        modifier = modifier
    )
}
