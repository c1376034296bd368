/*
 * Defines two access levels, FREE and PREMIUM, with FREE first in ordinal order.
 */
package com.zalrenia.tv.ui

enum class AccessTier { FREE, PREMIUM }
