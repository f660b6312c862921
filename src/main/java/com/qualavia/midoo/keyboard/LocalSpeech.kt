package com.qualavia.midoo.keyboard

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.io.OutputStream

/**
 * 本机识别：系统 SpeechRecognizer，云端识别不可用时顶上。
 *
 * 回调 (文字, 是否定稿, 错误码)：中间稿 final=false；定稿 final=true；出错 final=true 并带
 * SpeechRecognizer.ERROR_*。音频来自麦克风（startMic），或来自云端会话分出的音频流
 * （startStream：16 kHz 单声道 16-bit PCM，经 EXTRA_AUDIO_SOURCE 管道，API 33 起）。
 * 回调在主线程，须在主线程调用。
 */
class LocalSpeech(
    private val context: Context,
    private val locale: String,
    private val callback: (text: String, final: Boolean, error: Int?) -> Unit,
) {
    private var recognizer: SpeechRecognizer? = null
    private var source: ParcelFileDescriptor? = null

    fun startMic(): Boolean = listen(intent())

    /** [divert] 往给它的流里写音频（写完关闭）；它返回 false 或系统不支持外部音频时返回 false */
    fun startStream(divert: (OutputStream) -> Boolean): Boolean {
        if (Build.VERSION.SDK_INT < 33) return false
        val pipe = ParcelFileDescriptor.createPipe()
        if (!divert(ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]))) { pipe[0].close(); pipe[1].close(); return false }
        source = pipe[0]
        return listen(intent()
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, pipe[0])
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 16000))
    }

    /** 松手：不再收音，等定稿 */
    fun finish() { recognizer?.stopListening() }

    fun cancel() { end() }

    private fun intent() = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale)
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)

    private fun listen(intent: Intent): Boolean = try {
        val r = SpeechRecognizer.createSpeechRecognizer(context)
        r.setRecognitionListener(listener)
        r.startListening(intent)
        recognizer = r
        true
    } catch (e: Exception) {
        end(); false
    }

    private fun end() {
        recognizer?.destroy(); recognizer = null
        try { source?.close() } catch (_: Exception) {}
        source = null
    }

    private fun text(b: Bundle?) = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull() ?: ""

    private val listener = object : RecognitionListener {
        override fun onPartialResults(partialResults: Bundle?) { callback(text(partialResults), false, null) }
        override fun onResults(results: Bundle?) { end(); callback(text(results), true, null) }
        override fun onError(error: Int) { end(); callback("", true, error) }
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    companion object {
        fun available(ctx: Context): Boolean = SpeechRecognizer.isRecognitionAvailable(ctx)
    }
}
