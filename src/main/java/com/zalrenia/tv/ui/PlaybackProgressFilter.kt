package com.zalrenia.tv.ui

/**
 * Same rule as the inline filter: same source, or a series episode mapped to currentSeriesId;
 * entries missing from seriesIdByEpisodeSource match by source only.
 */
private class PlaybackProgressFilter(
    private val source: String,
    private val currentSeriesId: String?,
    private val viewModel: AppViewModel
) : (ContinueWatchingItem) -> Boolean {
    // Coincide con el mismo source o con cualquier episodio de la serie actual.
    override fun invoke(item: ContinueWatchingItem): Boolean =
        item.source == source ||
            (item.fromSeries &&
                currentSeriesId != null &&
                viewModel.seriesIdByEpisodeSource[item.source] == currentSeriesId)
}
