/*
 * Synthesizes speech for a text and language by posting JSON to a relay and caching the returned
 * audio bytes under cacheDir/audio. synthesize merges concurrent requests for the same language
 * and text through inflight. fetch runs on OkHttp's threads, the bytes are written on Speaker's
 * audio executor, and every waiting callback is notified on the main thread. Cache names hash the
 * voice together with the text, so cachedFile can find earlier results without a network call.
 */
package com.qualavia.midoo.keyboard

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.qualavia.midoo.MidooApp
import com.qualavia.midoo.core.Lang
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * AI 朗读：经中转服务器合成语音（`/v1/tts`），回 mp3 字节流，落盘缓存进 cacheDir/audio。
 *
 * [file] 的缓存名带了 [Lang.voice]，换音色不会命中旧音频。
 */
class MiniMaxTTS private constructor() {

    companion object {
        val shared = MiniMaxTTS()
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * Built from AIHttp.client with only the read timeout changed, to 45 seconds.
     */
    private val http: OkHttpClient by lazy {
        AIHttp.client.newBuilder()
            .readTimeout(45, TimeUnit.SECONDS).build()
    }

    /** key：lang + 正文。同一条内容请求未完成时再点朗读，只发一次请求，回调一并通知。**只在主线程访问**。 */
    private val inflight = HashMap<String, MutableList<(File?) -> Unit>>()

    private val dir: File by lazy {
        File(MidooApp.instance.cacheDir, "audio").also { it.mkdirs() }
    }

    /** FNV-1a 64 位。缓存键带上音色——换音色后不会命中旧音色的音频。 */
    private fun file(text: String, lang: String): File {
        val key = "mm:${Lang.voice(lang)}:$text"
        // The hash runs over the key's UTF-8 bytes, and each byte is masked to 0..255 so negative
        // Kotlin bytes don't sign-extend into the xor.
        val h = key.toByteArray().fold(-0x340d631b7bdddcdbL) { a, b ->
            (a xor (b.toLong() and 0xff)) * 0x100000001b3L
        }
        // toULong prints negative hashes as unsigned hex with no minus sign; names are not
        // zero-padded.
        return File(dir, "${h.toULong().toString(16)}.mp3")
    }

    /** 已缓存则返回本地文件，否则 null。 */
    fun cachedFile(text: String, lang: String): File? =
        file(text, lang).takeIf { it.exists() && it.length() > 0 }

    /**
     * 合成 → 缓存 → 回调文件（失败 null）。**主线程上调。**
     */
    fun synthesize(text: String, lang: String, completion: (File?) -> Unit) {
        val target = file(text, lang)
        val key = "$lang\u0001$text"
        // When a request for this key is already running, this call only adds a waiter, so no
        // second HTTP call is made.
        inflight[key]?.let { it.add(completion); return }
        inflight[key] = mutableListOf(completion)
        fetch(text, lang) { bytes ->
            // 写盘走音频专用线程，回调切回主线程。
            Speaker.shared.audioExecutor.execute {
                // A missing or empty body counts as failure, so waiters get null and no file is
                // written.
                val ok = bytes != null && bytes.isNotEmpty() &&
                        try {
                            val tmp = File("${target.path}.tmp")
                            tmp.writeBytes(bytes)
                            tmp.renameTo(target)   // 先写临时文件再改名，不会留下不完整的音频
                        } catch (e: Exception) {
                            false
                        }
                main.post {
                    // Removing the key before notifying lets a later call start a fresh request;
                    // callbacks added on the main thread meanwhile are in this list.
                    val waiters = inflight.remove(key).orEmpty()
                    waiters.forEach { it(if (ok) target else null) }
                }
            }
        }
    }

    private fun fetch(text: String, lang: String, done: (ByteArray?) -> Unit) {
        val body = JSONObject()
            .put("text", text)
            .put("lang", lang)
            .put("voice", Lang.voice(lang))
            .put("speed", 1)
        val req = Request.Builder()
            .url("https://api.voice-relay.example/v1/tts")
            .header("Authorization", "Bearer YOUR_API_KEY")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        http.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w("Midoo", "TTS 请求失败，字数=${text.length}", e)
                done(null)
            }

            override fun onResponse(call: Call, response: Response) {
                // Every failure path reports null through done, and the logs record only the text
                // length.
                val bytes = try {
                    // use{} 保证读取失败时响应照样被关闭。
                    response.use { r ->
                        if (!r.isSuccessful) {
                            Log.w("Midoo", "TTS 中转返回 HTTP ${r.code}，字数=${text.length}")
                            null
                        } else r.body?.bytes()
                    }
                } catch (e: Exception) {
                    Log.w("Midoo", "TTS 音频读取失败，字数=${text.length}", e)
                    null
                }
                done(bytes)
            }
        })
    }
}
