/*
 * Declares static native functions for AI reply prompts, reply extraction, translation and
 * language-pair helpers, all implemented in the MidooEngine library. The object holds no state:
 * each call passes strings, booleans and numbers across JNI and gets strings, numbers or booleans
 * back. Its init block only touches NativeEngine so that object's initializer loads the shared
 * library before any of these functions is first called.
 */
package com.qualavia.midoo.engine

import kotlin.jvm.JvmStatic

// JNI bridge for the AI reply and translation helpers in MidooEngine.
object NativeAI {
    /**
     * Calling hashCode forces NativeEngine's class initialization, which runs System.loadLibrary;
     * without it, the first call here could fail with UnsatisfiedLinkError if NativeEngine had not
     * been used yet.
     */
    init { NativeEngine.hashCode() } // the library is loaded via NativeEngine's static init

    @JvmStatic external fun replyStyleFromEditable(text: String): String?
    @JvmStatic external fun difyPrompt(system: String, user: String): String

    // AI-reply prompt builders and reply extraction.
    @JvmStatic external fun replySystem(tone: String, wantEnglish: Boolean, round: Int, style: String, lang: String): String
    @JvmStatic external fun replyUser(conversation: String, lang: String, withReminder: Boolean): String
    @JvmStatic external fun replyParse(raw: String): String
    /**
     * Unlike replyParse, this can return null, so callers must handle a missing result.
     */
    @JvmStatic external fun replyPartial(raw: String): String?
    @JvmStatic external fun replyCompleted(raw: String): String
    @JvmStatic external fun replyTemperature(round: Int): Double

    // Translation and language pair helpers.
    @JvmStatic external fun translateSystem(target: String, native: String, learning: String): String
    @JvmStatic external fun translateOptions(native: String, learning: String, recent: String, count: Int): String
    @JvmStatic external fun recordTranslateRecent(native: String, learning: String, picked: String, recent: String): String
    @JvmStatic external fun detectLang(text: String): String
    @JvmStatic external fun glossLang(native: String, learning: String): String
    @JvmStatic external fun resolvePair(native: String, learning: String, uiLanguage: String, freshInstall: Boolean): String
    @JvmStatic external fun changePair(native: String, learning: String, which: Int, value: String): String
    @JvmStatic external fun langInfo(code: String): String
    @JvmStatic external fun langCodes(): String
    @JvmStatic external fun langSearch(query: String, native: String, learning: String): String
    @JvmStatic external fun hasOfflinePack(native: String, learning: String, installed: String): Boolean

    @JvmStatic external fun translationTarget(text: String, native: String, learning: String, fallbackSource: String): String

    @JvmStatic external fun setTranslatePrompt(text: String): Int
}
