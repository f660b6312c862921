package com.qualavia.midoo.keyboard

import android.media.MediaPlayer
import android.util.Log
import com.qualavia.midoo.core.Membership
import com.qualavia.midoo.engine.EngineLoader
import com.qualavia.midoo.engine.NativeLearning
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 朗读：英文词先查发音包（CAF Opus 转 Ogg，在内存里播）；其余经 [MiniMaxTTS] 合成，缓存后播放。
 * 每次合成请求计一次免费朗读（[MemberGate]）；自动朗读是会员功能。
 */
class Speaker private constructor() {

    companion object {
        val shared = Speaker()

        /** 发音包自检：每个词查一次包，报字节数和能否转成 Ogg。 */
        fun packSelfTest(words: List<String>): String {
            if (!EngineLoader.loaded) return "引擎未加载"
            return "词数=${NativeLearning.wordCount()}\n" + words.joinToString("\n") { w ->
                val caf = NativeLearning.wordAudio(w)
                if (caf == null) "$w：无"
                else "$w：${caf.size}B → " + (OpusCaf.toOgg(caf)?.let { "ogg ${it.size}B" } ?: "转换失败")
            }
        }
    }

    /** 音频专用线程（写缓存）。 */
    val audioExecutor: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "midoo.audio") }

    /** 正在播的；新的朗读会停掉它。**只在主线程访问**。 */
    private var player: MediaPlayer? = null

    /** 主线程上调。code 是语言码；auto = 自动朗读（翻译后、上屏后），非会员不响。 */
    fun speak(text: String, code: String, auto: Boolean = false) {
        if (text.isBlank() || (auto && !Membership.canAutoSpeak)) return
        val ogg = if (code == "en" && EngineLoader.loaded)
            NativeLearning.wordAudio(text.trim().lowercase())?.let(OpusCaf::toOgg) else null
        if (ogg != null) return play { it.setDataSource(BytesSource(ogg)) }
        MiniMaxTTS.shared.cachedFile(text, code)?.let { f -> return play { it.setDataSource(f.path) } }
        if (!MemberGate.allow(Membership.Feature.SPEAK)) return
        Membership.consume(Membership.Feature.SPEAK)
        MiniMaxTTS.shared.synthesize(text, code) { f -> if (f != null) play { it.setDataSource(f.path) } }
    }

    private fun play(source: (MediaPlayer) -> Unit) {
        player?.release()
        val p = MediaPlayer()
        player = p
        try {
            source(p)
            p.setOnPreparedListener { it.start() }
            p.setOnCompletionListener { it.release(); if (player === it) player = null }
            p.prepareAsync()
        } catch (e: Exception) {
            Log.w("Midoo", "朗读播放失败", e)
            p.release()
            player = null
        }
    }
}
