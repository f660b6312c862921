/*
 * Sends a stroke string to the native handwriting model on a single daemon worker thread and posts
 * the candidates back to the main looper. recognize waits on EngineLoader when the engine is not
 * loaded yet. run opens the model lazily on its first use, classifies, then reorders the result
 * with preferCommon. The opened flag is written only from the worker thread.
 */
package com.qualavia.midoo.keyboard

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.qualavia.midoo.engine.EngineLoader
import com.qualavia.midoo.engine.NativeHandwriting
import java.nio.charset.Charset

/**
 * 手写识别:把笔画串(`|` 分笔)交给本地手写模型 handwriting-zh_CN.model 出候选字,
 * 识别在后台线程,结果回主线程。
 */
object HandwritingRecognizer {

    // 手写模型只打开一次,只在 worker 线程里使用。
    @Volatile private var opened = false
    /**
     * A single thread keeps open and classify calls serialized; as a daemon it does not keep the
     * process alive.
     */
    private val worker = java.util.concurrent.Executors.newSingleThreadExecutor {
        Thread(it, "midoo-hw").apply { isDaemon = true }
    }
    private val main = Handler(Looper.getMainLooper())
    private val gb2312: Charset = Charset.forName("GBK")

    /** 把笔画串 [strokes] 交给手写引擎,回候选(首选最靠前)。随后台线程,结果回主线程。 */
    fun recognize(ctx: Context, strokes: String, ref: Float, completion: (List<String>) -> Unit) {
        val c = ctx.applicationContext
        // 引擎未载入时交给 EngineLoader:第一个回调回空候选,第二个在载入后照常识别。
        if (!EngineLoader.loaded) {
            EngineLoader.whenLoaded({ main.post { completion(emptyList()) } }) {
                worker.execute { run(c, strokes, ref, completion) }
            }
            return
        }
        worker.execute { run(c, strokes, ref, completion) }
    }

    // 候选改成常用字优先:若首选不是 GB2312 常用字(首字节 0xb0-0xd7 区)而前三内有则挪前,其余顺序不动。
    internal fun preferCommon(list: List<String>): List<String> {
        if (list.isEmpty() || isCommon(list[0])) return list
        // Only indices 1 and 2 are checked, e.g. ["A","B","C"] with only B common gives hit 1 and
        // returns ["B","A","C"].
        val hit = (1 until minOf(3, list.size)).firstOrNull { isCommon(list[it]) } ?: return list
        return listOf(list[hit]) + list.filterIndexed { i, _ -> i != hit }
    }
    private fun isCommon(s: String): Boolean {
        val b = s.toByteArray(gb2312)
        // Exactly two encoded bytes are required, so multi-character strings, ASCII, or characters
        // GBK cannot map (replaced by one byte) count as uncommon.
        return b.size == 2 && (b[0].toInt() and 0xff) in 0xb0..0xd7
    }

    private fun run(ctx: Context, strokes: String, ref: Float, completion: (List<String>) -> Unit) {
        if (!opened) {
            val model = EngineLoader.extractedFile(ctx, "handwriting-zh_CN.model")
            // A missing file or a failed open leaves opened false, so the next call tries to open
            // the model again.
            opened = model != null && NativeHandwriting.open(model.absolutePath)
            if (!opened) Log.e("Midoo", "手写模型打不开：$model")
        }
        val t0 = SystemClock.elapsedRealtime()
        val result = if (opened) {
            // 最多取 24 个候选,一行一个
            NativeHandwriting.classify(strokes, ref, 24).split('\n').filter { it.isNotEmpty() }
                .let(::preferCommon)
        } else emptyList()
        val ms = SystemClock.elapsedRealtime() - t0
        // 识别耗时日志
        Log.i("Midoo", "手写识别 ${ms}ms 笔画=${strokes.count { it == '|' } + 1} 首选=${result.firstOrNull()}")
        main.post { completion(result) }
    }
}
