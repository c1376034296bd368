package com.zalrenia.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.zalrenia.tv.ads.MobileAdsInitializer

/** The free tier's ad banner, used on HOME and in the ad dialogs. */
@Composable
fun AdBanner(modifier: Modifier = Modifier) {
    AndroidView(
        factory = { context ->
            AdView(context).apply {
                setAdSize(AdSize.BANNER)
                adUnitId = MobileAdsInitializer.BANNER_AD_UNIT_ID
                loadAd(AdRequest.Builder().build())
            }
        },
        modifier = modifier.fillMaxWidth().testTag("ad_banner")
    )
}

/** Shown before a free user plays and after an episode ends; only "Continuar" closes it. */
@Composable
fun ActionAdDialog(title: String, onContinue: () -> Unit) {
    AlertDialog(
        onDismissRequest = {},
        title = { Text(title) },
        text = { AdBanner() },
        confirmButton = { Button(onClick = onContinue) { Text("Continuar") } }
    )
}

/** Shown once per free login when HOME first appears. */
@Composable
fun StartupOpenAdDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Publicidad") },
        text = { AdBanner() },
        confirmButton = { Button(onClick = onDismiss) { Text("Cerrar") } }
    )
}
