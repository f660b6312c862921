package com.qualavia.midoo.keyboard

import android.content.Context
import android.widget.ImageView

/** The icon-only counterpart of [AIButton]. */
open class AIImageButton(context: Context) : ImageView(context) {
    init {
        isClickable = true
        // Not focusable, so tapping it does not take focus.
        isFocusable = false
    }

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        // 40% opacity while pressed.
        alpha = if (pressed) 0.4f else 1.0f
    }
}
