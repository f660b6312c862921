/*
 * Gives per-language details fetched from NativeAI as one tab-separated record per code, parsed
 * once and cached for later calls.
 */
package com.qualavia.midoo.core

import com.qualavia.midoo.engine.NativeAI

/** 语言信息由 NativeAI 提供,按语言码缓存。 */
object Lang {
    /** 全部语言码(NativeAI.langCodes 逗号分隔)。 */
    val ALL: List<String> by lazy { NativeAI.langCodes().split(",") }
    private val cache = HashMap<String, List<String>>()
    /**
     * Fields in order are name, voice, locale, short form and an optional autonym.
     */
    private fun info(code: String) = cache.getOrPut(code) { NativeAI.langInfo(code).split("\t") }
    /**
     * The name is run through L so it appears in the UI language.
     */
    fun name(code: String) = L(info(code)[0])
    fun voice(code: String) = info(code)[1]
    fun locale(code: String) = info(code)[2]
    fun short(code: String) = info(code)[3]
    /** 语种自称:该语言用自己文字写的名字,缺则空串。 */
    fun autonym(code: String): String = info(code).let { if (4 < it.size) it[4] else "" }
    /** 检测文本的语言码,检测不出(空)→ null。 */
    fun detect(text: String): String? = NativeAI.detectLang(text).ifEmpty { null }
}
