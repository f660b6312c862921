/*
 * Draws a tappable keyboard panel button with an optional leading icon, a title and an optional
 * small top note. onDraw picks one of three layouts: left-aligned wrapping text, a centred
 * note-over-title column when there is a note but no icon, or a centred single line with the icon
 * before the title. Properties set through the redraw delegate drop the cached StaticLayout and
 * trigger a repaint. The pressed state picks the title colour in textPaint and fades the content
 * layer.
 */
package com.qualavia.midoo.keyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextUtils.TruncateAt
import android.view.View
import kotlin.math.max
import kotlin.properties.Delegates

/**
 * Tappable button. The title may wrap to multiple lines (`maxLines > 1`) and
 * can be ellipsized when it overflows a single line.
 */
open class PanelButton(context: Context) : View(context) {

    /**
     * Reacts only when the new value differs from the old one. It clears the cached layout so the
     * next alignLeft draw rebuilds it with the new settings, then invalidates.
     */
    private fun <T> redraw(v: T) = Delegates.observable(v) { _, o, n ->
        if (o != n) { textLayout = null; invalidate() }
    }
    @set:JvmName("setTitle") var title: String? by redraw(null)
    @set:JvmName("setIconPointSize") var iconPointSize: Float by redraw(16f)
    @set:JvmName("setFontSize") var fontSize: Float by redraw(15f)
    @set:JvmName("setFontWeight") var fontWeight: Int by redraw(400)
    @set:JvmName("setTitleColor") var titleColor: Int? by redraw(null)
    @set:JvmName("setHighlightedTitleColor") var highlightedTitleColor: Int? by redraw(null)
    @set:JvmName("setTint") var tint: Int by redraw(Color.BLACK)
    @set:JvmName("setFillColor") var fillColor: Int by redraw(Color.TRANSPARENT)
    @set:JvmName("setCornerRadius") var cornerRadius: Float by redraw(0f)
    @set:JvmName("setPressedAlpha") var pressedAlpha: Float by redraw(0.3f)
    @set:JvmName("setMaxLines") var maxLines: Int by redraw(1)
    @set:JvmName("setAlignLeft") var alignLeft: Boolean by redraw(false)
    @set:JvmName("setEllipsize") var ellipsize: TruncateAt by redraw(TruncateAt.END)
    /**
     * Plain property with no delegate, so assigning it causes no redraw. The click listener reads
     * it at click time, so a later assignment still takes effect.
     */
    @set:JvmName("setOnClick") var onClick: (() -> Unit)? = null

    /** Optional small line drawn above the title. */
    @set:JvmName("setTopNote") var topNote: String? by redraw(null)
    @set:JvmName("setTopNoteColor") var topNoteColor: Int by redraw(Color.GRAY)
    @set:JvmName("setTopNoteSize") var topNoteSize: Float by redraw(11f)

    /** Symbol name for a leading icon. */
    var symbol: String? = null
        set(v) {
            // Resolves the drawable once here rather than on every draw. textLayout is not
            // cleared; the alignLeft path rebuilds it anyway when the icon changes the available
            // width.
            if (field != v) { field = v; icon = KbBar.icon(context, v); invalidate() }
        }
    private var icon: Drawable? = null

    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private var textLayout: StaticLayout? = null
    private var textLayoutWidth = -1

    /**
     * Focus is turned off, so the button reacts to touch but cannot take keyboard focus.
     */
    init { isClickable = true; isFocusable = false; setOnClickListener { onClick?.invoke() } }

    private fun textPaint(): TextPaint {
        val p = KbBar.paint(fontSize, fontWeight)
        // While pressed: highlightedTitleColor, else titleColor, else tint. Otherwise titleColor,
        // else tint.
        p.color = if (isPressed) (highlightedTitleColor ?: titleColor) ?: tint
                  else (titleColor ?: tint)
        return p
    }

    /**
     * Gives 0 when there is no icon, so the layout maths below needs no separate no-icon branch.
     */
    private fun iconSize(): Float = if (icon == null) 0f else KbBar.iconBox(iconPointSize)

    fun fitWidth(): Float {
        val t = title.orEmpty()
        // Width of the icon box plus the title measured with the drawing font. It adds no padding
        // and ignores topNote and maxLines.
        return iconSize() + if (t.isEmpty()) 0f else KbBar.paint(fontSize, fontWeight).measureText(t)
    }

    /**
     * Repaints on press changes, because the title colour and layer alpha both read isPressed.
     */
    override fun drawableStateChanged() { super.drawableStateChanged(); invalidate() }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // The fill is drawn before saveLayerAlpha, so the pressed fade dims the content but not
        // the background.
        if (Color.alpha(fillColor) > 0) {
            bgPaint.color = fillColor
            rect.set(0f, 0f, w, h)
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, bgPaint)
        }
        val a = if (isPressed) pressedAlpha else 1f
        // For example, pressedAlpha 0.3 gives (0.3*255).toInt() = 76. Every return path after this
        // must restore to balance the saved layer.
        if (a < 1f) canvas.saveLayerAlpha(0f, 0f, w, h, (a * 255).toInt())

        val paint = textPaint()
        val t = title.orEmpty()
        val iconSize = iconSize()

        if (alignLeft) {
            // Left icon + wrapping, left-aligned text.
            var x = 0f
            icon?.let { ic ->
                ic.setTint(tint)
                ic.setBounds(0, ((h - iconSize) / 2).toInt(), iconSize.toInt(), ((h + iconSize) / 2).toInt())
                ic.draw(canvas)
                x = iconSize
            }
            // Clamped to at least 1 so the layout builder always gets a positive width, even when
            // the icon fills the view.
            val tw = max(1, (w - x).toInt())
            if (textLayout == null || textLayoutWidth != tw) {
                textLayout = StaticLayout.Builder.obtain(t, 0, t.length, paint, tw)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setMaxLines(maxLines)
                    .setEllipsize(if (maxLines > 1) TruncateAt.END else ellipsize)
                    .setIncludePad(false).build()
                textLayoutWidth = tw
            }
            val layout = textLayout!!
            // The cached layout keeps the paint it was built with. Because pressing does not
            // rebuild it, the current colour is copied in before each draw.
            layout.paint.color = paint.color
            canvas.save(); canvas.translate(x, (h - layout.height) / 2); layout.draw(canvas); canvas.restore()
        } else if (!topNote.isNullOrEmpty() && icon == null) {
            // Two-line column: small note + title below, centered.
            // Only when there is no leading icon — with an icon, fall through to
            // the single-line icon path so the glyph is always drawn.
            val notePaint = KbBar.paint(topNoteSize, 400).apply { color = topNoteColor }
            val note = TextUtils.ellipsize(topNote, notePaint, w, TruncateAt.END).toString()
            val txt = TextUtils.ellipsize(t, paint, w, ellipsize).toString()
            val nfm = notePaint.fontMetrics; val tfm = paint.fontMetrics
            val nh = nfm.descent - nfm.ascent; val th = tfm.descent - tfm.ascent
            // Centres the note and title as one block whose lines overlap by 2.dp; the title
            // baseline below is moved up by the same 2.dp.
            val top = (h - (nh + th) + 2.dp) / 2f
            canvas.drawText(note, (w - notePaint.measureText(note)) / 2f, top - nfm.ascent, notePaint)
            canvas.drawText(txt, (w - paint.measureText(txt)) / 2f, top + nh - 2.dp - tfm.ascent, paint)
        } else {
            // Centred, single line, with optional icon.
            var tw = if (t.isEmpty()) 0f else paint.measureText(t)
            // When icon plus title overflow, the title is ellipsized to the width left after the
            // icon and measured again before centring.
            if (iconSize + tw > w) {
                val avail = max(0f, w - iconSize)
                val display = TextUtils.ellipsize(t, paint, avail, ellipsize).toString()
                tw = paint.measureText(display)
                drawLine(canvas, display, paint, iconSize, tw, w, h)
                // Restores the alpha layer here because this early return skips the restore at the
                // end.
                if (a < 1f) canvas.restore()
                return
            }
            drawLine(canvas, t, paint, iconSize, tw, w, h)
        }
        if (a < 1f) canvas.restore()
    }

    private fun drawLine(canvas: Canvas, t: String, paint: TextPaint, iconSize: Float, tw: Float, w: Float, h: Float) {
        // Centres icon and text as a group. For example, w=100, icon 20 and text 40 give x=20, so
        // the icon spans 20..40 and the text starts at 40.
        var x = (w - iconSize - tw) / 2
        icon?.let { ic ->
            ic.setTint(tint)
            ic.setBounds(x.toInt(), ((h - iconSize) / 2).toInt(), (x + iconSize).toInt(), ((h + iconSize) / 2).toInt())
            ic.draw(canvas)
            x += iconSize
        }
        if (t.isNotEmpty()) {
            val fm = paint.fontMetrics
            // Puts the baseline so the glyph box is centred. For example, h=40, ascent=-14 and
            // descent=4 give a baseline of 20+5=25.
            canvas.drawText(t, x, h / 2 - (fm.ascent + fm.descent) / 2, paint)
        }
    }
}
