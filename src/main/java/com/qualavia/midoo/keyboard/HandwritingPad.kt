/*
 * Collects finger strokes as flat x,y point lists, draws them live, and once the pen has stayed up
 * for RECOGNIZE_DELAY_MS turns them into a text ink string for HandwritingRecognizer, passing
 * candidates to onResult. A generation counter, bumped on every pen-down and clear, tags each
 * recognition request so a late callback for older ink is ignored. The recognized flag and the
 * last pen-up time together decide when a new stroke fires onNewCharacter. Pending recognition
 * runs through one Runnable on a main-looper Handler, so rescheduling or cancelling always
 * replaces the earlier request.
 */
package com.qualavia.midoo.keyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.qualavia.midoo.core.L

/**
 * Touch canvas: draws the strokes live and hands them to HandwritingRecognizer
 * RECOGNIZE_DELAY_MS after the pen lifts.
 */
class HandwritingPad(context: Context, theme: KeyboardTheme) : View(context) {

    /**
     * Assigning a theme recolors all three paints before the redraw.
     */
    var theme: KeyboardTheme = theme
        set(v) { field = v; updateColors(); invalidate() }

    var onResult: ((List<String>) -> Unit)? = null
    /** Fired when a new stroke starts after a recognized character (gap ≥ NEW_CHARACTER_MS). */
    var onNewCharacter: (() -> Boolean)? = null

    // each stroke holds interleaved x, y view coordinates
    private val strokes = ArrayList<FloatArrayList>()
    /**
     * Captured in recognize() and compared inside the callback; any change in between means the
     * strokes changed.
     */
    private var generation = 0
    /**
     * Set only when a current result is delivered, and cleared on pen-down and clear().
     */
    private var recognized = false
    private var lastUpAt = 0L
    private val main = Handler(Looper.getMainLooper())
    /**
     * Kept as one instance so removeCallbacks can find and cancel the pending post.
     */
    private val recognizeTask = Runnable { recognize() }

    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val inkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 5.dp; strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val hintPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 22.dp; textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
    }
    private val path = Path()
    private val rect = RectF()

    init {
        updateColors()
        contentDescription = L("")
    }

    private fun updateColors() {
        // Dark themes draw the pad background at half opacity; light themes draw it fully opaque.
        bgPaint.color = theme.keyBackground.withAlpha(if (theme.isDark) 0.5 else 1.0)
        inkPaint.color = theme.keyText
        hintPaint.color = theme.hintText.withAlpha(0.5)
    }

    fun isEmpty() = strokes.isEmpty()

    fun clear() {
        strokes.clear()
        main.removeCallbacks(recognizeTask)
        recognized = false
        // Incrementing here makes a recognition already in flight drop its result.
        generation++
        invalidate()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Prevents a queued recognition from running after the view leaves the window.
        main.removeCallbacks(recognizeTask)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(rect, 8.dp, 8.dp, bgPaint)
        if (strokes.isEmpty()) {
            // ascent is negative, so with ascent -20 and descent 5 this is -15 and the baseline
            // sits 7.5 px below center, centering the glyphs vertically.
            val fm = hintPaint.descent() + hintPaint.ascent()
            canvas.drawText(L(""), width / 2f, height / 2f - fm / 2, hintPaint)
            return
        }
        for (s in strokes) {
            path.reset()
            path.moveTo(s[0], s[1])
            // A tap has one point; a half-pixel segment lets the round cap draw it as a dot.
            if (s.size == 2) path.lineTo(s[0] + 0.5f, s[1] + 0.5f)
            var i = 2
            while (i + 1 < s.size) { path.lineTo(s[i], s[i + 1]); i += 2 }
            canvas.drawPath(path, inkPaint)
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps enclosing views from taking over the gesture mid-stroke.
                parent?.requestDisallowInterceptTouchEvent(true)
                main.removeCallbacks(recognizeTask)
                // a pause long enough after a recognized character = a new character
                if (recognized && strokes.isNotEmpty() &&
                    SystemClock.uptimeMillis() - lastUpAt >= NEW_CHARACTER_MS
                ) {
                    // The Boolean returned by the listener is not used, and the pad keeps its
                    // existing strokes.
                    onNewCharacter?.invoke()
                }
                recognized = false
                generation++
                val s = FloatArrayList()
                s.add(ev.x); s.add(ev.y)
                strokes.add(s)
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                val s = strokes.lastOrNull() ?: return true
                // Batched historical samples come before the current point so fast strokes keep
                // their shape; only pointer 0 is tracked.
                val hist = ev.historySize
                for (i in 0 until hist) {
                    s.add(ev.getHistoricalX(0, i))
                    s.add(ev.getHistoricalY(0, i))
                }
                s.add(ev.getX(0))
                s.add(ev.getY(0))
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // A cancelled gesture is still recognized, like a normal pen-up.
                lastUpAt = SystemClock.uptimeMillis()
                scheduleRecognition()
            }
        }
        return true
    }

    private fun scheduleRecognition() {
        main.removeCallbacks(recognizeTask)
        main.postDelayed(recognizeTask, RECOGNIZE_DELAY_MS)
    }

    /** Test hook: strokes split by `|`, points `x,y` split by spaces.
     *  Injects ink as if drawn, then runs the real recognizer. */
    fun debugInk(spec: String) {
        clear()
        for (s in spec.split('|')) {
            val ss = FloatArrayList()
            for (p in s.trim().split(' ')) {
                val xy = p.split(',')
                // A point whose x fails to parse is skipped, while a bad y becomes 0: "1,2 a,5
                // 7,x" yields 1,2,7,0.
                if (xy.size == 2) { ss.add(xy[0].toFloatOrNull() ?: continue); ss.add(xy[1].toFloatOrNull() ?: 0f) }
            }
            if (ss.size >= 2) strokes.add(ss)
        }
        invalidate()
        // Runs at once, without the pen-up delay.
        recognize()
    }

    private fun recognize() {
        if (strokes.isEmpty()) return
        // one "x0,y0 x1,y1..." block per stroke, blocks separated by '|'
        val ink = StringBuilder()
        for ((si, s) in strokes.withIndex()) {
            if (si > 0) ink.append('|')
            var i = 0
            while (i + 1 < s.size) {
                if (i > 0) ink.append(' ')
                // Coordinates are truncated, so (10.7, 20.2) is sent as "10,20".
                ink.append(s[i].toInt()).append(',').append(s[i + 1].toInt())
                i += 2
            }
        }
        val gen = generation
        HandwritingRecognizer.recognize(context, ink.toString(), height.toFloat()) { results ->
            // results for an outdated set of strokes are dropped
            if (generation == gen) {
                recognized = true
                onResult?.invoke(results)
            }
        }
    }

    private class FloatArrayList {
        private var a = FloatArray(64)
        var size = 0
            private set
        fun add(v: Float) {
            // Capacity doubles when full, 64 to 128 to 256, keeping appends cheap for long
            // strokes.
            if (size == a.size) a = a.copyOf(size * 2)
            a[size++] = v
        }
        operator fun get(i: Int) = a[i]
    }

    companion object {
        const val RECOGNIZE_DELAY_MS = 450L
        /** a new stroke this long after the last pen-up starts a fresh character */
        const val NEW_CHARACTER_MS = 1000L
    }
}
