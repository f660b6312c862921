/*
 * A keyboard menu panel: a ScrollView holds a content frame of MenuCell views placed five per row,
 * with a back button pinned beneath it. setItems rebuilds every cell and requests layout. The
 * content frame's layout callback calls layoutCells with its width; layoutCells positions the
 * cells and returns the content height, which lets the ScrollView scroll. Tapping a cell reports
 * its item id through onTap, and the back button calls onBack. Each cell draws its own rounded
 * tile, tinted icon and shrink-to-fit title.
 */
package com.qualavia.midoo.keyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.widget.ScrollView
import com.qualavia.midoo.core.L

/** 菜单面板：菜单项按每行 5 格排列，底部为「返回键盘」按钮。 */
class MenuPanel(context: Context, var theme: KeyboardTheme) : PanelFrameLayout(context) {
    /**
     * A null on is drawn as off, and warn overrides both tile colours.
     */
    data class Item(var title: String, var symbol: String, var on: Boolean?, var id: String, var warn: Boolean = false)

    /** 点了某项的 id */
    var onTap: ((String) -> Unit)? = null
    /** 点了「返回键盘」 */
    var onBack: (() -> Unit)? = null

    private var items: List<Item> = emptyList()
    private var buttons: List<MenuCell> = emptyList()
    private val scroll = ScrollView(context)
    /**
     * The callback receives the frame width and returns the content size from layoutCells.
     */
    private val content = PanelFrameLayout(context) { w, _ -> layoutCells(w.toInt()) }
    private val backButton: PanelButton

    init {
        setBackgroundColor(theme.panelBackground)
        scroll.isVerticalScrollBarEnabled = true
        scroll.overScrollMode = View.OVER_SCROLL_ALWAYS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The thumb drawable setter exists only from Q onward; older versions keep the default
            // thumb. It is 35% white on dark themes and 35% black otherwise.
            scroll.verticalScrollbarThumbDrawable = ColorDrawable(withAlpha(if (theme.isDark) Color.WHITE else Color.BLACK, 0.35))
        }
        scroll.addView(content, matchWidth())
        addView(scroll)
        backButton = panelButton(context, L("返回键盘"), theme = theme) { onBack?.invoke() }
        addView(backButton)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Flashes the scrollbars 300 ms after attach to show the list scrolls. The attached check
        // skips this if the panel was detached during the delay.
        postDelayed({ if (isAttachedToWindow) scroll.awakenScrollBarsCompat() }, 300)
    }

    fun setItems(items: List<Item>) {
        this.items = items
        // Old cells are removed before new ones are added, and buttons is fully replaced, so
        // indices always match items.
        content.removeAllViews()
        buttons = items.mapIndexed { i, item ->
            MenuCell(context).also {
                it.contentDescription = item.title
                it.set(item, theme)
                // The id is read from the current items at tap time; the bounds check skips onTap
                // if items has become shorter.
                it.setOnClickListener { _ -> if (i < this.items.size) onTap?.invoke(this.items[i].id) }
                content.addView(it)
            }
        }
        content.requestLayout()
        setNeedsLayout()
    }

    override fun layoutFrames(w: Int, h: Int): Pair<Int, Int> {
        // The bottom 44.dp strip is reserved for the back button, and the scroll view gets the
        // rest of the height.
        val back = 44.dp
        setFrame(scroll, 0f, 0f, w.toFloat(), h - back)
        // The button is inset 12.dp on each side (width w - 24.dp), starts 4.dp below the strip
        // top and is back - 10.dp tall, leaving 6.dp beneath it.
        setFrame(backButton, 12.dp, h - back + 4.dp, w - 24.dp, back - 10.dp)
        return w to h
    }

    private fun layoutCells(w: Int): Pair<Int, Int> {
        val cols = 5
        val cellW = w.toFloat() / cols
        // Ceiling division: 7 items give (7+4)/5 = 2 rows, and zero items still reserve one row.
        val rows = maxOf(1, (buttons.size + cols - 1) / cols)
        val cellH = CELL_HEIGHT.dp
        buttons.forEachIndexed { i, b ->
            val col = i % cols
            val row = i / cols
            // For example, i=7 gives col 2 and row 1, so the cell sits at x = 2·cellW, y = 6.dp +
            // cellH.
            content.setFrame(b, col * cellW, 6.dp + row * cellH, cellW, cellH)
        }
        // Content height is 6.dp top padding + rows × 78.dp + 6.dp bottom, e.g. 2 rows give
        // 168.dp.
        return w to (6.dp + rows * cellH + 6.dp).toInt()
    }

    companion object {
        private const val CELL_HEIGHT = 78f
    }

    private class MenuCell(context: Context) : View(context) {
        private var item: Item? = null
        private var icon: Drawable? = null
        private val bg = Paint(Paint.ANTI_ALIAS_FLAG)
        private val text = KbBar.paint(12f)
        private val r = RectF()
        init { isClickable = true }

        fun set(item: Item, theme: KeyboardTheme) {
            this.item = item
            val on = item.on ?: false
            // Priority is warn colour, then accent when on, then the key background at 50% alpha
            // on dark themes.
            bg.color = if (item.warn) LearnStripView.WARN_COLOR else if (on) theme.accent else withAlpha(theme.keyBackground, if (theme.isDark) 0.5 else 1.0)
            icon = KbBar.icon(context, item.symbol)?.also { it.setTint(if (on) Color.WHITE else theme.keyText) }
            text.color = theme.keyText
            invalidate()
        }

        /**
         * Redraws on pressed-state changes so the dimmed layer in onDraw follows the finger.
         */
        override fun drawableStateChanged() { super.drawableStateChanged(); invalidate() }

        override fun onDraw(canvas: Canvas) {
            val item = item ?: return
            val w = width.toFloat()
            // Pressed cells draw into a layer at alpha 150/255; the restore at the end of onDraw
            // closes it.
            if (isPressed) canvas.saveLayerAlpha(0f, 0f, w, height.toFloat(), 150)
            // 居中圆角底（48×48，圆角 12）；图标在底块内居中，标题在底块下方
            val box = 48.dp
            r.set((w - box) / 2f, 4f.dp, (w - box) / 2f + box, 4f.dp + box)
            canvas.drawRoundRect(r, 12f.dp, 12f.dp, bg)
            icon?.let {
                val s = KbBar.iconBox(20f)
                val cx = r.centerX(); val cy = r.centerY()
                it.setBounds((cx - s / 2).toInt(), (cy - s / 2).toInt(), (cx + s / 2).toInt(), (cy + s / 2).toInt())
                it.draw(canvas)
            }
            // 标题：居中，超宽时缩小字号至能放下
            val maxW = w - 4f.dp; var ts = 12f.dp
            text.textSize = ts; var tw = text.measureText(item.title)
            // Shrinks the font in proportion: maxW 60 with tw 80 scales ts by 0.75, then the title
            // is re-measured so centring uses the new width.
            if (tw > maxW) { ts *= maxW / tw; text.textSize = ts; tw = text.measureText(item.title) }
            val fm = text.fontMetrics
            // Subtracting half of ascent plus descent puts the text's vertical centre 63 units (55
            // + 8) below the top.
            canvas.drawText(item.title, (w - tw) / 2f, 55.dp + 8.dp - (fm.ascent + fm.descent) / 2f, text)
            if (isPressed) canvas.restore()
        }
    }
}
