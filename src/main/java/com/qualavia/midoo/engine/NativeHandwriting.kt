package com.qualavia.midoo.engine

import kotlin.jvm.JvmStatic

// JNI bridge to the handwriting recognizer in MidooEngine.
object NativeHandwriting {
    /**
     * Loads the library itself, so it does not depend on NativeEngine.
     */
    init { System.loadLibrary("MidooEngine") }

    // Classify the given strokes, returning up to nbest ranked results.
    @JvmStatic external fun classify(strokes: String, ref: Float, nbest: Int): String

    @JvmStatic external fun open(path: String): Boolean
}
