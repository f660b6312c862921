/*
 * Defines the keyboard's AI text actions. Each action pairs a raw string key with a localized
 * button title and a system prompt. Title and prompt are recomputed on every read, so the
 * translation actions follow the current Settings.
 */
package com.qualavia.midoo.keyboard

import com.qualavia.midoo.core.L
import com.qualavia.midoo.core.Lang
import com.qualavia.midoo.core.LearningPair
import com.qualavia.midoo.core.Settings

/** AI 操作。 */
enum class AIAction(val raw: String) {
    /**
     * of() matches these raw strings exactly. TO_LEARNING and TO_NATIVE use raw keys unlike their
     * names, and changing any raw value changes which strings of() accepts.
     */
    POLISH("polish"),
    FIX("fix"),
    TO_LEARNING("toEnglish"),
    TO_NATIVE("toChinese"),
    REPLY("reply"),
    EXPAND("expand"),
    SHORTEN("shorten"),
    FORMAL("formal"),
    CUTE("cute");

    val title: String
        get() = when (this) {
            POLISH -> L("润色")
            FIX -> L("纠错")
            // The target language name is read from Settings on each access: outgoingLanguage
            // here, learningPair.native below.
            TO_LEARNING -> L("译成%@", Lang.name(Settings.outgoingLanguage))
            TO_NATIVE -> L("译成%@", Lang.name(Settings.learningPair.native))
            REPLY -> L("帮我回复")
            EXPAND -> L("扩写")
            SHORTEN -> L("精简")
            FORMAL -> L("正式语气")
            CUTE -> L("俏皮一点")
        }

    val prompt: String
        get() = when (this) {
            POLISH -> "你是输入法里的写作助手。只输出结果文本本身，不要解释、不要加引号。把用户的文字润色得更通顺自然，保持原意和语言，长度相近。"
            FIX -> "你是输入法里的写作助手。只输出结果文本本身，不要解释、不要加引号。修正用户文字中的错别字、语病和标点，尽量少改动。"
            // Both translation prompts come from the same learning pair's systemPrompt; only the
            // target language passed in differs.
            TO_LEARNING -> Settings.learningPair.systemPrompt(Settings.outgoingLanguage)
            TO_NATIVE -> {
                val learningPair: LearningPair = Settings.learningPair
                learningPair.systemPrompt(learningPair.native)
            }
            REPLY -> "你是输入法里的写作助手。只输出结果文本本身，不要解释、不要加引号。用户给出的是别人发来的消息。请给出 3 条不同风格（得体、热情、简短）的中文回复，每条一行，不要编号。"
            EXPAND -> "你是输入法里的写作助手。只输出结果文本本身，不要解释、不要加引号。在保持原意的基础上把用户的文字扩写得更丰富具体，不超过原文 3 倍长度。"
            SHORTEN -> "你是输入法里的写作助手。只输出结果文本本身，不要解释、不要加引号。把用户的文字精简到最核心的意思。"
            FORMAL -> "你是输入法里的写作助手。只输出结果文本本身，不要解释、不要加引号。把用户的文字改写成正式、礼貌的书面语气。"
            CUTE -> "你是输入法里的写作助手。只输出结果文本本身，不要解释、不要加引号。把用户的文字改写成轻松俏皮、适合聊天的语气，可以加一个合适的 emoji。"
        }

    companion object {
        /**
         * Returns null when no entry's raw equals the string exactly, including on case.
         */
        fun of(raw: String): AIAction? = entries.firstOrNull { it.raw == raw }
    }
}
