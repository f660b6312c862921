/*
 * Wraps the native engine as a session object: every state property reads straight from
 * NativeEngine on each access, and every method forwards one call, so this class keeps only the
 * two setter-backed fields. Candidate lists and choice rows arrive encoded and are decoded through
 * Codec on every read. Left context is pushed in by the host and converted from traditional to
 * simplified Chinese before the engine sees it. The transliterator is built lazily once in the
 * companion and may be null.
 */
package com.qualavia.midoo.engine

import android.icu.text.Transliterator
import android.os.Build

/**
 * 输入会话：对 [NativeEngine] 的薄包装。键盘宿主按值读状态 + 调方法改状态。
 *
 * 上下文不从 InputConnection 读，由宿主用自己的缓冲经 [leftContext] 喂入。
 */
class Session {

    /** 宿主维护的左上下文。传给引擎前先转为简体。 */
    var leftContext: String = ""
        set(v) { field = v; NativeEngine.setLeftContext(toSimplified(v)) }

    /** 设置时同步通知引擎是否推迟神经网络重排。 */
    var deferNeuralRerank: Boolean = false
        set(v) { field = v; NativeEngine.setDeferNeuralRerank(v) }

    /** 上下文若含 CJK 汉字 → 转简体；否则原样返回。 */
    private fun toSimplified(s: String): String {
        // Checks UTF-16 code units in U+3400–U+9FFF, so characters outside that range, including
        // supplementary-plane ones, do not trigger conversion. For example, "hello" or an empty
        // string returns unchanged without touching the transliterator.
        if (s.isEmpty() || s.none { it.code in 0x3400..0x9FFF }) return s
        // When no transliterator is available, the text goes to the engine unconverted.
        return hantToHans?.transliterate(s) ?: s
    }

    // ---- 状态查询 ----
    val isComposing: Boolean get() = NativeEngine.isComposing()
    val raw: String get() = NativeEngine.raw()
    val composingDisplay: String get() = NativeEngine.composingDisplay()
    /**
     * Each read makes a native call and decodes a fresh list, so read it once per update rather
     * than repeatedly.
     */
    val candidates: List<Candidate> get() = Codec.candidates(NativeEngine.candidates())

    /** 九宫格多选：每个选项行取第一项。 */
    val t9Choices: List<String> get() = Codec.rows(NativeEngine.t9Choices()).map { it[0] }

    // ---- 编辑 ----
    fun input(ch: Char) { NativeEngine.input(ch.code) }

    fun inputDeferred(ch: Char) { NativeEngine.inputDeferred(ch.code) }

    /**
     * 带触点信息的版本：把 [touch] 的第二项（字符）与第三项（×1000 取整）交给引擎。
     * [touch] 为 null 时退化为普通输入。
     */
    fun input(ch: Char, touch: Triple<Char, Char, Double>?) {
        // A null touch falls back to the plain character path.
        if (touch == null) { input(ch); return }
        // Only the triple's second and third elements are forwarded; the first is ignored. The
        // third is scaled and truncated: 0.4567 becomes 456.
        NativeEngine.inputTouch(ch.code, touch.second.code, (touch.third * 1000).toInt())
    }

    /** 带触点信息的 deferred 版本。 */
    fun inputDeferred(ch: Char, touch: Triple<Char, Char, Double>?) {
        if (touch == null) { inputDeferred(ch); return }
        NativeEngine.inputDeferredTouch(ch.code, touch.second.code, (touch.third * 1000).toInt())
    }

    fun backspace(): Boolean = NativeEngine.backspace()

    /** 选中第 [index] 个候选；返回应上屏文本。 */
    fun select(index: Int): String = NativeEngine.select(index)

    fun commitFirst(): String = NativeEngine.commitFirst()

    fun commitRaw(): String = NativeEngine.commitRaw()

    /** 清空编码与候选。 */
    fun reset() = NativeEngine.reset()

    fun refreshCandidates() = NativeEngine.refreshCandidates()

    /** 九宫格多选：选定第 [index] 项。 */
    fun selectT9Choice(index: Int) = NativeEngine.selectT9Choice(index)

    fun associations(): List<Candidate> = Codec.candidates(NativeEngine.associations())

    fun prepareCorrection(raw: String): Boolean = NativeEngine.prepareCorrection(raw)

    /** 结束输入链；[learn] 决定是否学习。 */
    fun endChain(learn: Boolean) = NativeEngine.endChain(learn)

    fun backspaceCommitted(contextBefore: String, selectedText: String): Boolean =
        NativeEngine.backspaceCommitted(contextBefore, selectedText)

    fun noteCommittedContext(context: String) {
        NativeEngine.noteCommittedContext(context)
    }

    fun confirmPendingLearning() = NativeEngine.confirmPendingLearning()

    /**
     * Queried from the engine on every read, never cached.
     */
    val nextPendingLearningDelayMs: Long get() = NativeEngine.nextPendingLearningDelayMs()

    /** 取走新学到的词（引擎以 U+001F 分隔），去掉空项。用 [undoLearnedWord] 逐个反悔。 */
    fun takeNewlyLearnedWords(): List<String> =
        NativeEngine.takeNewlyLearnedWords().split('\u001F').filter { it.isNotEmpty() }

    fun undoLearnedWord(text: String) = NativeEngine.undoLearnedWord(text)

    fun noteCommittedExternally(text: String) = NativeEngine.noteCommittedExternally(text)

    /** 保存用户学习数据；[async] 为 true 时后台进行。 */
    fun saveUser(async: Boolean = false) = NativeEngine.saveUser(async)

    /**
     * Calls the audit on every invocation; this wrapper applies no schedule of its own.
     */
    fun auditUserMemoryIfDue(budget: Double) { NativeEngine.auditUserMemory(budget) }

    fun forgetWord(word: String) = NativeEngine.forgetWord(word)

    /** 记录 previous→next 的接续经验。 */
    fun learnFollow(previous: String, next: String) = NativeEngine.learnFollow(previous, next)

    private companion object {
        // ICU 繁→简；API<29 或无此转换器时退回不转。
        val hantToHans: Transliterator? by lazy {
            // Q is API 29; older devices get null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                // Any exception from the lookup yields null, so toSimplified passes text through.
                try { Transliterator.getInstance("Hant-Hans") } catch (_: Exception) { null }
            else null
        }
    }
}
