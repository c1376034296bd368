package com.zalrenia.tv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * HTTP access to the app's server: the premium-code check and the three feeds. Every call runs off
 * the main thread and throws on a network or HTTP error.
 */
class Repository(private val baseUrl: String = serverUrl) {

    suspend fun login(code: String, deviceId: String): LoginResponse = withContext(Dispatchers.IO) {
        val form = "code=${URLEncoder.encode(code, "UTF-8")}&device_id=${URLEncoder.encode(deviceId, "UTF-8")}"
        val json = JSONObject(fetch("login", form))
        LoginResponse(
            status = json.optString("status"),
            msg = json.optString("msg").ifBlank { null },
            expiresAtEpochMs = json.optLong("expires_at_epoch_ms").takeIf { it > 0 },
            expiresAtEpoch = json.optLong("expires_at_epoch").takeIf { it > 0 },
            expiresAt = json.optString("expires_at").ifBlank { null },
            expires = json.optString("expires").ifBlank { null },
            expiry = json.optString("expiry").ifBlank { null }
        )
    }

    suspend fun loadAllFeeds(): FeedBundle = withContext(Dispatchers.IO) {
        FeedBundle(
            tvRaw = fetch("tv.json"),
            moviesRaw = fetch("movies.json"),
            seriesRaw = fetch("series.json")
        )
    }

    private fun fetch(path: String, form: String? = null): String {
        val conn = URL("${baseUrl.trimEnd('/')}/$path").openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 20_000
            if (form != null) {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                conn.outputStream.use { it.write(form.toByteArray()) }
            }
            if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode} en $path")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        /** The server's address: this machine unless a build or test points it elsewhere. */
        @Volatile
        var serverUrl: String = "http://localhost:8080"
    }
}
