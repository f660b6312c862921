/*
 * Places children at absolute frames stored per child view. setFrame records a rectangle, and
 * onMeasure asks layoutFrames for the panel's own size. onMeasure then measures each visible child
 * exactly to its rounded frame, and onLayout puts it at the rounded top-left corner. A child with
 * no frame gets an empty rectangle, so it is 0×0 at the origin. Setting a frame does not relayout;
 * call setNeedsLayout afterwards.
 */
package com.qualavia.midoo.keyboard

import android.content.Context
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Container that positions children at fixed frames (x, y, w, h).
 */
open class PanelFrameLayout(
    context: Context,
    private val block: ((Int, Int) -> Pair<Int, Int>)? = null,
) : ViewGroup(context) {

    private val frames = HashMap<View, RectF>()

    fun setFrame(v: View, x: Float, y: Float, w: Float, h: Float) {
        val r = frames.getOrPut(v) { RectF() }
        // A negative width or height is clamped to 0. The rectangle for a view is reused on later
        // calls.
        r.set(x, y, x + max(0f, w), y + max(0f, h))
    }

    /** Subclasses may override to compute the panel's preferred size. */
    open fun layoutFrames(w: Int, h: Int): Pair<Int, Int> = block?.invoke(w, h) ?: (w to h)

    /**
     * Only the spec sizes are used; the measure modes are ignored.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val sw = MeasureSpec.getSize(widthMeasureSpec)
        val sh = MeasureSpec.getSize(heightMeasureSpec)
        // Uses the subclass override, else the block, else the given size unchanged.
        val (pw, ph) = layoutFrames(sw, sh)
        setMeasuredDimension(pw, ph)
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            if (c.visibility == GONE) continue
            val r = frames[c] ?: RectF()
            // The size comes from rounded edges, not from a rounded width. For example, left 10.4
            // and right 30.6 give 31-10=21, so frames that touch do not leave gaps.
            val w = (r.right.roundToInt() - r.left.roundToInt()).coerceAtLeast(0)
            val h = (r.bottom.roundToInt() - r.top.roundToInt()).coerceAtLeast(0)
            c.measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY),
            )
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            if (c.visibility == GONE) continue
            val rr = frames[c] ?: RectF()
            c.layout(rr.left.roundToInt(), rr.top.roundToInt(),
                     rr.left.roundToInt() + c.measuredWidth, rr.top.roundToInt() + c.measuredHeight)
        }
    }

    /**
     * Drops the frame with the view so the map holds no entry for it after removal.
     */
    override fun removeView(view: View?) { frames.remove(view); super.removeView(view) }
    override fun removeAllViews() { frames.clear(); super.removeAllViews() }
    fun setNeedsLayout() = requestLayout()
}
