/*
 * Keeps a process-wide translation table keyed by Chinese source strings and picks the active UI
 * language from Settings. init loads the JSON asset, resolves once, and subscribes to Settings so
 * later changes re-resolve; listeners registered here run only when the resolved language actually
 * changes. Until init runs, the table is empty and the language is zh-Hans, so lookups return
 * their keys. L fetches the text through lookup and then fills its slots.
 */
package com.qualavia.midoo.core

import android.content.Context
import android.content.res.Resources
import org.json.JSONObject

/**
 * 进程内翻译表:按界面语言(Settings.uiLanguage)解析,设置变更时热切换;L("键", 实参…) 取译文。
 * 键即中文源词,缺译回落原词。
 */
object L10n {
    /** 支持的界面语言:语言码 → 该语言自称。 */
    val supported: List<Pair<String, String>> = listOf(
        "zh-Hans" to "简体中文", "zh-Hant" to "繁體中文", "en" to "English",
        "ja" to "日本語", "ko" to "한국어", "es" to "Español", "fr" to "Français",
    )

    /**
     * Each top-level key maps to an object of language code to translated text.
     */
    private var table: JSONObject = JSONObject()
    @Volatile var resolved = "zh-Hans"
        private set
    /**
     * Last raw setting seen; it starts as null so the first sync always resolves.
     */
    private var setting: String? = null
    private val listeners = mutableListOf<() -> Unit>()

    fun init(ctx: Context) {
        try {
            table = ctx.assets.open("l10n/strings.json").bufferedReader().use { JSONObject(it.readText()) }
        } catch (e: Exception) { }   // 翻译表缺失/坏档不崩:保留原表,键即中文源词回落
        sync()
        Settings.addListener { sync() }
    }

    fun addListener(l: () -> Unit) = synchronized(listeners) { listeners.add(l) }

    /** 设置变了(或 force)才重解析;解得的语言有变才通知监听者。 */
    fun sync(force: Boolean = false) {
        val s = Settings.uiLanguage
        if (s == setting && !force) return
        setting = s
        val r = resolve(s)
        if (r != resolved) {
            resolved = r
            // Listeners are copied under the lock and called outside it, so a listener that
            // registers another does not alter the list being iterated.
            synchronized(listeners) { listeners.toList() }.forEach { it() }
        }
    }

    /** 支持集内的直接取用;否则按系统语言列表:中文按标签/地区(含 hant 或 TW/HK/MO 解 zh-Hant,其余 zh-Hans);其它 → 英语。 */
    private fun resolve(s: String): String {
        // A supported code is used as is; any other stored value falls through to the system
        // locale list.
        if (supported.any { it.first == s }) return s
        val loc = Resources.getSystem().configuration.locales
        for (i in 0 until loc.size()) {
            val l = loc[i]
            when (l.language.lowercase()) {
                "zh" -> {
                    val tag = l.toLanguageTag().lowercase()
                    // Locales are scanned in preference order, and the first Chinese or supported
                    // one decides: zh-Hant-TW or zh-HK gives zh-Hant, zh-CN gives zh-Hans.
                    return if (tag.contains("hant") || l.country in listOf("TW", "HK", "MO")) "zh-Hant" else "zh-Hans"
                }
                "en", "ja", "ko", "es", "fr" -> return l.language.lowercase()
            }
        }
        // Reached only when no system locale is Chinese or one of the listed languages.
        return "en"
    }

    /** 取当前界面语言译文;缺该语言译文则回落键本身(中文源词)。 */
    fun lookup(key: String): String {
        if (resolved == "zh-Hans") return key   // 源语言即键,免走表
        // A missing key, a missing language or an empty translation all return the key.
        return table.optJSONObject(key)?.optString(resolved, "").orEmpty().ifEmpty { key }
    }
}

/** 按序把实参填入译文中的「%@」槽。 */
fun L(key: String, vararg args: Any): String {
    var s = L10n.lookup(key)
    for (a in args) {
        val i = s.indexOf("%@")
        if (i < 0) break
        // For example, "%@ of %@" with 3 and 10 becomes "3 of 10"; arguments beyond the last slot
        // are ignored.
        s = s.substring(0, i) + a + s.substring(i + 2)
    }
    return s
}
