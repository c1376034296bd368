package com.zalrenia.tv.ads

import android.content.Context
import com.google.android.gms.ads.MobileAds

/** Sets up the ads SDK once per process, however often an activity is created. */
object MobileAdsInitializer {
    /** Banner unit of the free tier: the SDK's published test unit until a production one is issued. */
    const val BANNER_AD_UNIT_ID = "ca-app-pub-3940256099942544/6300978111"

    private var initialized = false

    fun initialize(context: Context) {
        if (initialized) return
        initialized = true
        MobileAds.initialize(context.applicationContext)
    }
}
