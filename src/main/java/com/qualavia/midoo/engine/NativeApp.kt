package com.qualavia.midoo.engine

import kotlin.jvm.JvmStatic

// JNI bridge for app-level analytics, cloud lexicon install, default prompts and user words.
object NativeApp {
    /**
     * Loads the library on its own; a repeated loadLibrary of the same library in one class loader
     * does nothing.
     */
    init { System.loadLibrary("MidooEngine") }

    @JvmStatic external fun analyticsStart(platform: String, component: String, appVersion: String, build: String, osVersion: String, model: String, storePath: String, deviceID: String, endpoint: String)
    @JvmStatic external fun analyticsSetProps(props: String)
    @JvmStatic external fun analyticsSetLexiconAuto(on: Boolean)
    @JvmStatic external fun analyticsSetEnabled(on: Boolean)

    /**
     * Returns a Long result from the native install, not a Boolean.
     */
    @JvmStatic external fun cloudLexiconInstall(packPath: String, directory: String): Long

    @JvmStatic external fun translateNormalized(text: String): String?
    @JvmStatic external fun translateDefaultPrompt(): String
    @JvmStatic external fun replyDefaultStyle(): String

    // User-word list, as returned by the engine.
    @JvmStatic external fun userWords(): String
    /**
     * Removes only the given words; userWordsClear drops the whole list.
     */
    @JvmStatic external fun userWordsRemove(words: String)
    @JvmStatic external fun userWordsClear()
}
