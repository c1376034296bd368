package com.zalrenia.tv.ui

/**
 * Matches a progress entry to the current item: same source, or any series episode whose mapped
 * series id equals currentSeriesId; a null currentSeriesId matches by source only.
 */
private class InlineSeriesProgressFilter(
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
