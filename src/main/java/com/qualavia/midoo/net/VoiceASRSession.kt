package com.qualavia.midoo.net

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * 云端语音识别会话（按住说话一轮）。
 *
 * 协议：`POST https://api.example/v1/asr?locale=<locale>`，body = 到目前为止录到的全部音频
 * （audio/pcm：16 kHz、单声道、16-bit 小端），回 JSON `{"text": "..."}`；连不上、非 2xx、没有 text = 失败。
 *  - 按住期间每多录 0.5 秒（且上一次请求已回来）就发一次，回来的 text 是中间稿（final=false）；
 *  - finish() 停录后把全部录音再发一次，回来的 text 是定稿（final=true）。
 * 失败只报一次（final=true 带 [Failure]），录音照常继续，等宿主 divert() 转给本机识别或 cancel()。
 * 回调都在主线程；cancel() 之后不再回调。
 */
class VoiceASRSession(
    private val context: Context,
    private val locale: String,
    private val onResult: (text: String, final: Boolean, error: Failure?) -> Unit,
) {
    /** PERMISSION = 没有麦克风权限；MIC = 录音起不来；NETWORK = 云端识别不可用（连不上 / 错误回答） */
    enum class Failure { PERMISSION, MIC, NETWORK }

    /** 还在录音：已 start、还没 finish/cancel */
    @Volatile var stillCapturing = false
        private set
    @Volatile private var cancelled = false
    @Volatile private var failed = false
    /** divert 之后音频改交给它，不再发云端 */
    @Volatile private var sink: OutputStream? = null
    @Volatile private var call: Call? = null
    private val pcm = ByteArrayOutputStream()   // 只在录音线程里写
    private val main = Handler(Looper.getMainLooper())

    fun start() {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            report("", true, Failure.PERMISSION); return
        }
        val rec = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), CHUNK))
        } catch (e: Exception) { null }
        if (rec == null || rec.state != AudioRecord.STATE_INITIALIZED) { rec?.release(); report("", true, Failure.MIC); return }
        stillCapturing = true
        rec.startRecording()
        Thread({ record(rec) }, "voice.asr").apply { isDaemon = true }.start()
    }

    /** 松手：停录并发定稿请求（已 divert 时只结束交给本机识别的音频流） */
    fun finish() { stillCapturing = false }

    /** 放弃本轮：停录，丢掉在飞的请求与之后的一切结果 */
    fun cancel() {
        cancelled = true; stillCapturing = false
        call?.cancel()
    }

    /**
     * 把已录到的音频和之后录到的都写给 [to]（松手时关闭它），本会话不再发云端、不再回调结果。
     * 已不在录音时返回 false。
     */
    fun divert(to: OutputStream): Boolean {
        if (!stillCapturing) return false
        sink = to
        return true
    }

    private fun record(rec: AudioRecord) {
        val buf = ByteArray(CHUNK / 5)   // 100 ms
        var sent = 0
        var handed = false   // 积压的录音已写给 sink
        try {
            while (stillCapturing) {
                val n = rec.read(buf, 0, buf.size)
                if (n < 0) break
                pcm.write(buf, 0, n)
                val s = sink
                if (s != null) {
                    if (handed) write(s, buf, n) else { handed = true; write(s, pcm.toByteArray(), pcm.size()) }
                } else if (!failed && call == null && pcm.size() - sent >= CHUNK) {
                    sent = pcm.size(); post(pcm.toByteArray(), false)
                }
            }
        } finally {
            stillCapturing = false
            rec.stop(); rec.release()
        }
        val s = sink
        if (s != null) {
            if (!handed) write(s, pcm.toByteArray(), pcm.size())
            try { s.close() } catch (_: IOException) {}
        } else if (!cancelled && !failed) post(pcm.toByteArray(), true)
    }

    /** 本机识别那头已关闭时写不进去：忽略，由宿主收尾 */
    private fun write(s: OutputStream, b: ByteArray, n: Int) {
        try { s.write(b, 0, n) } catch (_: IOException) {}
    }

    private fun post(audio: ByteArray, final: Boolean) {
        val url = "$BASE/v1/asr".toHttpUrl().newBuilder().addQueryParameter("locale", locale).build()
        val req = Request.Builder().url(url).post(audio.toRequestBody("audio/pcm".toMediaType())).build()
        val c = http.newCall(req)
        call = c
        c.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = done(null, final)
            override fun onResponse(call: Call, response: Response) {
                val text = response.use { r ->
                    if (!r.isSuccessful) null
                    else try { JSONObject(r.body!!.string()).getString("text") } catch (e: Exception) { null }
                }
                done(text, final)
            }
        })
    }

    private fun done(text: String?, final: Boolean) {
        // 松手后才回来的中间稿已被定稿取代：丢掉，免得盖掉定稿
        if (!final && !stillCapturing) return
        call = null
        if (sink != null) return
        if (text != null) report(text, final, null)
        else if (!failed) { failed = true; report("", true, Failure.NETWORK) }
    }

    private fun report(text: String, final: Boolean, error: Failure?) {
        main.post { if (!cancelled) onResult(text, final, error) }
    }

    companion object {
        private const val BASE = "https://api.example"
        private const val RATE = 16000
        /** 0.5 秒的 16-bit 单声道音频 */
        private const val CHUNK = RATE
        private val http = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }
}
