/*
 * Calls made before the engine loads are dropped rather than queued, because no state is kept
 * here; each call checks EngineLoader.loaded at the moment it runs.
 */
package com.qualavia.midoo.core

import com.qualavia.midoo.engine.EngineLoader
import com.qualavia.midoo.engine.NativeEngine

/** 使用统计 facade。所有动作转发到原生引擎；
 *  业务代码只调这里。引擎未加载时全部 no-op。 */
object Analytics {
    /**
     * n defaults to 1 and is passed unchecked, so zero or negative counts reach the engine as
     * given.
     */
    fun count(key: String, n: Int = 1) {
        if (EngineLoader.loaded) NativeEngine.analyticsCount(key, n)
    }

    fun noteText(text: String) {
        if (EngineLoader.loaded) NativeEngine.analyticsNoteText(text)
    }

    fun noteAI(kind: String, ok: Boolean, startMs: Long) {
        if (EngineLoader.loaded) NativeEngine.analyticsNoteAI(kind, ok, startMs)
    }

    fun flush(force: Boolean = false) {
        if (EngineLoader.loaded) NativeEngine.analyticsFlush(force)
    }
}
