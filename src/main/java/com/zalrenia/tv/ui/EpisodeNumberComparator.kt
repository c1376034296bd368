/*
 * Orders strings by their integer value, so "2" comes before "10" and non-numeric strings sort
 * last.
 */
package com.zalrenia.tv.ui

private class EpisodeNumberComparator : Comparator<String> {
    /**
     * Each non-numeric string maps to Int.MAX_VALUE, so such strings tie with each other and with
     * "2147483647".
     */
    override fun compare(first: String, second: String): Int =
        compareValues(first.toIntOrNull() ?: Int.MAX_VALUE, second.toIntOrNull() ?: Int.MAX_VALUE)
}
