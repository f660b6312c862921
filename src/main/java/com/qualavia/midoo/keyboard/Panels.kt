/*
 * Helpers shared by the keyboard panels: localized string interpolation, a themed panel-button
 * factory, a text-label factory, layout-param shortcuts and a scroll-bar nudge for ScrollView.
 */
package com.qualavia.midoo.keyboard

import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import com.qualavia.midoo.core.L10n

// ===== Shared =====

/** Interpolate a counted `%lld` placeholder, then `%@` placeholders in order. */
fun Lnum(key: String, n: Int, vararg args: Any?): String {
    // Only the first "%lld" takes n; each vararg then fills the next "%@" from left to right, so a
    // template "%lld of %@" with n=3 and "A" gives "3 of A".
    var s = L10n.lookup(key).replaceFirst("%lld", n.toString())
    for (o in args) {
        val i = s.indexOf("%@")
        // Args beyond the available "%@" placeholders are dropped, and placeholders left without
        // an arg stay in the text as "%@".
        if (i < 0) {
            break
        }
        // String concatenation turns a null arg into the text "null".
        s = s.substring(0, i) + o + s.substring(i + 2)
    }
    return s
}

fun panelButton(
    context: Context,
    title: String?,
    symbol: String? = null,
    theme: KeyboardTheme,
    action: () -> Unit,
): PanelButton {
    val button = PanelButton(context)
    // A null title leaves the button's default title, and the content description then falls back
    // to the symbol.
    if (title != null) {
        button.title = title
    }
    button.symbol = symbol
    button.iconPointSize = 16f
    button.fontSize = 15f
    button.tint = theme.keyText
    button.fillColor = theme.functionKey
    button.cornerRadius = getDp(5)
    button.onClick = action
    button.contentDescription = title ?: symbol
    return button
}

internal fun label(context: Context, size: Float, weight: Int = 400, color: Int): TextView {
    val view = TextView(context)
    // The size goes through getDp and is applied as raw pixels.
    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDp(size))
    view.typeface = KbBar.typeface(weight)
    view.setTextColor(color)
    view.includeFontPadding = false
    return view
}

internal fun matchWidth(): ViewGroup.LayoutParams =
    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

internal fun matchHeight(): ViewGroup.LayoutParams =
    ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)

/** Nudges the scroll position by one pixel and back so the scroll bars show. */
internal fun ScrollView.awakenScrollBarsCompat() {
    val dy = scrollY
    // Only the vertical position moves; x is forced to 0, and the net scroll ends where it
    // started.
    scrollTo(0, dy + 1)
    scrollTo(0, dy)
}
