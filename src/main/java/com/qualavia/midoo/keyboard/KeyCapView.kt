/*
 * Models one key cap that is not a view itself: the owning KeyPadView is reached through pad, and
 * draw paints the cap onto a canvas with Paint objects it is given. Most property setters ask pad
 * to invalidate, and the title and uppercase setters also report that accessibility labels
 * changed, so nothing is redrawn or re-announced while pad is null. draw takes the inset cap
 * rectangle from frame, paints a shadow and a style-based fill, then lays out label, subtitle,
 * footnote, corner hint and icons inside the cap, using two scratch rectangles shared by every
 * instance.
 */
package com.qualavia.midoo.keyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import com.qualavia.midoo.core.L
import kotlin.math.min
import kotlin.math.roundToInt

// 一枚键帽：本身不是 View，由所属的 KeyPadView 负责绘制。
class KeyCapView(val def: KeyDef, theme: KeyboardTheme) {

    /**
     * Stays null until a pad adopts this cap; changed() and labelChanged() do nothing until then.
     */
    internal var pad: KeyPadView? = null
    private fun changed() = pad?.invalidate()
    private fun labelChanged() = pad?.accessibilityLabelsChanged()

    var theme: KeyboardTheme = theme
        set(v) {
            field = v
            // updateColors only invalidates, because draw reads all colors from theme on every
            // pass.
            updateColors()
        }

    fun updateColors() {
        changed()
    }

    var showHint: Boolean = true
        set(v) {
            field = v
            changed()
        }

    /** 键帽相对 frame 的左右内缩（dp）。 */
    var insetX = 2f
        set(v) {
            field = v
            changed()
        }

    /** 按下高亮态。 */
    var isHighlighted = false
        set(v) {
            if (field != v) {
                field = v
                changed()
            }
        }

    /** 功能键的激活态：改用普通键底色绘制。 */
    var accentActive: Boolean = false
        set(v) {
            if (field != v) { field = v; changed() }
        }

    /** 键帽底部的小字脚注，null 不画。 */
    var footnote: String? = null
        set(v) {
            if (field != v) { field = v; changed() }
        }

    /** 标题左侧的图标名（由 KbBar.icon 解析），null 不画 */
    var leadingSymbol: String? = null
        set(v) {
            if (field != v) {
                field = v
                changed()
            }
        }

    var onAccessibilityActivate: (() -> Unit)? = null

    val frame = RectF()

    // 覆盖 def.symbol 的图标名
    var symbolOverride: String? = null
        set(v) {
            if (field != v) {
                field = v
                changed()
            }
        }

    // 覆盖显示标题，同时作为屏幕阅读器播报名；null 用默认标题
    var titleOverride: String? = null
        set(v) {
            if (field != v) {
                field = v
                changed()
                labelChanged()
            }
        }

    /** 大写态：单个字母的字符键显示为大写。 */
    var uppercase: Boolean = false
        set(v) {
            if (field != v) {
                field = v
                changed()
                labelChanged()
            }
        }

    /**
     * 以下几项只依赖 def，懒算一次即可。
     */
    private val isSingleChar: Boolean by lazy {
        // Depends only on the action text, not on def.label; a multi-character Char action is
        // false.
        val c = def.action as? KeyAction.Char ?: return@lazy false
        graphemeCount(c.text) == 1
    }
    private val upperTitle: String? by lazy {
        // For example, the action "a" gives "A", while "1" (not a letter) and "ab" (two graphemes)
        // give null, so displayTitle falls back to def.label.
        if (!isSingleChar) return@lazy null
        val c = def.action as? KeyAction.Char ?: return@lazy null
        if (!Character.isLetter(c.text.first())) return@lazy null
        c.text.uppercase()
    }
    private val labelIsLong: Boolean by lazy {
        // For example, "abc" counts 3 and gets the 14.dp label size in draw.
        graphemeCount(def.label) > 2
    }
    private val labelIsDigits: Boolean by lazy {
        // The empty label is excluded because all() is true on an empty string.
        def.label.isNotEmpty() && def.label.all { it.isDigit() }
    }

    private fun isT9Key(): Boolean = def.action is KeyAction.T9

    private val displayTitle: String
        get() {
            // The uppercase form applies only when upperTitle exists, so digits and symbols ignore
            // uppercase.
            if (uppercase) upperTitle?.let { return it }
            return def.label
        }

    val title: String
        get() = titleOverride ?: displayTitle

    /** 无障碍播报标签：功能键说功能名（标签是图标），T9 键播报“数字 + 标签”。 */
    val accessibilityLabel: String
        get() = when {
            // Function keys are announced by role because their visible label may be an icon;
            // ReturnKey is the exception and speaks def.label, ignoring titleOverride.
            def.action == KeyAction.Backspace -> L("删除")
            def.action == KeyAction.Shift -> titleOverride ?: L("大写")
            def.action == KeyAction.Space -> L("空格")
            def.action == KeyAction.ReturnKey -> def.label
            def.action == KeyAction.Globe -> L("切换输入法")
            def.action == KeyAction.ToggleLanguage -> L("中英切换")
            def.action == KeyAction.Numbers -> L("数字")
            def.action == KeyAction.Symbols -> L("符号")
            // For a T9 key with digit 2 and label "abc" this yields "2 abc".
            def.action is KeyAction.T9 -> "${(def.action as KeyAction.T9).digit} ${def.label}"
            else -> titleOverride ?: displayTitle
        }

    /**
     * Returns the same capRect object on every call, so callers must copy it before the next read.
     * With all-zero frame the width is -2 × insetX.dp, which makes draw return early.
     */
    val capFrame: RectF
        get() {
            val insetY = 3
            capRect.set(
                frame.left + insetX.dp,
                frame.top + insetY.dp,
                frame.right - insetX.dp,
                frame.bottom - insetY.dp,
            )
            return capRect
        }
    private val capRect = RectF()

    internal fun draw(c: Canvas, context: Context, fill: Paint, text: Paint) {
        val cap = capFrame
        // This return comes before c.save(), so save and restore stay paired.
        if (cap.width() <= 0 || cap.height() <= 0) return
        val r = 8.dp

        val base = when (def.style) {
            KeyStyle.NORMAL -> if (isHighlighted) theme.keyPressed else theme.keyBackground
            // A function key that is pressed or accentActive takes the normal key background
            // instead of its own color.
            KeyStyle.FUNCTION -> if (isHighlighted || accentActive) theme.keyBackground else theme.functionKey
            KeyStyle.ACCENT -> if (isHighlighted) theme.accent.withAlpha(0.7) else theme.accent
        }
        // 先画下移 1dp 的阴影，再画键帽
        fill.color = theme.keyShadow
        // The shadow is the same rounded rect shifted 1dp down, so only a thin strip shows below
        // the cap once the cap is painted over it.
        c.drawRoundRect(cap.left, cap.top + 1.dp, cap.right, cap.bottom + 1.dp, r, r, fill)
        fill.color = base
        c.drawRoundRect(cap, r, r, fill)

        val textColor = if (def.style == KeyStyle.ACCENT) theme.accentText else theme.keyText
        val hintColor = if (def.style == KeyStyle.ACCENT) theme.accentText.withAlpha(0.85) else theme.hintText
        val muted = theme.hintText

        c.save()
        // From here on, all coordinates are relative to the cap's top-left corner until restore().
        c.translate(cap.left, cap.top)
        val w = cap.width()
        val h = cap.height()
        // 带副标题的 T9 分隔键：主标签偏上，副标题排在下方
        val hasSubtitleRow = def.subtitle != null && (def.action is KeyAction.T9 || def.action == KeyAction.T9Separator)
        text.color = textColor
        val labelSize: Float
        val typeface: Typeface
        when {
            isT9Key() -> {
                labelSize = 18.dp
                typeface = Typeface.DEFAULT
                drawLabelRect.set(4.dp, 0f, w - 4.dp, h)
            }
            hasSubtitleRow -> {
                labelSize = 17.dp
                typeface = Typeface.DEFAULT
                val t = h * 0.18f
                // The label band spans 18% to 68% of the height; the subtitle begins at 62%, just
                // below its center.
                drawLabelRect.set(0f, t, w, t + h * 0.50f)
                def.subtitle?.let { hint ->
                    text.typeface = Typeface.DEFAULT
                    text.color = muted
                    val bt = h * 0.62f
                    drawAuxRect.set(0f, bt, w, bt + 12.dp)
                    keyDrawFitText(c, text, hint, drawAuxRect, 9.dp, 1f)
                }
            }
            def.subtitle != null -> {
                labelSize = 15.dp
                typeface = typefaceMedium
                drawLabelRect.set(0f, 0f, w * 0.62f, h)
                // 副标题画在右下角
                text.typeface = Typeface.DEFAULT
                text.color = muted
                // The subtitle box spans 48% to 93% of the width, overlapping the label box (0 to
                // 62%) between 48% and 62%.
                drawAuxRect.set(w * 0.48f, h * 0.52f, w * 0.48f + w * 0.45f, h * 0.52f + 14.dp)
                keyDrawFitText(c, text, def.subtitle!!, drawAuxRect, 11.dp, 1f)
            }
            else -> {
                // Order decides ties: a single-character action on a normal key gets 23.dp even
                // when its label is digits.
                labelSize = when {
                    isSingleChar && def.style == KeyStyle.NORMAL -> 23.dp
                    labelIsDigits -> 17.dp
                    labelIsLong -> 14.dp
                    else -> 16.dp
                }
                typeface = Typeface.DEFAULT
                drawLabelRect.set(2.dp, 0f, w - 2.dp, h)
                // 单字母键主标签略微上移
                if (isSingleChar && def.style == KeyStyle.NORMAL) drawLabelRect.offset(0f, -1.dp)
            }
        }
        // 脚注画在底部，主标签随之上移
        footnote?.let { fn ->
            drawLabelRect.offset(0f, -4.dp)
            text.typeface = Typeface.DEFAULT
            text.color = muted
            drawAuxRect.set(0f, h - 14.dp, w, h - 3.dp)
            keyDrawFitText(c, text, fn, drawAuxRect, 9.dp, 1f)
        }
        // Subtitle and footnote drawing changed the paint's typeface and color, so both are reset
        // before the title.
        text.typeface = typeface
        text.color = textColor
        // The leading icon is drawn only for the default title, never when titleOverride is set or
        // the title is empty.
        val sym = if (titleOverride == null && title.length > 0) leadingSymbol?.let { KbBar.icon(context, it) } else null
        if (sym != null) {
            // 图标与标题作为一组在键内水平居中
            val szIcon = 14.dp
            val gap = 4.dp
            text.textSize = labelSize
            // The label is measured but capped so that icon, gap and label fit inside
            // drawLabelRect.
            val labelWidth = min(text.measureText(title), drawLabelRect.width() - szIcon - gap)
            // Centers the icon and label as one group across the full cap width; for example,
            // w=100, icon 14, gap 4 and label 40 give iconX 21 and a label starting at 39.
            val iconX = (w - (szIcon + gap + labelWidth)) / 2f
            val iconY = drawLabelRect.centerY()
            sym.setBounds(
                iconX.roundToInt(),
                (iconY - szIcon / 2f).roundToInt(),
                (iconX + szIcon).roundToInt(),
                (iconY + szIcon / 2f).roundToInt(),
            )
            sym.setTint(textColor.withAlpha(0.75))
            sym.draw(c)
            val lx = iconX + szIcon + gap
            // The label box is narrowed to the measured width so the title is fitted right after
            // the icon.
            drawLabelRect.set(lx, drawLabelRect.top, lx + labelWidth, drawLabelRect.bottom)
        }
        keyDrawFitText(c, text, title, drawLabelRect, labelSize, 0.5f)
        // 角标提示：仅普通键，回车键不画
        val showFnHint = showHint &&
            def.hint != null &&
            def.style == KeyStyle.NORMAL &&
            (def.action != KeyAction.Space || def.hint != null) &&
            def.action != KeyAction.ReturnKey
        // T9 keys put the hint in a band across the top of the cap; other normal keys put it in
        // the top-right corner, right-aligned.
        if (showFnHint && isT9Key()) {
            text.typeface = Typeface.DEFAULT
            text.color = hintColor
            drawAuxRect.set(0f, 3.dp, w, 3.dp + 11.dp)
            keyDrawFitText(c, text, def.hint!!, drawAuxRect, 9.dp, 1f)
        } else if (showFnHint) {
            text.typeface = Typeface.DEFAULT
            text.color = hintColor
            drawAuxRect.set(2.dp, 1.dp, w - 3.dp, 1.dp + 11.dp)
            keyDrawFitText(c, text, def.hint!!, drawAuxRect, 9.dp, 1f, Paint.Align.RIGHT)
        }

        // symbolOverride takes precedence over def.symbol; the icon is a 24dp square centered on
        // the cap and drawn after the label, so it lies on top of any title.
        val symbolKey = symbolOverride ?: def.symbol
        if (symbolKey != null) {
            KeyIcons.drawable(context, symbolKey)?.let { icon: Drawable ->
                val sz = 24.dpi
                val ix = ((w - sz) / 2f).roundToInt()
                val iy = ((h - sz) / 2f).roundToInt()
                icon.setBounds(ix, iy, ix + sz, iy + sz)
                icon.setTint(textColor)
                icon.draw(c)
            }
        }
        c.restore()
    }

    private companion object {
        /**
         * Scratch rectangles shared by all caps; each draw sets them before reading, so no values
         * carry over between keys.
         */
        val drawLabelRect = RectF()
        val drawAuxRect = RectF()
    }
}
