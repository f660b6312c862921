/*
 * Gathers device and network details for keyboard usage counting and passes them, with a settings
 * snapshot, to the native engine, which keeps the counters. start() runs once and waits for the
 * engine to load. It then builds a CA bundle, pushes settings, starts native analytics with a
 * counter file and an endpoint, and watches the network. pushSettings() runs again on each
 * settings change and each change of network class, so the engine gets a fresh snapshot.
 * noteAppOpen() counts app opens.
 */
package com.qualavia.midoo.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.system.Os
import android.util.Log
import com.qualavia.midoo.MidooApp
import com.qualavia.midoo.engine.EngineLoader
import com.qualavia.midoo.engine.NativeApp
import com.qualavia.midoo.net.MidooCloud
import java.io.File

/**
 * 键盘侧使用数据统计（事件计数 + 设备标识）。
 */
object MidooAnalytics {

    private val ctx: Context get() = MidooApp.instance

    // ---------- 设备指纹（懒算一次） ----------

    val deviceID: String by lazy {
        // Uses ANDROID_ID in lowercase. If it is missing, empty or equal to EMULATOR_ANDROID_ID,
        // it falls back to a UUID kept in prefs under analyticsDeviceID and creates and saves one
        // on first use. Because the value is lazy, it is worked out once per process.
        val hw = androidID()
        if (!hw.isNullOrEmpty() && hw != EMULATOR_ANDROID_ID) return@lazy hw.lowercase()
        val k = "analyticsDeviceID"
        val p = Settings.prefs
        p.getString(k, null)?.takeIf { it.isNotEmpty() }?.let { return@lazy it }
        val fresh = java.util.UUID.randomUUID().toString().lowercase()
        p.edit().putString(k, fresh).apply()
        fresh
    }

    /** 设备名：优先系统设置里的 device_name，否则用厂商 + 型号。 */
    val deviceName: String
        get() {
            // A failed lookup becomes null, so the manufacturer and model fallback is used
            // instead.
            val global = try {
                android.provider.Settings.Global.getString(
                    ctx.contentResolver, "device_name")
            } catch (e: Exception) { null }
            if (!global.isNullOrBlank()) return global
            val m = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
            // Example: manufacturer "samsung" with model "SM-G991B" gives "Samsung SM-G991B". If
            // the model already starts with the manufacturer, ignoring case, the model is used
            // alone.
            return if (Build.MODEL.startsWith(m, ignoreCase = true)) Build.MODEL else "$m ${Build.MODEL}"
        }

    const val platform: String = "android"

    /**
     * Cut to at most 40 characters.
     */
    val model: String get() = "${Build.MANUFACTURER} ${Build.MODEL}".take(40)

    val osVersion: String get() = Build.VERSION.RELEASE ?: ""

    // ---------- 网络通道 ----------

    /** 当前网络通道粗分类（cellular/wifi/ethernet/other/unknown）。 */
    @Volatile
    internal var networkType: String = "unknown"

    /**
     * Transports are checked in this order, so a network that reports both cellular and wifi is
     * classed as cellular.
     */
    internal fun connectionType(caps: NetworkCapabilities?) = when {
        caps == null -> "unknown"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        else -> "other"
    }

    private fun watchNetwork() {
        // With no ConnectivityManager it returns and networkType stays as it was.
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        try {
            // Takes a first reading and pushes it before registering the callback, so the snapshot
            // is right before any change arrives.
            networkType = connectionType(cm.getNetworkCapabilities(cm.activeNetwork))
            pushSettings()
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    val t = connectionType(caps)
                    // Pushes only when the class actually changes, so repeated capability updates
                    // do not resend the snapshot.
                    if (networkType != t) { networkType = t; pushSettings() }
                }
                override fun onLost(network: Network) {
                    // Reads the network that is now active, not the one that was lost. If there is
                    // none, the result is "unknown".
                    val t = connectionType(cm.getNetworkCapabilities(cm.activeNetwork))
                    if (networkType != t) { networkType = t; pushSettings() }
                }
            })
        } catch (e: Exception) {
            // If any step throws, the class goes back to unknown and the callback may not be
            // registered.
            networkType = "unknown"
        }
    }

    private fun androidID(): String? = try {
        android.provider.Settings.Secure.getString(
            ctx.contentResolver, android.provider.Settings.Secure.ANDROID_ID
        )
    } catch (e: Exception) { null }

    private const val EMULATOR_ANDROID_ID = "9774d56d682e549c"

    private fun isEmulator(): Boolean =
        Build.FINGERPRINT.contains("generic") ||
        Build.HARDWARE.contains("ranchu") ||
        Build.HARDWARE.contains("goldfish") ||
        Build.PRODUCT.contains("sdk")

    // ---------- 上报 ----------

    @Volatile
    private var started = false
    /**
     * Time in milliseconds of the last counted app open, used by noteAppOpen's debounce.
     */
    private var lastAppOpen = 0L

    /** 把上报开关和设置快照推给引擎。 */
    internal fun pushSettings() {
        NativeApp.analyticsSetEnabled(Settings.analyticsEnabled)
        // 词库自动更新开关
        NativeApp.analyticsSetLexiconAuto(Settings.cloudLexiconAuto)
        // 设置快照：每行 key\tvalue
        NativeApp.analyticsSetProps(props().entries.joinToString("\n") { "${it.key}\t${it.value}" })
    }

    private fun props(): Map<String, String> {
        val s = Settings
        fun b(v: Boolean) = if (v) "1" else "0"
        // Booleans are sent as "1" or "0". The layout is reported as "shuangpin" when a shuangpin
        // scheme is set on the PINYIN26 layout; otherwise its raw value is used.
        return mapOf(
            "build_type" to "release",
            "net" to networkType,
            "logged_in" to b(MidooCloud.isSignedIn),
            "ui_lang" to L10n.resolved,
            "lexicon" to CloudLexiconSync.installedVersion.toString(),
            "layout" to if (s.shuangpin != null && s.layout == Layout.PINYIN26) "shuangpin" else s.layout.raw,
            "shuangpin" to (s.shuangpin?.raw ?: "off"),
            "learning" to b(s.learningMode),
            "gloss_below" to b(s.glossBelow),
            "speak_commit" to b(s.speakOnCommit),
            "traditional" to b(s.traditional),
            "fuzzy" to b(s.fuzzy != 0),
            "skin" to s.skin.raw,
            "kb_height" to s.keyboardHeightLevel.toString(),
            "cand_font" to s.candidateFontLevel.toString(),
            "sound" to b(s.sound),
            "haptic" to b(s.haptic),
            "assoc" to b(s.associations),
            "emoji_cand" to b(s.emojiCandidates),
            "english_mix" to b(s.englishMix),
            "slide_cursor" to b(s.slideCursor),
            "ai" to b(s.aiEnabled),
            "clip_history" to b(s.clipboardHistory),
            "reply_autofill" to b(s.replyAutoFill),
            "kb_used" to b(s.keyboardLastSeen > 0L)
        )
    }

    /** 启动上报通道（幂等）。 */
    fun start() {
        // started is set before the engine callback runs. A second call returns even while loading
        // is still pending, and if the emulator check stops setup, it is never retried.
        if (started) return
        started = true
        MidooCloud.count = { Analytics.count(it) }
        EngineLoader.whenLoaded {
            // The CA bundle and its environment variable are prepared before analyticsStart.
            installCACerts()
            // endpoint 读本地配置；为空且在模拟器上时不启动上报
            val endpoint = (Settings.prefs.getString("analyticsEndpoint", "") ?: "").trim()
            // When the endpoint is empty on an emulator, nothing is pushed or started and the
            // network is not watched.
            if (endpoint.isEmpty() && isEmulator()) return@whenLoaded
            pushSettings()                     // 上报开关 + 设置快照
            // Because of the started guard, this listener is added at most once.
            Settings.addListener { pushSettings() } // 设置变了 → 刷新快照
            // The parent directory is created so the native side can write the counter file there.
            val file = File(ctx.filesDir, "Analytics/counters_keyboard.json").apply {
                parentFile?.mkdirs()
            }
            NativeApp.analyticsStart(
                "android",
                "keyboard",
                "1.0.22",
                "202611092305",
                osVersion,
                model,
                file.absolutePath,
                deviceID,
                endpoint
            )
            watchNetwork()
        }
    }

    /** App 被唤起（5 秒防抖）。 */
    fun noteAppOpen() {
        val now = System.currentTimeMillis()
        // Example: with opens at 1000 ms and 4000 ms, the second is ignored. An open at 6500 ms
        // counts, because 6500 − 1000 = 5500 ≥ 5000.
        if (now - lastAppOpen < 5000) return
        lastAppOpen = now
        Analytics.count("app.open")
    }

    /**
     * 把系统 CA 目录（/apex/com.android.conscrypt/cacerts 或 /system/etc/security/cacerts）
     * 里的证书拼成单个 PEM，路径经 URLSessionCertificateAuthorityInfoFile 导出。
     */
    private fun installCACerts() {
        try {
            // Takes the first directory that exists and holds at least one entry.
            val dir = sequenceOf(File("/apex/com.android.conscrypt/cacerts"),
                File("/system/etc/security/cacerts"))
                .firstOrNull { it.isDirectory && !it.list().isNullOrEmpty() }
            if (dir != null) {
                val pem = Regex("-----BEGIN CERTIFICATE-----[\\s\\S]+?-----END CERTIFICATE-----")
                val sb = StringBuilder()
                // Files are sorted by name so the output order stays the same. Only the first PEM
                // block in each file is taken, and files that fail to read are skipped.
                dir.listFiles()?.sortedBy { it.name }?.forEach {
                    runCatching { pem.find(it.readText())?.value }.getOrNull()
                        ?.let { c -> sb.append(c).append('\n') }
                }
                // If no certificate was found, nothing is written and the environment variable is
                // left unset.
                if (sb.isNotEmpty()) {
                    // 原子写：先 .tmp 再 rename
                    val cacert = File(ctx.filesDir, "cacert.pem")
                    val tmp = File(ctx.filesDir, "cacert.pem.tmp")
                    tmp.writeText(sb.toString())
                    tmp.renameTo(cacert)
                    Os.setenv("URLSessionCertificateAuthorityInfoFile", cacert.absolutePath, true)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "CA 证书准备失败", e)
        }
    }

    private const val TAG = "Midoo"
}
