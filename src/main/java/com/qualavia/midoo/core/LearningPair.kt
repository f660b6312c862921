/*
 * Holds a native and learning language pair, and passes both codes to NativeAI for glosses,
 * translation targets, language lists and pair changes. NativeAI answers as comma-separated
 * strings, which are split into lists or parsed back into a pair. Changing either side returns a
 * new pair built by parse, so malformed output becomes DEFAULT.
 */
package com.qualavia.midoo.core

import com.qualavia.midoo.engine.NativeAI

/** 母语-学习语配对。 */
data class LearningPair(val native: String, val learning: String) {
    /**
     * Computed by NativeAI on every read, not stored.
     */
    val glossLang: String
        get() = NativeAI.glossLang(native, learning)

    fun target(text: String, fallbackSource: String): String =
        NativeAI.translationTarget(text, native, learning, fallbackSource)

    /** override 非空时以它代替学习语求译向。 */
    fun target(text: String, fallbackSource: String, override: String?): String =
        copy(learning = override ?: learning).target(text, fallbackSource)

    /** 存储的译向语言码:已知且不同于母语/学习语才用,否则 null。 */
    fun translateOverride(stored: String): String? =
        if (Lang.ALL.contains(stored) && stored != native && stored != learning) stored else null

    fun translateOptions(recent: String, count: Int = 5): List<String> =
        NativeAI.translateOptions(native, learning, recent, count).split(",").filter { it.isNotEmpty() }

    fun searchLanguages(query: String): List<String> =
        NativeAI.langSearch(query, native, learning).split(",").filter { it.isNotEmpty() }

    fun recordTranslateRecent(picked: String, recent: String): String =
        NativeAI.recordTranslateRecent(native, learning, picked, recent)

    fun systemPrompt(target: String): String = NativeAI.translateSystem(target, native, learning)

    fun hasOfflinePack(): Boolean = NativeAI.hasOfflinePack(native, learning, "")

    /**
     * The third argument is 0 here and 1 in withLearning; the reply goes through parse.
     */
    fun withNative(code: String): LearningPair = parse(NativeAI.changePair(native, learning, 0, code))

    fun withLearning(code: String): LearningPair = parse(NativeAI.changePair(native, learning, 1, code))

    companion object {
        val DEFAULT = LearningPair("zh", "en")
        val CODES = listOf("zh", "en", "es", "ja", "ko", "fr")
        /** 解 "native,learning";不是两段则回落 DEFAULT。 */
        fun parse(s: String): LearningPair {
            val p = s.split(",")
            // "zh,en" gives (zh, en); "zh" or "a,b,c" gives DEFAULT.
            return if (p.size == 2) LearningPair(p[0], p[1]) else DEFAULT
        }
    }
}
