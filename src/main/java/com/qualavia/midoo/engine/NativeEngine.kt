/*
 * Declares the static JNI entry points into the native MidooEngine: loading and options, key and
 * touch input, composing state and candidate queries, commits, learning, glosses and analytics.
 * The Kotlin object keeps no fields, so all state lives on the native side. Its init block loads
 * the library, and NativeAI and NativeLearning touch this object to get that load. EngineThread
 * runs jobs on its single thread, brackets each background job with beginBackgroundWork and
 * endBackgroundWork, and calls cancelBackgroundWork to ask a running one to stop.
 */
package com.qualavia.midoo.engine

import kotlin.jvm.JvmStatic

// JNI bridge to the native MidooEngine.
object NativeEngine {
    /**
     * System.loadLibrary maps "MidooEngine" to libMidooEngine.so; repeated loads of the same
     * library by NativeApp and NativeHandwriting in the same class loader are ignored.
     */
    init { System.loadLibrary("MidooEngine") }

    @JvmStatic external fun load(regions: String, userLexiconPath: String, home: String): Boolean
    @JvmStatic external fun warmUp()
    @JvmStatic external fun setOptions(layout: Int, shuangpin: String, fuzzy: Int, emoji: Boolean, englishMix: Boolean)

    @JvmStatic external fun input(ch: Int)
    @JvmStatic external fun reloadCloud()

    @JvmStatic external fun inputDeferred(ch: Int)
    @JvmStatic external fun prepareCorrection(raw: String): Boolean

    // Touch input: the key plus an alternative key and the touch closeness in thousandths.
    @JvmStatic external fun inputTouch(ch: Int, alt: Int, closenessMilli: Int)
    /**
     * Takes the same three arguments as inputTouch; closeness is passed in thousandths, so a
     * closeness of 0.75 is sent as 750.
     */
    @JvmStatic external fun inputDeferredTouch(ch: Int, alt: Int, closenessMilli: Int)

    @JvmStatic external fun probe(t9: Boolean)

    @JvmStatic external fun saveUser(async: Boolean)
    @JvmStatic external fun endChain(learn: Boolean)
    @JvmStatic external fun reset()

    @JvmStatic external fun commitFirst(): String
    @JvmStatic external fun commitRaw(): String
    @JvmStatic external fun select(index: Int): String
    @JvmStatic external fun backspace(): Boolean
    @JvmStatic external fun backspaceCommitted(contextBefore: String, selectedText: String): Boolean
    @JvmStatic external fun nextPendingLearningDelayMs(): Long
    @JvmStatic external fun noteCommittedContext(context: String)
    @JvmStatic external fun setLeftContext(ctx: String)
    @JvmStatic external fun learnFollow(previous: String, next: String)

    @JvmStatic external fun speculationSave(id: Int)
    @JvmStatic external fun speculationRestore(id: Int)
    @JvmStatic external fun undoLearnedWord(text: String)

    @JvmStatic external fun noteCommittedExternally(text: String)
    @JvmStatic external fun takeNewlyLearnedWords(): String

    @JvmStatic external fun setDeferNeuralRerank(on: Boolean)
    @JvmStatic external fun setLearningFrozen(on: Boolean)
    // Background-work markers used by EngineThread: cancel asks the running background job to stop.
    @JvmStatic external fun cancelBackgroundWork()
    /**
     * EngineThread calls this under its lock just before a background job runs and calls
     * endBackgroundWork in a finally block afterwards, so the pair stays balanced even when the
     * job throws.
     */
    @JvmStatic external fun beginBackgroundWork()
    @JvmStatic external fun endBackgroundWork()

    @JvmStatic external fun candidates(): String
    @JvmStatic external fun refreshCandidates()
    @JvmStatic external fun t9Choices(): String
    @JvmStatic external fun selectT9Choice(index: Int)
    @JvmStatic external fun raw(): String
    @JvmStatic external fun isComposing(): Boolean
    @JvmStatic external fun composingDisplay(): String

    @JvmStatic external fun associations(): String

    @JvmStatic external fun gloss(text: String, kind: String, syllables: String): String

    @JvmStatic external fun chineseMeaning(english: String): String

    @JvmStatic external fun phraseGloss(text: String): String

    @JvmStatic external fun primaryEnglish(gloss: String): String

    @JvmStatic external fun segmentWords(text: String): String

    @JvmStatic external fun applyCase(input: String, word: String): String

    @JvmStatic external fun forgetWord(word: String)

    @JvmStatic external fun confirmPendingLearning()

    @JvmStatic external fun englishCompletions(word: String, limit: Int, ranked: Boolean): String

    @JvmStatic external fun arithmetic(text: String): String

    @JvmStatic external fun auditUserMemory(budget: Double)

    @JvmStatic external fun analyticsCount(key: String, n: Int)
    @JvmStatic external fun analyticsFlush(force: Boolean)
    @JvmStatic external fun analyticsNoteAI(kind: String, ok: Boolean, startMs: Long)
    @JvmStatic external fun analyticsNoteText(text: String)
}
