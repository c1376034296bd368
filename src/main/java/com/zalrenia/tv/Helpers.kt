package com.zalrenia.tv

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Holds the play action that waits behind the free tier's pre-play ad. */
class PendingActionHolder {
    var action: (() -> Unit)? = null
}

@Composable
fun rememberPendingActionHolder(): PendingActionHolder = remember { PendingActionHolder() }

fun openPremiumWhatsapp(context: Context) {
    openWhatsapp(context, "Hola, quiero informacion para activar el acceso Premium de ${context.getString(R.string.app_name)}.")
}

fun reportByWhatsApp(context: Context, title: String, details: String) {
    openWhatsapp(context, "$title\n$details")
}

/** Opens WhatsApp (or the browser) with the text ready to send; the user picks the chat. */
private fun openWhatsapp(context: Context, text: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/?text=" + Uri.encode(text)))
    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
