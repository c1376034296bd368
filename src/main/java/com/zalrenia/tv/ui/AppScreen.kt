/*
 * Enumerates seven screen identifiers in declaration order, LOGIN first and PLAYER last.
 */
package com.zalrenia.tv.ui

enum class AppScreen { LOGIN, HOME, TV, MOVIES, SERIES, SERIES_DETAIL, PLAYER }
