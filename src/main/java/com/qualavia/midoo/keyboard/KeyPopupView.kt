/*
 * Draws the key popup bubble: a rounded box split into equal cells, one per text, with the
 * selected cell filled in the accent colour. KeyPadView sets its bounds, calls show to load the
 * texts, calls select as the finger moves, and reads selectedIndex on release.
 */
package com.qualavia.midoo.keyboard

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build

/** 长按候选弹窗。 */
class KeyPopupView(var theme: KeyboardTheme) : Drawable() {
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val cellPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val box = RectF()
    private val cell = RectF()

    private var texts: List<String> = emptyList()
    private var big = false
    var selectedIndex = 0
        private set

    fun show(texts: List<String>, selected: Int, big: Boolean) {
        this.texts = texts
        this.big = big
        select(selected)
    }

    fun select(i: Int) {
        // Clamps to [0, size-1]: with 3 texts, select(5) gives 2 and select(-1) gives 0. With no
        // texts the result is maxOf(0, -1) = 0.
        selectedIndex = maxOf(0, minOf(texts.size - 1, i))
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        box.set(bounds)
        if (box.isEmpty) return

        bgPaint.color = if (theme.isDark) white(0.36) else Color.WHITE
        // From API 28 the shadow comes from a shadow layer on the background paint; earlier
        // versions draw an offset translucent rounded rect under the box instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            bgPaint.setShadowLayer(4.dp, 0f, 2.dp, Color.argb(64, 0, 0, 0))
        } else {
            shadowPaint.color = Color.argb(40, 0, 0, 0)
            canvas.drawRoundRect(box.left, box.top + 2.dp, box.right, box.bottom + 2.dp, 8.dp, 8.dp, shadowPaint)
        }
        canvas.drawRoundRect(box, 8.dp, 8.dp, bgPaint)
        if (texts.isEmpty()) return
        val cw = box.width() / texts.size
        texts.forEachIndexed { i, t ->
            cell.set(box.left + i * cw, box.top, box.left + (i + 1) * cw, box.bottom)
            cell.inset(2.dp, 3.dp)
            // A single text, as in a key preview, is never highlighted; only rows of two or more
            // show the selection.
            val sel = texts.size > 1 && i == selectedIndex
            if (sel) {
                cellPaint.color = theme.accent
                canvas.drawRoundRect(cell, 6.dp, 6.dp, cellPaint)
            }
            textPaint.color = if (sel) Color.WHITE else theme.keyText
            textPaint.typeface = Typeface.DEFAULT
            keyDrawFitText(canvas, textPaint, t, cell, size = (if (big) 30 else 20).dp, minScale = 0.4f)
        }
    }

    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
