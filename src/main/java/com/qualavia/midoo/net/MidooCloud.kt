/*
 * Handles account sign-up, login, logout and deletion, and end-to-end encrypted clipboard push and
 * pull, against a JSON HTTP API. Key derivation, sealing and opening run on a single background
 * thread. The derived key, login token, email and a "seen" sequence watermark live in shared
 * preferences. Every request goes through post, which adds device fields, sends the request with
 * OkHttp and hands the parsed JSON back on the main thread. Pull reads the watermark but never
 * moves it; only markSeen raises it, and a server "signed_out" reply clears the stored account but
 * keeps the email.
 */
package com.qualavia.midoo.net

import android.os.Handler
import android.os.Looper
import com.qualavia.midoo.core.L
import com.qualavia.midoo.core.MidooAnalytics
import com.qualavia.midoo.core.Settings
import java.io.IOException
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Midoo 云端客户端（Android）：账号与端到端加密的剪贴板同步。
 *
 * 云密钥由「邮箱 + 密码」派生。本设备不保存密码，只保存派生出的账号密钥与登录 token。
 *
 * 云端不可达 = 一次失败的 POST，不阻塞键盘。
 */
object MidooCloud {
    const val endpointKey = "analyticsEndpoint"
    const val defaultEndpoint = "https://api.example"
    /**
     * Read by syncEnabled, which counts a never-written value as on.
     */
    const val enabledKey = "clipSync"
    /** 上报给云端的平台标签。 */
    const val platform = "android"

    /** 使用计数回调（默认丢弃）。 */
    @Volatile
    var count: (String) -> Unit = {}

    private val prefs get() = Settings.prefs
    private const val tokenKey = "cloud.token"
    private const val keyKey = "cloud.key"
    private const val emailKey = "cloud.email"
    /**
     * Holds the highest clip seq already consumed; sign-in resets it to 0 and clearAccount removes
     * it.
     */
    private const val seenKey = "cloud.clipSeen"

    val email: String? get() = prefs.getString(emailKey, null)
    /**
     * The key counts only if it decodes to exactly KEY_LENGTH bytes, so a corrupt stored key makes
     * this false even while a token exists.
     */
    val isSignedIn: Boolean get() = token != null && key != null

    var syncEnabled: Boolean
        get() = prefs.getBoolean(enabledKey, true)
        set(v) { prefs.edit().putBoolean(enabledKey, v).apply() }
    val active: Boolean get() = isSignedIn && syncEnabled

    /**
     * Server error codes map here through failure(); WRONG_PASSWORD is produced only by
     * deleteAccount, and TOO_MANY also comes from an HTTP 429 whose body is not JSON.
     */
    enum class Failure {
        BAD_EMAIL,
        WEAK_PASSWORD,
        EMAIL_TAKEN,
        WRONG,
        WRONG_PASSWORD,
        TOO_MANY,
        NETWORK,
        SERVER;

        val message: String
            get() = when (this) {
                BAD_EMAIL -> L("邮箱格式不对")
                WEAK_PASSWORD -> L("密码至少 6 位")
                EMAIL_TAKEN -> L("这个邮箱已经注册过了，请直接登录")
                WRONG -> L("邮箱或密码不对")
                WRONG_PASSWORD -> L("密码不对")
                TOO_MANY -> L("试的次数太多，请稍后再试")
                NETWORK -> L("连不上服务器，请检查网络")
                SERVER -> L("服务器出错了，请稍后再试")
            }
    }

    data class Clip(
        val text: String,
        val seq: Long,
        val deviceName: String,
        val platform: String,
        val at: Double,
    ) {
        /** 来源显示名：设备名为空时按平台回退（Mac/另一台设备）。 */
        val sourceName: String
            get() = deviceName.ifEmpty {
                // Example: deviceName "" with platform "mac" shows "Mac"; any other platform shows
                // the generic label.
                if (platform == "mac") "Mac" else L("另一台设备")
            }
    }

    // ── 账号（密钥 = f(邮箱,密码)，本设备只落派生密钥不落盘密码） ──

    fun register(email: String, password: String, completion: (Failure?) -> Unit) =
        // The server gets only the login secret, so the password's length is checked here.
        if (password.codePointCount(0, password.length) < 6) completion(Failure.WEAK_PASSWORD)
        else signIn("/v1/account/register", email, password) { f ->
            if (f == null) count("account.register")
            completion(f)
        }

    fun login(email: String, password: String, completion: (Failure?) -> Unit) =
        signIn("/v1/account/login", email, password) { f ->
            if (f == null) count("account.login")
            completion(f)
        }

    private fun signIn(path: String, raw: String, password: String, completion: (Failure?) -> Unit) {
        val e = raw.trim().lowercase()
        worker.execute {
            val key = CloudCrypto.deriveKey(e, password) // 派生密钥在后台线程执行
            val body = JSONObject()
                .put("app_key", "YOUR_APP_KEY")
                .put("email", e)
                .put("password", CloudCrypto.loginSecret(key))
            post(path, body) { json, failure ->
                if (failure != null) { completion(failure); return@post }
                // post passes a non-null json whenever failure is null, so this does not throw.
                val j = json!!
                // A reply without ok, or with an empty token, is a failure; a missing error code
                // maps to SERVER.
                if (!j.optBoolean("ok") || j.optString("token").isEmpty()) {
                    completion(failure(j.optString("error")))
                    return@post
                }
                // The server's email wins over the locally normalized one when present; the
                // watermark restarts at 0 so the new account's clips are pulled from the start.
                prefs.edit()
                    .putString(emailKey, j.optString("email").ifEmpty { e })
                    .putString(tokenKey, j.getString("token"))
                    .putString(keyKey, Base64.getEncoder().encodeToString(key))
                    .putLong(seenKey, 0) // 换账号从头拉
                    .apply()
                completion(null)
            }
        }
    }

    fun logout() {
        // Counted before clearAccount, because clearing makes isSignedIn false.
        if (isSignedIn) count("account.logout")
        val t = token
        // The token is captured first since clearAccount removes it; the server reply is ignored
        // and local state is cleared without waiting for it.
        if (t != null) post("/v1/account/logout", JSONObject().put("token", t)) { _, _ -> }
        clearAccount(keepEmail = false)
    }

    fun deleteAccount(password: String, completion: (Failure?) -> Unit) {
        // With no token, completion runs at once on the caller's thread as a success.
        val t = token ?: run { completion(null); return }
        val e = email.orEmpty()
        worker.execute {
            // The password is checked as the login secret it derives, as at sign-in.
            val secret = CloudCrypto.loginSecret(CloudCrypto.deriveKey(e, password))
            post("/v1/account/delete", JSONObject().put("token", t).put("password", secret)) { json, failure ->
                if (failure != null) { completion(failure); return@post }
                val j = json!!
                // "signed_out" counts as success: the server session is already gone, so only
                // local state needs clearing.
                if (j.optBoolean("ok") || j.optString("error") == "signed_out") {
                    clearAccount(keepEmail = false)
                    count("account.delete")
                    completion(null)
                } else {
                    // Here the email is not typed by the user, so WRONG becomes WRONG_PASSWORD;
                    // every other code, including "too_many", becomes SERVER.
                    completion(if (failure(j.optString("error")) == Failure.WRONG) Failure.WRONG_PASSWORD else Failure.SERVER)
                }
            }
        }
    }

    // ── 推 / 拉 ──

    /** 明显像"密码/验证码"的内容不上云——防误把敏感一次性凭据同步到剪贴板。 */
    fun looksLikeSecret(text: String): Boolean {
        val t = text.trim()
        // Examples: "123456" is true via the digit rule, "Abc12345" is true via the
        // letter-and-digit rule, "hello world" is false for its whitespace, and "abcdefgh" is
        // false for having no digit.
        if (t.isEmpty() || t.any { it.isWhitespace() }) return false
        val len = t.codePointCount(0, t.length)
        if (len in 4..8 && t.all { it in '0'..'9' }) return true
        if (len < 8 || len > 64 || t.any { it.code > 127 }) return false
        val low = t.lowercase()
        if (low.contains("://") || low.startsWith("www.")) return false
        if (t.contains('@') && t.contains('.') && !t.startsWith("@")) return false
        return t.any { it.isLetter() } && t.any { it.isDigit() }
    }

    /**
     * Token and key are read once, so a logout during the call does not swap them midway; the
     * completion always runs on the main thread, false on any rejection.
     */
    fun push(text: String, completion: ((Boolean) -> Unit)? = null) {
        val t = token
        val k = key
        if (!active || t == null || k == null || text.isEmpty() ||
            text.codePointCount(0, text.length) > 20000 || looksLikeSecret(text)
        ) {
            completion?.let { main.post { it(false) } }; return
        }
        worker.execute {
            val body = CloudCrypto.seal(text, k)
            if (body == null) { completion?.let { main.post { it(false) } }; return@execute }
            post("/v1/clip/push", JSONObject().put("token", t).put("body", body)) { json, _ ->
                if (json?.optString("error") == "signed_out") signedOutRemotely()
                // True only when the reply parses and carries ok true; network and server failures
                // give false.
                completion?.invoke(json != null && json.optBoolean("ok"))
            }
        }
    }

    /** 拉取下一条云端剪贴板（wait>0 = 长轮询，最长 25s）。completion 在主线程回调，null = 无新。 */
    fun pull(wait: Int = 0, after: Long = 0, completion: (Clip?) -> Unit): Call? {
        val t = token
        val k = key
        if (!active || t == null || k == null) {
            main.post { completion(null) }
            return null
        }
        // The caller can skip ahead but never rewind: stored 10 with after 7 sends since 10.
        val since = maxOf(prefs.getLong(seenKey, 0), after)
        val w = wait.coerceIn(0, 25)
        val body = JSONObject().put("token", t).put("since", since).put("wait", w)
        // Example: wait 60 clamps to 25, giving 40s here, so post builds a client with a 40s read
        // and 45s call timeout; wait 0 gives 15 and reuses the default client. The returned Call
        // lets the caller cancel a long poll, after which the completion never runs.
        return post("/v1/clip/pull", body, callTimeoutSec = w + 15L) { json, _ ->
            if (json == null) { completion(null); return@post }
            if (json.optString("error") == "signed_out") { signedOutRemotely(); completion(null); return@post }
            val e = json.optJSONObject("clip")
            val env = e?.optString("body") ?: ""
            val seq = e?.optLong("seq", -1) ?: -1
            // A missing seq reads as -1 and is treated as no new clip.
            if (e == null || env.isEmpty() || seq < 0) { completion(null); return@post }
            // post delivers on the main thread, so decryption moves back to the worker; a failed
            // open yields a null clip.
            worker.execute {
                val text = CloudCrypto.open(env, k)
                val clip = text?.let {
                    Clip(it, seq, e.optString("device_name"), e.optString("platform"), e.optDouble("at", 0.0))
                }
                main.post { completion(clip) }
            }
        }
    }

    /** 推进"已看到"水位，之后不再拉取旧条目。 */
    fun markSeen(clip: Clip) {
        // Only raises the watermark, so marking an older clip after a newer one has no effect.
        if (clip.seq > prefs.getLong(seenKey, 0)) prefs.edit().putLong(seenKey, clip.seq).apply()
    }

    // ── 内部 ──

    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "midoo.cloud").apply { isDaemon = true }
    }
    private val main = Handler(Looper.getMainLooper())

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

    private val jsonType = "application/json".toMediaType()

    /**
     * An empty, null or unknown code maps to SERVER.
     */
    private fun failure(code: String?) = when (code) {
        "bad_email" -> Failure.BAD_EMAIL
        "weak_password" -> Failure.WEAK_PASSWORD
        "email_taken" -> Failure.EMAIL_TAKEN
        "wrong" -> Failure.WRONG
        "too_many" -> Failure.TOO_MANY
        else -> Failure.SERVER
    }

    private val token: String? get() = prefs.getString(tokenKey, null)

    /**
     * Decoded on every read; bad Base64 or a wrong length yields null rather than throwing.
     */
    private val key: ByteArray?
        get() {
            val b64 = prefs.getString(keyKey, null) ?: return null
            return try {
                val k = Base64.getDecoder().decode(b64)
                if (k.size == CloudCrypto.KEY_LENGTH) k else null
            } catch (_: Exception) {
                null
            }
        }

    private fun signedOutRemotely() {
        count("account.signed_out")
        // Keeps the email but drops token, key and watermark, so the user must sign in again.
        clearAccount(keepEmail = true)
    }

    private fun clearAccount(keepEmail: Boolean) {
        prefs.edit().apply {
            if (!keepEmail) remove(emailKey)
            remove(tokenKey); remove(keyKey); remove(seenKey)
        }.apply()
    }

    /** 与分析共用端点设置，未配置时用默认端点。 */
    private val baseURL: String
        get() {
            val s = prefs.getString(endpointKey, "")?.trim().orEmpty()
            return (if (s.startsWith("http")) s else defaultEndpoint).trimEnd('/')
        }

    /** POST JSON 到 baseURL+path；completion 在主线程回（json 非 null ⇒ failure 为 null）。 */
    private fun post(
        path: String,
        body: JSONObject,
        callTimeoutSec: Long = 15,
        completion: (json: JSONObject?, failure: Failure?) -> Unit,
    ): Call? {
        val url = (baseURL + path).toHttpUrlOrNull()
        // An unparsable URL is reported as NETWORK, asynchronously like a real failure.
        if (url == null) { main.post { completion(null, Failure.NETWORK) }; return null }
        // This writes into the caller's JSONObject, so every request body carries the device
        // fields.
        body.put("device_id", MidooAnalytics.deviceID)
            .put("device_name", MidooAnalytics.deviceName)
            .put("platform", platform)
        val request = Request.Builder().url(url)
            .post(body.toString().toRequestBody(jsonType))
            .build()
        // Only non-default timeouts build a derived client; newBuilder shares the base client's
        // connection pool and dispatcher.
        val client = if (callTimeoutSec == 15L) http
            else http.newBuilder().readTimeout(callTimeoutSec, TimeUnit.SECONDS)
                .callTimeout(callTimeoutSec + 5, TimeUnit.SECONDS).build()
        val call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A cancelled call reports nothing, so its completion is never run.
                if (!call.isCanceled()) main.post { completion(null, Failure.NETWORK) }
            }
            override fun onResponse(call: Call, response: Response) {
                // A JSON body takes precedence over the status code, so a 429 with a JSON error
                // still arrives as json; TOO_MANY is used only when the body is not JSON.
                val f = if (response.code == 429) Failure.TOO_MANY else null
                val json = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull()
                main.post { if (json != null) completion(json, null) else completion(null, f ?: Failure.SERVER) }
                // The body is read on the OkHttp thread before closing; only the parsed result
                // crosses to the main thread.
                response.close()
            }
        })
        return call
    }
}
