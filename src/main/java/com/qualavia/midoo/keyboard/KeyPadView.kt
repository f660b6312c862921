package com.qualavia.midoo.keyboard

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import java.text.BreakIterator

/**
 * This is created once, on first use.
 */
internal val typefaceMedium: Typeface by lazy { Typeface.create("sans-serif-medium", Typeface.NORMAL) }

/** grapheme（用户感知字符）数量。 */
internal fun graphemeCount(s: String): Int {
    if (s.isEmpty()) return 0
    val it = BreakIterator.getCharacterInstance()
    it.setText(s)
    var n = 0
    // This counts boundaries after the start, so a letter followed by a combining accent counts as
    // one.
    while (it.next() != BreakIterator.DONE) n++
    return n
}

/**
 * 在 rect 内绘制文字：按 size 铺，溢出就等比缩（最多缩到 minScale）；
 * 文字中心对齐到 rect 的 centerY，x 按 align 定位。
 */
fun keyDrawFitText(
    c: Canvas, p: Paint, text: String, rect: RectF,
    size: Float, minScale: Float, align: Paint.Align = Paint.Align.CENTER,
) {
    if (text.isEmpty()) return
    p.textSize = size
    var w = p.measureText(text)
    // The w > 0 check guards the division. With a 50 px rect, text 100 px wide and minScale 0.4,
    // the size becomes 0.5 × size. With a 20 px rect the scale stops at 0.4, and the text can
    // still overflow.
    if (w > rect.width() && w > 0f) {
        p.textSize = size * maxOf(minScale, rect.width() / w)
        w = p.measureText(text)
    }
    val fm = p.fontMetrics
    // Ascent is negative, so this puts the middle of the glyph box on centerY.
    val baseline = rect.centerY() - (fm.ascent + fm.descent) / 2f
    val x = when (align) {
        Paint.Align.LEFT -> rect.left
        Paint.Align.RIGHT -> rect.right - w
        Paint.Align.CENTER -> rect.centerX() - w / 2f
    }
    // x already includes the alignment, so the paint must draw from the left edge.
    p.textAlign = Paint.Align.LEFT
    c.drawText(text, x, baseline, p)
}
