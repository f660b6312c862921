package com.qualavia.midoo.keyboard

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.icu.text.BreakIterator
import android.os.Build
import android.text.TextPaint

/**
 * 键盘顶栏的绘制工具：按字重缓存的 Typeface、键文 paint、drawable 图标查找与字素计数。
 */
object KbBar {

    private val faces = HashMap<Int, Typeface>()

    /** 图标名 → R.drawable id 的缓存（查不到的名字缓存为 0）。 */
    private val iconIds = HashMap<String, Int>()

    /** [weight] 字重的 Typeface，按字重缓存。400 用 DEFAULT；API 28+ 按字重创建；
     *  更低版本 ≥600 用 DEFAULT_BOLD，其余用 sans-serif-medium。 */
    fun typeface(weight: Int = 400): Typeface = faces.getOrPut(weight) {
        when {
            weight == 400 -> Typeface.DEFAULT
            Build.VERSION.SDK_INT >= 28 -> Typeface.create(Typeface.DEFAULT, weight, false)
            // Before API 28 no per-weight face exists, so every weight except 400 collapses to
            // bold (≥600) or sans-serif-medium; 300 also gets medium.
            weight >= 600 -> Typeface.DEFAULT_BOLD
            else -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
    }

    /** 键文 paint：[size] 经 getDp 换算为像素，[weight] 字重（默认 400），[color] 文字颜色。 */
    fun paint(size: Float, weight: Int = 400, color: Int = Color.BLACK) =
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = getDp(size); typeface = this@KbBar.typeface(weight); this.color = color
        }

    /** 按 [symbol] 查找 drawable `kb_bar_<symbol>`（'.' 换成 '_'），返回 mutate 后的实例；
     *  symbol 为空或无此资源时返回 null。 */
    fun icon(context: Context, symbol: String?): Drawable? {
        symbol ?: return null
        if (symbol.isEmpty()) return null
        // Keyed by the raw symbol, so a missing name costs only one getIdentifier call.
        val id = iconIds.getOrPut(symbol) {
            context.resources.getIdentifier(
                "kb_bar_" + symbol.replace('.', '_'), "drawable", context.packageName)
        }
        if (id == 0) return null
        // mutate() so tint or alpha set on this drawable does not leak into other instances
        // sharing its constant state.
        return context.getDrawable(id)?.mutate()
    }

    /** 图标框边长：[pointSize] 的 1.3 倍，经 getDp 换算为像素。 */
    fun iconBox(pointSize: Float): Float = getDp(pointSize * 1.3f)

    /** 按字素（grapheme）计数；长度 ≤1 时直接返回长度，免去 BreakIterator 分配。 */
    fun graphemeCount(s: String): Int {
        if (s.length <= 1) return s.length
        val bi = BreakIterator.getCharacterInstance()
        bi.setText(s)
        var n = 0
        while (bi.next() != BreakIterator.DONE) n++
        return n
    }

    /**
     * 前 [n] 个字素组成的前缀；n ≤0 返回空串，字素不足 n 个时返回整串。
     */
    fun graphemePrefix(s: String, n: Int): String {
        if (n <= 0) return ""
        val bi = BreakIterator.getCharacterInstance()
        bi.setText(s)
        var end = 0
        var i = 0
        while (i < n) {
            val next = bi.next()
            if (next == BreakIterator.DONE) return s
            end = next; i++
        }
        return s.substring(0, end)
    }
}
