/*
 * A tappable card that shows one reply suggestion as a tag pill, the reply text, an optional
 * English line and a "fill" label. The card places its children itself: layoutSubviews calls
 * layout(width), which stacks them top-down and returns the card height, so callers can size the
 * card from that value. Setting filled switches the label text, adds or removes an accent border
 * and updates the accessibility state. Screen readers see the card as one item with its own
 * description.
 */
package com.qualavia.midoo.keyboard

import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.qualavia.midoo.core.L
import kotlin.math.max

// ===== Card =====

class ReplyCardView(
    context: Context,
    private val theme: KeyboardTheme,
    suggestion: ReplySuggestion,
    index: Int,
) : AIFrameBox(context) {

    val tagLabel = TextView(context)
    val textLabel = TextView(context)
    val englishLabel = TextView(context)
    val useLabel = TextView(context)

    var filled: Boolean = false
        set(value) {
            // True adds a 1.5-wide accent border, the filled label text and a state description;
            // false clears all three.
            field = value
            useLabel.text = if (value) L("已填入") else L("填入")
            background = aiRounded(
                withAlpha(theme.keyBackground, if (theme.isDark) 0.55 else 1.0),
                10,
                if (value) theme.accent else null,
                1.5,
            )
            setStateText(if (value) L("已填入输入框") else null)
        }

    init {
        // The same fill as the unfilled state, with no border; dark themes use 55% alpha.
        background = aiRounded(
            withAlpha(theme.keyBackground, if (theme.isDark) 0.55 else 1.0), 10,
        )

        // An empty tag falls back to a numbered label; index is zero-based, so index 0 shows 1.
        tagLabel.text = suggestion.tag.ifEmpty { L("回复%lld").replace("%lld", "${index + 1}") }
        aiFont(tagLabel, 11, 600)
        tagLabel.setTextColor(theme.accentText)
        tagLabel.gravity = Gravity.CENTER
        tagLabel.maxLines = 1
        tagLabel.background = aiRounded(theme.accent, 4)
        addView(tagLabel)

        textLabel.text = suggestion.text
        aiFont(textLabel, 15)
        textLabel.setTextColor(theme.keyText)
        textLabel.setLineSpacing(getDp(2), 1f)
        addView(textLabel)

        englishLabel.text = suggestion.english
        aiFont(englishLabel, 12)
        englishLabel.setTextColor(theme.hintText)
        // GONE makes layout collapse this line instead of reserving space for it.
        englishLabel.visibility = if (suggestion.english.isEmpty()) View.GONE else View.VISIBLE
        addView(englishLabel)

        useLabel.text = L("填入")
        aiFont(useLabel, 13, 600)
        useLabel.setTextColor(theme.accent)
        useLabel.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        useLabel.maxLines = 1
        addView(useLabel)

        isClickable = true
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        contentDescription = L("回复建议 %@，点按填入输入框", suggestion.text)
        // Hiding the children means the card's description is read once, not each label again.
        for (view in listOf(tagLabel, textLabel, englishLabel, useLabel)) {
            view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
    }

    /** State descriptions exist from API 30 on. */
    private fun setStateText(s: String?) {
        if (Build.VERSION.SDK_INT >= 30) {
            stateDescription = s
        }
    }

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        // Pressed cards dim to 60% opacity.
        alpha = if (pressed) 0.6f else 1f
    }

    /** Returns card height. */
    fun layout(width: Float): Float {
        val pad = getDp(12)
        // At a scale where getDp(n)=n, width 300 gives 300−24−44 = 232 for the text column.
        val contentW = width - pad * 2 - getDp(44)   // leave room for "use"
        val tagH = getDp(16)
        var y = getDp(10)

        // The tag pill is its text width plus 10dp, but never narrower than 34dp.
        setFrame(tagLabel, pad, y, max(getDp(34), tagLabel.paint.measureText(tagLabel.text.toString()) + getDp(10)), tagH)
        y += tagH + getDp(6)

        var h = aiHeightFor(textLabel, contentW)
        setFrame(textLabel, pad, y, contentW, h)
        y += h

        if (englishLabel.visibility != View.GONE) {
            h = aiHeightFor(englishLabel, contentW)
            setFrame(englishLabel, pad, y + getDp(4), contentW, h)
            y += h + getDp(4)
        } else {
            // A hidden English line gets a zero frame so stale bounds aren't kept.
            setFrame(englishLabel, 0f, 0f, 0f, 0f)
        }
        y += pad

        // "use" pinned to the card's top-right.
        setFrame(useLabel, width - pad - getDp(44), getDp(10), getDp(44), getDp(18))
        // Height is 10 + 16 + 6 + text height, plus 4 + English height if shown, plus 12 bottom
        // padding.
        return y
    }

    override fun layoutSubviews(w: Float, h: Float) {
        // The returned height is not used here; only the child frames matter.
        layout(w)
    }
}
