package com.qualavia.midoo.keyboard

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import kotlin.math.max

/** 模式切换区：圆形控件（激活态填充） + title(12/500) */
class ZoneView(
    context: Context,
    private val theme: KeyboardTheme,
    symbol: String,
    title: String,
    private val danger: Boolean,
) : AIFrameBox(context) {

    private val circle = View(context)
    private val icon = ImageView(context)
    private val label = TextView(context)
    private val iconDrawable: Drawable? = KbBar.icon(context, symbol)

    var active: Boolean = false
        set(on) {
            field = on
            // Danger zones use a fixed red regardless of theme.
            val accent = if (danger) Color.rgb(0xFF, 0x3B, 0x30) else theme.accent
            // The radius is fixed at 28dp, so the shape reads as a full circle only while the diameter
            // is at most 56dp.
            circle.background = aiRounded(
                color = if (on) accent else theme.keyBackground,
                radius = 28,
                stroke = if (on) accent else theme.hintText.withAlpha(0.25),
                strokeWidth = 1,
            )
            iconDrawable?.setTint(if (on) Color.WHITE else theme.keyText)
            label.setTextColor(if (on) accent else theme.hintText)
            // 激活时轻微缩放动画
            val s = if (on) 1.1f else 1.0f
            // Only the circle and icon scale to 1.1. The label keeps its size.
            circle.animate().scaleX(s).scaleY(s).setDuration(150).start()
            icon.animate().scaleX(s).scaleY(s).setDuration(150).start()
        }

    init {
        isClickable = false
        addView(circle)
        icon.setImageDrawable(iconDrawable)
        icon.scaleType = ImageView.ScaleType.CENTER_INSIDE
        addView(icon)
        label.text = title
        label.aiFont(12, 500)
        label.gravity = Gravity.CENTER
        label.maxLines = 1
        label.ellipsize = TextUtils.TruncateAt.END
        addView(label)
        // Inactive colours are applied at construction, before any toggle.
        active = false
    }

    override fun layoutSubviews(w: Float, h: Float) {
        // Example: an 80dp-high view gives a circle of 80 - 8 - 16 = 56dp.
        val circleH = h - GAP.dp - LABEL_H.dp
        // This is clamped to 0 when the view is shorter than gap plus label.
        val c = max(0f, circleH)
        setFrame(circle, (w - c) / 2, 0f, c, c)
        val iconSize = 26.dp
        setFrame(icon, (w - iconSize) / 2, (c - iconSize) / 2, iconSize, iconSize)
        setFrame(label, 0f, c + GAP.dp, w, LABEL_H.dp)
    }

    /**
     * height() inverts layoutSubviews: height(56dp) = 80dp.
     */
    companion object {
        const val LABEL_H = 16f
        const val GAP = 8f
        /** 总高 = 圆形直径 + 间距 + 标签高 */
        fun height(circle: Float) = circle + GAP.dp + LABEL_H.dp
    }
}
