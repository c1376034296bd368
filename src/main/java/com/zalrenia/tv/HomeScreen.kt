package com.zalrenia.tv

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalrenia.tv.ui.ContinueWatchingItem

@Composable
fun HomeScreen(
    continueWatching: List<ContinueWatchingItem>,
    isPremium: Boolean,
    showTopBanner: Boolean,
    freeAdTargetIndex: Int,
    showBottomBanner: Boolean,
    showFreeUpgradeHint: Boolean,
    onTvClick: () -> Unit,
    onMovieClick: () -> Unit,
    onSeriesClick: () -> Unit,
    onContinueClick: (ContinueWatchingItem) -> Unit,
    onPremiumInfoClick: () -> Unit,
    onLogoutClick: () -> Unit
) {
    val entries = listOf(
        Triple(if (isPremium) "TV en vivo" else "TV en vivo (solo Premium)", isPremium, onTvClick),
        Triple("Peliculas", true, onMovieClick),
        Triple("Series", true, onSeriesClick),
        Triple("Info Premium", true, onPremiumInfoClick)
    )
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (showTopBanner) AdBanner()
        Text(if (isPremium) "Inicio · Premium" else "Inicio · Gratis", style = MaterialTheme.typography.headlineSmall)
        if (showFreeUpgradeHint) {
            Text("Hazte Premium: TV en vivo, sin anuncios y continuar viendo donde lo dejaste.")
        }
        if (continueWatching.isNotEmpty()) {
            Text("Continuar viendo", style = MaterialTheme.typography.titleMedium)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(continueWatching) { item ->
                    Card(modifier = Modifier.width(180.dp).clickable { onContinueClick(item) }) {
                        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(item.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(item.subtitle, style = MaterialTheme.typography.bodySmall, maxLines = 1)
                            val fraction = if (item.durationMs > 0) item.positionMs.toFloat() / item.durationMs else 0f
                            LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth())
                            Text("Visto ${formatTime(item.positionMs)}", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
        entries.forEachIndexed { index, (label, enabled, onClick) ->
            if (index == freeAdTargetIndex) AdBanner()
            Button(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth()) { Text(label) }
        }
        OutlinedButton(onClick = onLogoutClick, modifier = Modifier.fillMaxWidth()) { Text("Cerrar sesion") }
        if (showBottomBanner) AdBanner()
    }
}

/** Position as m:ss or h:mm:ss. */
fun formatTime(ms: Long): String {
    val total = ms / 1000
    val (h, m, s) = Triple(total / 3600, total / 60 % 60, total % 60)
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
