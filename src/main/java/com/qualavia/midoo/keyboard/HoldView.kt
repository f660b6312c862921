/*
 * A layer that consumes every touch and forwards down, move, up and cancel to optional callbacks.
 */
package com.qualavia.midoo.keyboard

import android.content.Context
import android.view.MotionEvent

/**
 * 吞所有触摸的层:按下/移动/抬起/取消各转回调。
 */
internal class HoldView(context: Context) : AIFrameBox(context) {
    var onDown:   (() -> Unit)? = null
    var onMove:   ((Float, Float) -> Unit)? = null   // 本视图局部坐标
    var onUp:     ((Float, Float) -> Unit)? = null
    var onCancel: (() -> Unit)? = null

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            // Stops the parent from stealing the rest of the gesture, so move and up keep arriving
            // here.
            MotionEvent.ACTION_DOWN -> { parent?.requestDisallowInterceptTouchEvent(true); onDown?.invoke() }
            MotionEvent.ACTION_MOVE -> onMove?.invoke(e.x, e.y)
            MotionEvent.ACTION_UP -> onUp?.invoke(e.x, e.y)
            MotionEvent.ACTION_CANCEL -> onCancel?.invoke()
        }
        // Returns true even when callbacks are null, so no touch passes through.
        return true
    }

    override fun layoutSubviews(w: Float, h: Float) {}
}
