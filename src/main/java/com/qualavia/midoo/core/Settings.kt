/*
 * Exposes one SharedPreferences store as typed properties whose getters read on every access with
 * a built-in default and whose setters write through apply(). init must run before any property is
 * used, because prefs is lateinit. Registered callbacks fire on changes to any key outside
 * quietKeys. Several properties derive their values from others: shuangpin, wubi and inputScheme
 * all share the "shuangpin" key, learningPair resolves through NativeAI and stores its first
 * result, and the keyboard height falls back to a legacy key.
 */
package com.qualavia.midoo.core

import android.content.Context
import android.content.SharedPreferences
import com.qualavia.midoo.engine.NativeAI

/**
 * 用户设置，存于 SharedPreferences。
 */
object Settings {
    lateinit var prefs: SharedPreferences
        private set

    /** 初始化；只在首次调用时生效。 */
    fun init(ctx: Context) {
        // This guard makes later calls no-ops, so the change listener is registered once and the
        // migration runs at most once.
        if (!::prefs.isInitialized) {
            prefs = ctx.getSharedPreferences("midoo_settings", Context.MODE_PRIVATE)
            prefs.registerOnSharedPreferenceChangeListener(prefsListener)
            // 一次性迁移旧四档键高。
            if (!prefs.contains("keyboardHeightTier"))
                // With no legacy value, the default 2 becomes tier 1, while a legacy 0 or 1
                // becomes tier 0.
                setI("keyboardHeightTier", heightTier(i("keyboardHeightLevel", 2)))
        }
    }

    // ── 订阅 ──────────────────────────────────────────────────────────────────
    // 偏好变更时通知所有订阅者；quietKeys 里的键变更不触发通知。
    private val listeners = mutableListOf<() -> Unit>()
    /**
     * Writes to these keys are stored without notifying subscribers.
     */
    private val quietKeys = setOf("typedCharacters", "recentEmojis",
        "lastPasteStamp", "cloudPushedStamp", "keyboardLastSeen", "cloudLexicon.lastCheck", "cloudLexicon.interval",
        "translateTarget", "translateRecent", "voiceAutoSend")
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key in quietKeys) return@OnSharedPreferenceChangeListener
        // The list is copied under the lock, so callbacks run without holding it and may add or
        // remove listeners without disturbing the iteration.
        val snapshot = synchronized(listeners) { listeners.toList() }
        snapshot.forEach { it() }
    }
    /** 设置变更时回调（quietKeys 中的键除外）。 */
    fun addListener(l: () -> Unit) = synchronized(listeners) { listeners.add(l) }
    fun removeListener(l: () -> Unit) = synchronized(listeners) { listeners.remove(l) }

    /**
     * These helpers pass the caller's default straight to SharedPreferences, so a missing key
     * yields that default.
     */
    private fun b(key: String, def: Boolean) = prefs.getBoolean(key, def)
    private fun setB(key: String, v: Boolean) = prefs.edit().putBoolean(key, v).apply()
    private fun i(key: String, def: Int) = prefs.getInt(key, def)
    private fun setI(key: String, v: Int) = prefs.edit().putInt(key, v).apply()
    /**
     * getString may still return null for a stored null, so the elvis operator makes the result
     * non-null.
     */
    private fun s(key: String, def: String) = prefs.getString(key, def) ?: def
    private fun setS(key: String, v: String) = prefs.edit().putString(key, v).apply()

    var layout: Layout
        get() = Layout.of(s("layout", "pinyin26"))
        set(v) = setS("layout", v.raw)

    var sound: Boolean get() = b("sound", false); set(v) = setB("sound", v)
    var haptic: Boolean get() = b("haptic", false); set(v) = setB("haptic", v)

    var emojiCandidates: Boolean get() = b("emojiCandidates", true); set(v) = setB("emojiCandidates", v)
    var englishMix: Boolean get() = b("englishMix", true); set(v) = setB("englishMix", v)
    var doubleSpacePeriod: Boolean get() = b("doubleSpacePeriod", true); set(v) = setB("doubleSpacePeriod", v)
    var autoCapitalize: Boolean get() = b("autoCapitalize", true); set(v) = setB("autoCapitalize", v)
    /** 联想开关。 */
    var associations: Boolean get() = b("associations", true); set(v) = setB("associations", v)
    var aiEnabled: Boolean get() = b("aiEnabled", true); set(v) = setB("aiEnabled", v)
    var clipboardHistory: Boolean get() = b("clipboardHistory", true); set(v) = setB("clipboardHistory", v)

    /** 双拼方案；null 时存空串。见 [Shuangpin]。 */
    var shuangpin: Shuangpin?
        get() = Shuangpin.of(s("shuangpin", ""))
        set(v) = setS("shuangpin", v?.raw ?: "")

    /** 五笔的方案值。 */
    const val WUBI_SCHEME = "wubi86"
    // 全部输入方案：空串(全拼)、各双拼方案名、五笔。
    val INPUT_SCHEMES: List<String> get() = listOf("") + Shuangpin.entries.map { it.raw } + WUBI_SCHEME

    /** 是否五笔。 */
    var wubi: Boolean
        get() = s("shuangpin","") == WUBI_SCHEME
        set(v) = setS("shuangpin", if (v) WUBI_SCHEME else "")

    /** 当前输入方案：""=全拼，双拼方案名=双拼，WUBI_SCHEME=五笔。 */
    var inputScheme: String
        get() = s("shuangpin","")
        set(v) = setS("shuangpin", v)
    var learningMode: Boolean get() = b("learningMode", true); set(v) = setB("learningMode", v)
    var glossBelow: Boolean get() = b("glossBelow", false); set(v) = setB("glossBelow", v)
    var traditional: Boolean get() = b("traditional", false); set(v) = setB("traditional", v)
    /** 选词上屏后朗读。 */
    var speakOnCommit: Boolean get() = b("speakOnCommit", false) && Membership.canAutoSpeak; set(v) = setB("speakOnCommit", v)
    /** 自动整句翻译。 */
    var autoSentenceTranslation: Boolean get() = b("autoSentenceTranslation", false); set(v) = setB("autoSentenceTranslation", v)
    /**
     * The getter also requires Membership.canAutoSpeak, so a stored true reads false when that is
     * false, while the setter stores the raw flag.
     */
    var speakAfterTranslate: Boolean get() = b("speakAfterTranslate", false) && Membership.canAutoSpeak; set(v) = setB("speakAfterTranslate", v)
    /** 空格左右滑动移动光标。 */
    var slideCursor: Boolean get() = b("slideCursor", true); set(v) = setB("slideCursor", v)
    /** 拼音组合串直接写在输入框里。 */
    var inlinePreedit: Boolean get() = b("inlinePreedit", true); set(v) = setB("inlinePreedit", v)
    /** 回复栏自动填充。 */
    var replyAutoFill: Boolean get() = b("replyAutoFill", true); set(v) = setB("replyAutoFill", v)
    /** 回复栏提示词 override；默认空串。 */
    var replyPrompt: String get() = s("replyPrompt", ""); set(v) = setS("replyPrompt", v)
    /** 翻译提示词 override；默认空串。 */
    var translatePrompt: String get() = s("translatePrompt", ""); set(v) = setS("translatePrompt", v)

    /** 双语搭档：母语 + 正在学的语言。 */
    var learningPair: LearningPair
        get() {
            val n = s("nativeLanguage", "")
            val l = s("learningLanguage", "")
            // The resolution is treated as fresh only while no characters have been counted.
            val isFresh = typedCharacters == 0
            val pair = LearningPair.parse(NativeAI.resolvePair(n, l, L10n.resolved, isFresh))
            // Both stored strings must be empty to trigger this write-back. Because nativeLanguage
            // is not a quiet key, the first read can notify subscribers.
            if (n.isEmpty() && l.isEmpty()) {
                // 两项都未存过时，把解析结果写回。
                learningPair = pair
            }

            return pair
        }
        set(v) { prefs.edit().putString("nativeLanguage", v.native).putString("learningLanguage", v.learning).apply() }

    /** 翻译目标语言；由 [LearningPair.translateOverride] 解析存储值。 */
    var translateTarget: String?
        get() = learningPair.translateOverride(s("translateTarget", ""))
        set(v) = setS("translateTarget", v ?: "")
    /**
     * This is a quiet key, so updating it notifies no one.
     */
    var translateRecent: String get() = s("translateRecent", ""); set(v) = setS("translateRecent", v)
    /**
     * This recomputes learningPair on each access and prefers a non-null translateTarget over the
     * learning language.
     */
    val outgoingLanguage: String get() = translateTarget ?: learningPair.learning

    /** 界面语言。 */
    var uiLanguage: String get() = s("uiLanguage", ""); set(v) = setS("uiLanguage", v)
    /** 回复栏语言。 */
    var replyLanguage: ReplyLanguage
        get() = ReplyLanguage.of(s("replyLanguage", ""))
        set(v) = setS("replyLanguage", v.raw)
    /** 键盘配色。 */
    var skin: KeyboardSkin get() = KeyboardSkin.of(s("skin", "system")); set(v) = setS("skin", v.raw)
    /**
     * 键盘高度档位（标题见 [keyboardHeightTitles]）。未存新档位时，由旧键 keyboardHeightLevel 经 [heightTier] 换算。
     */
    var keyboardHeightLevel: Int
        get() {
            // Once the new tier key exists, the legacy key is ignored, and the setter always
            // writes the tier key.
            if (prefs.contains("keyboardHeightTier")) {
                return i("keyboardHeightTier", 1)
            }
            // The fallback converts the legacy value without storing it.
            return heightTier(i("keyboardHeightLevel", 2))
        }
        set(v) = setI("keyboardHeightTier", v)

    /**
     * The list is rebuilt on every access, so it follows the current L10n.resolved. The second
     * title is used as is only for languages starting with "zh"; otherwise it goes through L.
     */
    val keyboardHeightTitles: List<String>
        get() = listOf(
            L("小"),
            if (L10n.resolved.startsWith("zh")) "中" else L("中等"),
            L("高"),
            L("特高")
        )

    /** 候选字体档位，默认 1。 */
    var candidateFontLevel: Int get() = i("candidateFontLevel", 1); set(v) = setI("candidateFontLevel", v)
    /** 西文字体档位，默认 1。 */
    var englishFontLevel: Int get() = i("englishFontLevel", 1); set(v) = setI("englishFontLevel", v)

    /** 拼音模糊音设置。 */
    var fuzzy: Int get() = i("fuzzy", 0); set(v) = setI("fuzzy", v)
    /**
     * The Long is stored with putLong and its key is quiet.
     */
    var keyboardLastSeen: Long get() = prefs.getLong("keyboardLastSeen", 0L); set(v) = prefs.edit().putLong("keyboardLastSeen", v).apply()

    /** 累计输入字符数。 */
    var typedCharacters: Int get() = i("typedCharacters", 0); set(v) = setI("typedCharacters", v)
    var analyticsEnabled: Boolean get() = b("analyticsEnabled", true); set(v) = setB("analyticsEnabled", v)

    var cloudLexiconAuto: Boolean get() = b("cloudLexicon.auto", true); set(v) = setB("cloudLexicon.auto", v)
    /**
     * Entries are stored newline-joined and only the first 32 of the list are kept. On read, empty
     * segments are dropped, so an unset key reads as an empty list; for example, ["a","b"] is
     * stored as "a\nb".
     */
    var recentEmojis: List<String> get() = s("recentEmojis", "").split('\n').filter { it.isNotEmpty() }; set(v) = setS("recentEmojis", v.take(32).joinToString("\n"))

    // 旧四档键高换算为新档位：>=2 → 1，否则 0。
    private fun heightTier(legacy: Int): Int = if (legacy >= 2) 1 else 0

}
