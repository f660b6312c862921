/*
 * Runs the pronunciation-pack self-test from a debug entry: once the engine has loaded, a
 * background thread checks the sample words and logs the report under the MidooAuto tag.
 */
package com.qualavia.midoo.keyboard

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.qualavia.midoo.engine.EngineLoader

/**
 * 发音包自检（调试入口手动触发）。
 *
 * 用法：
 *   WordAudioSelfTest.runToLog(context)
 *   logcat -s MidooAuto 看报告。
 */
object WordAudioSelfTest {

    /** 自检用的样例词。 */
    val sampleWords = listOf("of", "question", "communicate", "unpredictable", "i",
                             "beijing", "api", "fewer", "chubby", "patient",
                             "hello", "apple", "zzzqqq", "good morning")

    fun run(words: List<String>): String = Speaker.packSelfTest(words)

    fun speak(word: String) = Speaker.shared.speak(word, code = "en")

    /** 引擎加载后在后台线程自检，结果写入日志。 */
    fun runToLog(
        context: Context,
        words: List<String> = sampleWords,
        speak: Boolean = false,   // 自检后播报一次 "question"
    ) {
        EngineLoader.loadAsync(context) {
            Thread({
                // Any throwable becomes the report text, so a failing test still logs a line
                // instead of ending the thread.
                val report = try { run(words) } catch (e: Throwable) { "自检出错：$e" }
                Log.i("MidooAuto", "发音包自检：" + report)
                // Playback is posted to the main looper rather than run on the test thread.
                if (speak) Handler(Looper.getMainLooper())
                    .post { WordAudioSelfTest.speak("question") }
            }, "midoo.packtest").start()
        }
    }
}
