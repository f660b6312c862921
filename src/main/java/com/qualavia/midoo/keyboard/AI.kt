/*
 * Helpers that build and style the AI panel's views: fonts, measured text heights, rounded
 * backgrounds, buttons with an optional centred icon, chips, a spinner and a string tail that
 * respects code points. Sizes passed to these helpers go through getDp before use. aiPanelButton
 * puts its icon into the text as an AICenteredImageSpan on a placeholder character, and aiTint
 * later recolours both the text and those spans, so a button's colour should change through aiTint
 * rather than setTextColor alone.
 */
package com.qualavia.midoo.keyboard

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.util.TypedValue
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.math.max
import kotlin.math.roundToInt

fun TextView.aiFont(size: Number, weight: Int = 400) { setTextSize(TypedValue.COMPLEX_UNIT_PX, getDp(size)); typeface = aiTypeface(weight); includeFontPadding = false }
/**
 * Weights up to 400 give the default face, and API 28 and later get the exact weight. Older
 * systems fall back to bold at 700 and above, and to the medium family otherwise, so weight 600 on
 * API 26 gives sans-serif-medium.
 */
fun aiTypeface(weight: Int): Typeface = when {
    weight <= 400 -> Typeface.DEFAULT
    Build.VERSION.SDK_INT >= 28 -> Typeface.create(Typeface.DEFAULT, weight, false)
    weight >= 700 -> Typeface.DEFAULT_BOLD
    else -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
}
/**
 * Measures at an exact width with unlimited height and returns the resulting height; a negative
 * width is clamped to 0. This overwrites the view's measured size.
 */
fun TextView.aiHeightFor(width: Float): Float { measure(View.MeasureSpec.makeMeasureSpec(max(0, width.toInt()), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)); return measuredHeight.toFloat() }
// Same JVM signature as the extension forms above, hence the JVM names.
@JvmName("aiFontOf") fun aiFont(view: TextView, size: Number, weight: Int = 400) = view.aiFont(size, weight)
@JvmName("aiHeightOf") fun aiHeightFor(view: TextView, width: Float): Float = view.aiHeightFor(width)
/**
 * A stroke is drawn only when a stroke colour is given, and its width is rounded to at least one
 * pixel.
 */
fun aiRounded(color: Int, radius: Number, stroke: Int? = null, strokeWidth: Number = 1): GradientDrawable =
    GradientDrawable().apply { setColor(color); cornerRadius = getDp(radius); stroke?.let { setStroke(getDp(strokeWidth).roundToInt().coerceAtLeast(1), it) } }

fun aiPanelButton(context: Context, title: String?, theme: KeyboardTheme, iconRes: Int? = null, action: () -> Unit): AIButton =
    AIButton(context).apply {
        aiFont(15); background = aiRounded(theme.functionKey, 5); setOnClickListener { action() }; contentDescription = title
        val d = iconRes?.let { context.getDrawable(it)?.mutate() }
        if (d != null) {
            val size = getDp(16)
            // Scales the icon to the 16 height while keeping its aspect ratio, so a drawable 24
            // wide and 12 high becomes twice as wide as it is high. A drawable with no intrinsic
            // height becomes a square.
            d.setBounds(0, 0, (if (d.intrinsicHeight > 0) size * d.intrinsicWidth / d.intrinsicHeight else size).roundToInt(), size.roundToInt())
            // The placeholder character at index 0 carries the span, and a null title leaves the
            // icon alone.
            text = SpannableString("\uFFFC${title ?: ""}").apply { setSpan(AICenteredImageSpan(d), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
            aiTint(theme.keyText)
        } else { text = title ?: ""; setTextColor(theme.keyText) }
    }

/**
 * An image span centred on its line instead of sitting on the baseline.
 */
class AICenteredImageSpan(d: Drawable) : ImageSpan(d) {
    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        // Centres the drawable between the line's top and bottom and ignores the baseline y. Save
        // and restore keep the translation from affecting later drawing.
        canvas.save(); canvas.translate(x, (top + bottom - drawable.bounds.height()) / 2f); drawable.draw(canvas); canvas.restore()
    }
}

fun AIButton.aiTint(color: Int) {
    setTextColor(color)
    (text as? Spanned)?.getSpans(0, text.length, AICenteredImageSpan::class.java)?.forEach { it.drawable.setTint(color) }
    invalidate()
}

fun aiChip(context: Context, title: String, theme: KeyboardTheme, action: () -> Unit): AIButton =
    AIButton(context).apply {
        text = title; aiFont(14, 500); setTextColor(theme.accent); background = aiRounded(withAlpha(theme.keyBackground, if (theme.isDark) 0.4 else 1.0), 15, withAlpha(theme.accent, 0.6))
        setOnClickListener { action() }
    }

fun aiSpinner(context: Context, theme: KeyboardTheme): ProgressBar =
    ProgressBar(context, null, android.R.attr.progressBarStyleSmall).apply { isIndeterminate = true; indeterminateTintList = ColorStateList.valueOf(theme.accent); visibility = View.GONE }

/**
 * Keeps the last n code points so surrogate pairs are never split: "a😀b" with n = 2 gives "😀b".
 */
fun aiSuffix(s: String, n: Int) = if (s.codePointCount(0, s.length) <= n) s else s.substring(s.offsetByCodePoints(0, s.codePointCount(0, s.length) - n))
