/*
 * Builds ARGB colour ints from 0–1 channel values and converts dp to pixels with the system
 * display density.
 */
package com.qualavia.midoo.keyboard

import android.content.res.Resources
import android.graphics.Color

// MARK: - Theme

private fun Double.c255(): Int = (this * 255.0 + 0.5).toInt().coerceIn(0, 255)

fun rgb(r: Double, g: Double, b: Double, a: Double = 1.0): Int =
    Color.argb(a.c255(), r.c255(), g.c255(), b.c255())

fun white(w: Double, a: Double = 1.0): Int = rgb(w, w, w, a)

fun withAlpha(c: Int, a: Double): Int = Color.argb(
    a.c255(), Color.red(c), Color.green(c), Color.blue(c))

/**
 * The extension would compile to the same static withAlpha(int, double) as the function above, so
 * it gets a separate JVM name.
 */
@JvmName("withAlphaOf")
fun Int.withAlpha(a: Double): Int = withAlpha(this, a)

// MARK: - 间距 / 字号便捷

/** dp → px。 */
inline val Number.dp: Float get() = toFloat() * Resources.getSystem().displayMetrics.density
@JvmName("dpOf")
fun getDp(n: Number): Float = n.dp
/**
 * Rounds to the nearest pixel; for example, 10 at density 2.75 gives 28.
 */
inline val Number.dpi: Int get() = (toFloat() * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
