/*
 * Reply languages, each with a stable raw code for storage, a display title, and a next value for
 * cycling in order.
 */
package com.qualavia.midoo.core

/** 回复语言偏好。 */
enum class ReplyLanguage(val raw: String) {
    AUTO("auto"),
    ZH("zh"),
    EN("en"),
    JA("ja"),
    KO("ko"),
    FR("fr"),
    ES("es"),
    DE("de");

    val title: String get() = when (this) {
        AUTO -> L("自动")
        ZH -> "中文"
        EN -> "English"
        JA -> "日本語"
        KO -> "한국어"
        FR -> "Français"
        ES -> "Español"
        DE -> "Deutsch"
    }

    /** 点按语言芯时的下一个；DE 之后回到 AUTO。 */
    val next: ReplyLanguage get() = entries[(ordinal + 1) % entries.size]

    companion object {
        /**
         * A null or unknown code maps to AUTO.
         */
        fun of(raw: String?) = entries.find { it.raw == raw } ?: AUTO
    }
}
