/*
 * Translates sentences through a streaming AI chat call and caches finished results by learning
 * pair, target and text. Callers that ask for the same key while a call is running share that
 * call. The cache is emptied when the learning pair or the translate-prompt stamp changes.
 */
package com.qualavia.midoo.keyboard

import com.qualavia.midoo.core.LearningPair
import com.qualavia.midoo.core.Settings
import com.qualavia.midoo.engine.EngineLoader
import com.qualavia.midoo.engine.NativeAI
import com.qualavia.midoo.engine.NativeEngine

/**
 * 译文缓存 + 请求合并：同一句子在请求进行中只译一次。
 * 学习语言对或翻译提示词变化时清空缓存。
 */
class Translator private constructor() {
    companion object { val shared = Translator() }

    private var cache = HashMap<String, String>()
    private var waiting = HashMap<String, MutableList<(String?) -> Unit>>()
    private var partialHandlers = HashMap<String, MutableList<(String) -> Unit>>()
    private var partialText = HashMap<String, String>()
    private var promptStamp = -1
    private var pair = LearningPair.DEFAULT

    /**
     * 同步查询内核短语译文；引擎未加载时返回 null。
     */
    private fun phraseGloss(text: String): String? =
        if (EngineLoader.loaded) NativeEngine.phraseGloss(text) else null

    private fun key(text: String, target: String) = "$pair\u0001$target\u0001$text"

    private fun currentPair(): LearningPair {
        val now = Settings.learningPair
        if (now != pair) { pair = now; cache.clear() }
        return now
    }

    fun cached(text: String, target: String): String? {
        currentPair()
        val hit = cache[key(text, target)]
        if (hit != null) return hit
        // en 目标：短语译文兜底（同步）
        return if (target == "en") phraseGloss(text) else null
    }

    /**
     * 整句直译。partial 可空：接收流式中间结果。
     */
    fun translate(
        source: String,
        target: String,
        partial: ((String) -> Unit)? = null,
        completion: (String?) -> Unit,
    ) {
        // 翻译提示词变了则清缓存
        val stamp = NativeAI.setTranslatePrompt(Settings.translatePrompt)
        if (stamp != promptStamp) {
            promptStamp = stamp
            cache.clear()
        }
        val pair = currentPair()
        val k = key(source, target)
        (cache[k] ?: if (target == "en") phraseGloss(source) else null)?.let { r -> completion(r); return }
        partial?.let { handler ->
            partialHandlers.getOrPut(k) { mutableListOf() }.add(handler)
            // A caller joining mid-stream is sent the latest partial text right away.
            partialText[k]?.let { handler(it) }
        }
        // A request for this key is already in flight, so only the completion is queued and no
        // second chat call starts.
        waiting[k]?.let { it.add(completion); return }
        waiting[k] = mutableListOf(completion)

        AIClient.chat(
            system = pair.systemPrompt(target),
            user = source,
            temperature = 0.2,
            feature = "translate",
            stream = true,
            onPartial = { text ->
                if (waiting[k] != null) {
                    partialText[k] = text
                    partialHandlers[k]?.toList()?.forEach { it(text) }
                }
            },
        ) { result ->
            val r = result.getOrNull()
            if (r != null) cache[k] = r
            // The whole cache is dropped rather than trimmed, so the insert that makes 301 entries
            // also discards the result just stored.
            if (cache.size > 300) cache.clear()
            partialHandlers.remove(k)
            partialText.remove(k)
            // A failed call caches nothing and passes null to every waiter. Entries are removed
            // before the callbacks run, so a callback that translates again starts a fresh
            // request.
            waiting.remove(k)?.forEach { it(r) }
        }
    }
}
