/*
 * A single-line, centered text button that never takes focus, cuts overflowing text with an
 * ellipsis at the end, and dims while pressed.
 */
package com.qualavia.midoo.keyboard

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.widget.TextView

open class AIButton(context: Context) : TextView(context) {
    init {
        isClickable = true
        isFocusable = false
        gravity = Gravity.CENTER
        includeFontPadding = false
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        // Pressed drops alpha to 0.4 and release restores 1.0, overwriting any alpha set
        // elsewhere.
        alpha = if (pressed) 0.4f else 1.0f
    }
}
