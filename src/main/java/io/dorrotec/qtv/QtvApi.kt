/*
 * Fetches clinic data over HTTP. A host is first resolved to a clinic slug, and that slug then
 * keys the queue settings, registration and photo requests. Each public method calls the private
 * get, which runs a blocking OkHttp request on the IO dispatcher and returns the body text or
 * throws IOException. The method then parses that text with org.json.
 */
package io.dorrotec.qtv

import java.io.IOException
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Thin client for the Qtv REST endpoints. Parses responses with org.json.
 */
class QtvApi(
    private val env: Env,
    private val http: OkHttpClient = defaultClient,
) {

    /** Resolve the clinic slug for a host. */
    suspend fun slugForHost(host: String): String {
        val resp = get("/clinics/get-by-host", mapOf("host" to host))
        // getString throws JSONException when slug is missing, so callers get a failure rather
        // than an empty slug.
        return JSONObject(resp).getString("slug")
    }

    suspend fun queueSettings(slug: String): QueueSettings {
        val resp = get("/clinics/$slug/registrations/queue_settings")
        return QueueSettings.parse(JSONObject(resp))
    }

    /** Top 5 QTV-eligible registrations from yesterday onward, most recently modified first. */
    suspend fun queue(slug: String): List<Registration> {
        val params = mapOf(
            "qtv" to "true",
            "ordering" to "-modified",
            "page_size" to "5",
            "date__gte" to yesterday(),
        )
        val resp = get("/clinics/$slug/registrations", params)
        // A missing or non-array results field yields an empty list instead of an error.
        val results = JSONObject(resp).optJSONArray("results") ?: JSONArray()
        return (0 until results.length()).map { Registration.parse(results.getJSONObject(it)) }
    }

    suspend fun photos(slug: String): List<String> {
        val resp = get(
            "/clinics/$slug/registrations/qtv_images",
            mapOf("page_size" to "-1"),
        )
        val results = JSONObject(resp).optJSONArray("results") ?: JSONArray()
        // mapNotNull drops entries whose image object or file string is absent or null, so the
        // list holds only the file strings actually found.
        return (0 until results.length()).mapNotNull { i ->
            results.getJSONObject(i).optJSONObject("image")?.optStringOrNull("file")
        }
    }

    private suspend fun get(path: String, params: Map<String, String> = emptyMap()) = withContext(Dispatchers.IO) {
        val url = (env.apiUrl + path).toHttpUrl().newBuilder().apply {
            params.forEach { (k, v) -> addQueryParameter(k, v) }
        }.build()
        http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} for ${url.encodedPath}")
            body
        }
    }

    private fun yesterday(): String {
        val c = Calendar.getInstance()
        // Calendar.add rolls the month and year back as needed, so on March 1 this gives the last
        // day of February.
        c.add(Calendar.DATE, -1)
        return String.format(
            "%04d-%02d-%02d",
            c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE),
        )
    }

    companion object {
        val defaultClient = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            // Periodic pings keep the connection alive between requests.
            .pingInterval(20, TimeUnit.SECONDS)
            .build()
    }
}

/** The string at [name], or null when the key is absent or JSON null. */
fun JSONObject.optStringOrNull(name: String): String? = if (isNull(name)) null else optString(name)
