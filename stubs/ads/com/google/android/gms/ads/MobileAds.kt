// Stand-in for the Google Mobile Ads SDK, which the registry doesn't serve: only the members the app
// calls. No ad network is reached; a banner shows a plain placeholder that reads as an ad.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

object MobileAds {
    fun initialize(context: Context) {}
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = AdSize(320, 50)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context) : TextView(context) {
    /**
     * Never checked here; the SDK's loadAd requires it set first.
     */
    var adUnitId: String = ""
    private var adSize = AdSize.BANNER

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    fun loadAd(request: AdRequest) {
        text = "Anuncio"
        gravity = Gravity.CENTER
        setTextColor(Color.BLACK)
        setBackgroundColor(Color.rgb(255, 213, 79))
        minHeight = (adSize.height * resources.displayMetrics.density).toInt()
    }
}
