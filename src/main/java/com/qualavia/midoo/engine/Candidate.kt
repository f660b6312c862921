/*
 * Holds one input-method candidate with its kind, consumed code count, reading and note, and
 * forwards gloss lookups to NativeEngine; Chinese-meaning lookups go there only for ENGLISH
 * candidates.
 */
package com.qualavia.midoo.engine

/** 一个候选。 */
data class Candidate(
    val text: String,
    val kind: Kind,
    /** 本候选消化了几位输入码 */
    val consumed: Int = 0,
    /** 注音行；无则 "" */
    val syllables: String = "",
    /** 候选小注释；无则 "" */
    val comment: String = "",
) {
    enum class Kind(val code: String) {
        SENTENCE(""),
        WORD(""),
        EMOJI(""),
        ENGLISH(""),
        RAW(""),
        ASSOCIATION(""),
        SYMBOL("");

        /**
         * Returns the first entry, in declaration order, whose code equals the given one; any
         * unmatched code falls back to WORD.
         */
        companion object {
            /** 按线协议里的 code 找 Kind；找不到当 WORD。 */
            fun of(code: String) = entries.firstOrNull { it.code == code } ?: WORD
        }
    }

    /** 虚字释义 / 标点描述。 */
    fun gloss(): String? = NativeEngine.gloss(text, kind.code, syllables)

    /** 这个词的中文含义（只给英文候选）。 */
    fun chineseMeaning(): String? =
        if (kind == Kind.ENGLISH) NativeEngine.chineseMeaning(text) else null
}
