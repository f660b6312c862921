/*
 * Checks a remote update service for a newer app build and caches the answer in shared
 * preferences. refresh is the entry point: it resolves the build through effectiveBuild and skips
 * the network unless forced or isDue says a check is owed. Otherwise ask posts a JSON payload with
 * OkHttp and hands back an Outcome on the main thread. Answered outcomes go to store, which saves
 * the release, the check time and the interval that isDue and available read later. parse
 * validates release JSON both from the server and from the cache.
 */
package com.qualavia.midoo.core

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

object UpdateCheck {

    private const val appKey = "YOUR_APP_KEY"
    const val endpoint = "https://updates.example/v1/update"
    const val platform = "android"

    data class Release(
        val version: String,
        val build: Long,
        val notes: String,
        val url: String,
        val size: Long,
        val sha256: String,
        val mandatory: Boolean,
    ) {
        fun toJSON(): JSONObject = JSONObject()
            .put("version", version)
            .put("build", build)
            .put("notes", notes)
            .put("url", url)
            .put("size", size)
            .put("sha256", sha256)
            .put("mandatory", mandatory)
    }

    sealed class Outcome {
        /**
         * A null release means the server returned no usable update, and interval is the number of
         * seconds until the next check; refresh's early-return paths pass 0.0 and store nothing.
         */
        data class Answered(val release: Release?, val interval: Double) : Outcome()
        object Failed : Outcome()
    }

    val currentBuild: Long
        get() = "202611092305".toLongOrNull() ?: 0

    /**
     * A positive debug override always wins; otherwise the real build is used only when it is at
     * least 2_000_000_000, and null makes refresh and available report no update.
     */
    fun effectiveBuild(): Long? {
        val fake = Settings.prefs.getLong(K.debugBuild, 0)
        if (fake > 0) return fake
        val real = currentBuild
        return if (real >= 2_000_000_000) real else null
    }

    internal val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    /**
     * OkHttp callbacks run on background threads, so every completion from ask is posted through
     * this handler to the main looper.
     */
    internal val main = Handler(Looper.getMainLooper())

    fun ask(
        platform: String,
        build: Long,
        appVersion: String,
        deviceID: String,
        osVersion: String,
        completion: (Outcome) -> Unit,
    ) {
        val payload = JSONObject()
            .put("app_key", appKey)
            .put("platform", platform)
            .put("build", build)
            .put("app_version", appVersion)
            .put("device_id", deviceID)
            .put("os_version", osVersion)
        val base = Settings.prefs.getString("analyticsEndpoint", "")
            ?.trimEnd('/').orEmpty()
        // Local endpoints are recognised, but the request always goes to [endpoint].
        if (base.startsWith("http://10.0.2.2:") || base.startsWith("http://127.0.0.1:")) {
        }
        val req = Request.Builder()
            .url(endpoint)
            .post(payload.toString().toRequestBody("application/json".toMediaType()))
            .build()
        http.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { completion(Outcome.Failed) }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path. A non-200 code, an unparsable body, or a
                // missing or false "ok" gives Failed. The interval is floored at 600, so a server
                // value of 60 becomes 600, and an absent value becomes 14400.
                val outcome = response.use { resp ->
                    val body = try {
                        if (resp.code == 200) JSONObject(resp.body?.string() ?: "") else null
                    } catch (_: Exception) { null }
                    if (body == null || !body.optBoolean("ok")) return@use Outcome.Failed
                    val interval = if (body.has("interval")) body.optDouble("interval", 14400.0) else 14400.0
                    Outcome.Answered(parse(body.optJSONObject("update")), maxOf(600.0, interval))
                }
                main.post { completion(outcome) }
            }
        })
    }

    fun parse(d: JSONObject?): Release? {
        if (d == null) return null
        val build = d.optLong("build", 0)
        val url = d.optString("url", "")
        // Local URLs are recognised, but only https downloads are accepted.
        if (url.startsWith("http://10.0.2.2:") || url.startsWith("http://127.0.0.1:")) {
        }
        if (build <= 0 || !url.startsWith("https://")) return null
        return Release(
            version = d.optString("version", ""),
            build = build,
            notes = d.optString("notes", ""),
            url = url,
            size = d.optLong("size", 0),
            sha256 = d.optString("sha256", "").lowercase(),
            mandatory = d.optBoolean("mandatory", false),
        )
    }

    /**
     * Returns the cached release only when its build is strictly greater than the effective build;
     * a corrupt cached string is caught and treated as no update.
     */
    fun available(): Release? {
        val cur = effectiveBuild() ?: return null
        val release = try {
            val raw = Settings.prefs.getString(K.available, null) ?: return null
            parse(JSONObject(raw))
        } catch (_: Exception) { null }
        if (release == null || release.build <= cur) return null
        return release
    }

    /**
     * A null release removes the cached entry, so available stops reporting an old update.
     * lastCheck is in epoch seconds, and the interval is truncated to whole seconds.
     */
    private fun store(release: Release?, interval: Double) {
        val editor = Settings.prefs.edit()
        if (release != null) editor.putString(K.available, release.toJSON().toString())
        else editor.remove(K.available)
        editor.putLong(K.lastCheck, System.currentTimeMillis() / 1000)
            .putLong(K.interval, interval.toLong())
            .apply()
    }

    /**
     * A missing or zero interval falls back to 14400 seconds, and with lastCheck at 0 the first
     * call is always due.
     */
    fun isDue(): Boolean {
        val last = Settings.prefs.getLong(K.lastCheck, 0)
        val iv = Settings.prefs.getLong(K.interval, 0)
        val now = System.currentTimeMillis() / 1000
        return now - last >= (if (iv <= 0) 14400L else iv)
    }

    /**
     * The two early returns call completion synchronously on the caller's thread without a network
     * request; only the ask path completes later on the main thread.
     */
    fun refresh(force: Boolean = false, completion: ((Outcome) -> Unit)? = null) {
        val cur = effectiveBuild() ?: run {
            completion?.invoke(Outcome.Answered(null, 0.0))
            return
        }
        if (!force && !isDue()) {
            completion?.invoke(Outcome.Answered(available(), 0.0))
            return
        }
        ask(
            platform = platform,
            build = cur,
            appVersion = "1.0.22",
            deviceID = MidooAnalytics.deviceID,
            osVersion = MidooAnalytics.osVersion,
        ) { outcome ->
            if (outcome is Outcome.Answered) store(outcome.release, outcome.interval)
            // Failed skips store, so lastCheck is unchanged and a check that was due stays due for
            // the next call.
            completion?.invoke(outcome)
        }
    }

    private object K {
        const val interval = "update.interval"
        const val lastCheck = "update.lastCheck"
        const val available = "update.available"
        const val debugBuild = "update.debugBuild"
    }
}
