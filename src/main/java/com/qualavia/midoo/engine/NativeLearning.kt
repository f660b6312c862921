package com.qualavia.midoo.engine

import kotlin.jvm.JvmStatic

// JNI bridge for word audio lookups. Shares the engine .so, which NativeEngine's static init loads.
object NativeLearning {
    init { NativeEngine.hashCode() } // loads MidooEngine (idempotent)
    /**
     * The result is nullable; callers must handle null.
     */
    @JvmStatic external fun wordAudio(word: String): ByteArray?
    @JvmStatic external fun wordCount(): Int
}
