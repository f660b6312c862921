/*
 * A row of pill buttons, one per AIHubMode, that highlights the selected mode and reports taps
 * through onSelect. A tap does not set selected itself, so the caller must do that to restyle the
 * row. When the box is narrower than preferredWidth, layoutSubviews shrinks the widths and spacing
 * proportionally, and it shrinks the font too, but never below 70%.
 */
package com.qualavia.midoo.keyboard

import android.content.Context
import android.graphics.Paint
import android.util.TypedValue
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class AIHubTabs(context: Context, private val theme: KeyboardTheme) : AIFrameBox(context) {
    var selected: AIHubMode? = null
        set(v) { field = v; restyle() }
    var onSelect: ((AIHubMode) -> Unit)? = null
    private val buttons = AIHubMode.entries.map { mode ->
        AIButton(context).apply {
            text = mode.title; aiFont(14, 600); contentDescription = mode.title
            setOnClickListener { onSelect?.invoke(mode) }
        }
    }
    init { buttons.forEach(::addView); restyle() }

    val preferredWidth: Float get() = buttons.sumOf { width(it).toDouble() }.toFloat() + getDp(6) * (buttons.size - 1)
    /**
     * Measures with a copy of the paint at the full 14 size, so the result ignores any shrunken
     * size currently applied, then adds a fixed 24.
     */
    private fun width(b: AIButton): Float { val p = Paint(b.paint); p.textSize = getDp(14); return p.measureText(b.text.toString()) + getDp(24) }
    private fun restyle() {
        buttons.forEachIndexed { i, b ->
            val active = selected?.ordinal == i
            b.background = aiRounded(
                if (active) theme.accent else withAlpha(theme.keyBackground, if (theme.isDark) 0.4 else 1.0),
                15, withAlpha(theme.accent, if (active) 1.0 else 0.6))
            b.setTextColor(if (active) theme.accentText else theme.accent)
            b.isSelected = active
        }
    }
    override fun layoutSubviews(w: Float, h: Float) {
        // With a preferred width of 300 and w of 240 the scale is 0.8. With w of 150 the widths
        // halve while the font stays at 0.7. Using max(1) avoids dividing by zero.
        val scale = min(1f, w / max(1f, preferredWidth))
        var x = 0f
        buttons.forEach { b ->
            val fontSize = getDp(14) * scale.coerceAtLeast(0.7f)
            // Sets the size only when it has changed, which avoids a needless layout request on
            // every pass.
            if (b.textSize != fontSize) b.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
            val sw = floor(width(b) * scale); setFrame(b, x, (h - getDp(30)) / 2, sw, getDp(30)); x += sw + getDp(6) * scale
        }
    }
}
