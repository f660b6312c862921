/*
 * A ViewGroup that places its children at absolute rectangles stored through setFrame. A subclass
 * overrides layoutSubviews, which relayout calls with the box's size so that it can set each
 * child's frame. Every visible child is then measured exactly to its frame and placed there in
 * onLayout. Under an UNSPECIFIED spec the box reports contentWidth and contentHeight, and a child
 * without a frame gets an empty rect.
 */
package com.qualavia.midoo.keyboard

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import kotlin.math.roundToInt

open class AIFrameBox(context: Context) : ViewGroup(context) {
    private val frames = HashMap<View, Rect>()
    /**
     * A value of -1 means no relayout has run yet.
     */
    private var laidW = -1; private var laidH = -1
    var contentWidth = 0
    var contentHeight = 0
    /**
     * Rounds the edges rather than the size, so neighbouring frames share edges: x 0.4 with w 1.2
     * gives left 0 and right 2. A negative size collapses to zero.
     */
    fun setFrame(v: View, x: Float, y: Float, w: Float, h: Float) {
        frames[v] = Rect(x.roundToInt(), y.roundToInt(),
            maxOf(x.roundToInt(), (x + w).roundToInt()), maxOf(y.roundToInt(), (y + h).roundToInt()))
    }
    fun frameOf(v: View) = frames[v] ?: Rect()
    /**
     * Drops the frame so that removed views do not stay in the map.
     */
    override fun onViewRemoved(child: View) { super.onViewRemoved(child); frames.remove(child) }
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) contentWidth else MeasureSpec.getSize(widthMeasureSpec)
        val h = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) contentHeight else MeasureSpec.getSize(heightMeasureSpec)
        relayout(w, h)
        setMeasuredDimension(
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) contentWidth else w,
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) contentHeight else h)
    }
    private fun relayout(w: Int, h: Int) {
        layoutSubviews(w.toFloat(), h.toFloat()); laidW = w; laidH = h
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            if (c.visibility != View.GONE) {
                val f = frames[c] ?: Rect()
                // Forcing layout on the whole subtree makes children measure again even when their
                // spec has not changed.
                forceTree(c); c.measure(MeasureSpec.makeMeasureSpec(f.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(f.height(), MeasureSpec.EXACTLY))
            }
        }
    }
    private fun forceTree(v: View) { v.forceLayout(); if (v is ViewGroup) for (i in 0 until v.childCount) forceTree(v.getChildAt(i)) }
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Lays out again only if the final bounds differ from the size used at measure time.
        if (r - l != laidW || b - t != laidH) relayout(r - l, b - t)
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            if (c.visibility != View.GONE) { val f = frames[c] ?: Rect(); c.layout(f.left, f.top, f.right, f.bottom) }
        }
    }
    protected open fun layoutSubviews(w: Float, h: Float) {}
}
