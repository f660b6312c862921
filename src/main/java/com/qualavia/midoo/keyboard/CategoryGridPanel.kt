/*
 * Shows categories of short strings as a tab strip in a bottom utility bar, above a scrollable
 * grid of cells; tapping a cell passes that cell's string to onPick. select() is the single switch
 * point: it recolors the tab buttons and hands the chosen category's items to GridCells, whose tap
 * index is mapped back through categories[selected]. layoutFrames positions the scroll view, the
 * bar buttons and the tab strip, while layoutTabs gives the tab content its scrollable width. The
 * init block must build the tab buttons before select(0), because select colors the buttons
 * already in tabButtons.
 */
package com.qualavia.midoo.keyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityNodeProvider
import android.widget.HorizontalScrollView
import android.widget.ScrollView

import com.qualavia.midoo.core.L
import com.qualavia.midoo.core.L10n

import kotlin.math.abs

/// Emoji / kaomoji panel: a horizontally scrollable category tab strip plus a
/// tap-to-insert cell grid (kaomoji render at 3 columns) and a bottom utility
/// bar (back · tabs · delete · optional send). Content is supplied as a generic
/// `(title, items)` list, so the same panel serves emoji and kaomoji data sets.
class CategoryGridPanel(
    context: Context,
    var theme: KeyboardTheme,
    private var categories: List<Pair<String, List<String>>>,
    private val columns: Int,
    private val cellFontSize: Float
) : PanelFrameLayout(context) {
    var onPick: ((String) -> Unit)? = null
    var onBack: (() -> Unit)? = null
    var onBackspace: (() -> Unit)? = null
    /**
     * Kept private and read at click time by the send button's closure, so a later setSendButton
     * call replaces the action as well as the button.
     */
    private var onSend: (() -> Unit)? = null

    private val scroll = ScrollView(context)
    private val grid = GridCells(context)
    private val tabs = HorizontalScrollView(context)
    /**
     * The size lambda forwards to layoutTabs, so the tab content's size comes from the measured
     * tab titles rather than from its children.
     */
    private val tabContent = PanelFrameLayout(context) { _, h -> layoutTabs(h) }
    private var tabButtons: List<PanelButton> = emptyList()
    private val backButton: PanelButton
    private val deleteButton: PanelButton

    /**
     * Only select() writes this, after a bounds check, but updateCategories can leave it pointing
     * past a shorter list when that list is empty.
     */
    var selected: Int = 0
        private set
    private var sendButton: PanelButton? = null

    init {
        setBackgroundColor(theme.panelBackground)
        scroll.addView(grid, matchWidth())
        addView(scroll)

        tabs.isHorizontalScrollBarEnabled = false
        tabs.addView(tabContent, matchHeight())
        addView(tabs)

        backButton = panelButton(context, L("返回"), theme = theme) { onBack?.invoke() }
        deleteButton = panelButton(context, null, "delete.left", theme) { onBackspace?.invoke() }
        deleteButton.contentDescription = L("删除")
        addView(backButton)
        addView(deleteButton)

        // The bounds check covers a stale selected index after updateCategories and a tap index
        // beyond the current category's items.
        grid.onTap = { index ->
            if (selected < categories.size && index < categories[selected].second.size) {
                onPick?.invoke(categories[selected].second[index])
            }
        }
        rebuildTabs()
        select(0)
    }

    /// Place a trailing accent-colored send button in the utility bar, replacing
    /// any previous one.
    fun setSendButton(title: String, action: () -> Unit) {
        sendButton?.let { removeView(it) }
        val b = panelButton(context, title, theme = theme) { onSend?.invoke() }
        b.fillColor = theme.accent
        b.titleColor = theme.accentText
        b.tint = theme.accentText
        addView(b)
        sendButton = b
        onSend = action
        setNeedsLayout()
    }

    fun updateCategories(c: List<Pair<String, List<String>>>) {
        categories = c
        rebuildTabs()
        // Clamps the old selection to the new list, e.g. selected 5 with 3 categories becomes
        // select(2); with an empty list this is select(-1), which returns at once and leaves the
        // old grid content in place.
        select(minOf(selected, c.size - 1))
    }

    private fun rebuildTabs() {
        tabContent.removeAllViews()
        tabButtons = categories.mapIndexed { i, (title, _) ->
            PanelButton(context).apply {
                this.title = L10n.lookup(title)
                fontSize = 14f
                cornerRadius = 13.dp
                pressedAlpha = 1f
                onClick = { select(i) }
            }.also { tabContent.addView(it) }
        }
    }

    fun select(i: Int) {
        // Out-of-range indices are ignored, so tab colors, grid content and selected stay
        // unchanged.
        if (i < 0 || i >= categories.size) return
        selected = i
        tabButtons.forEachIndexed { index, b ->
            val active = index == i
            b.fillColor = if (active) theme.accent else Color.TRANSPARENT
            b.titleColor = if (active) Color.WHITE else theme.keyText
        }
        val items = categories[i].second
        // Categories whose first item is longer than three graphemes (kaomoji,
        // symbol strings) use a 3-column grid with fixed-height rows; the rest
        // use the configured column count.
        val kaomojiLike = items.firstOrNull()?.let { KbBar.graphemeCount(it) > 3 } ?: false
        grid.set(items, if (kaomojiLike) 3 else columns, kaomojiLike, cellFontSize, theme)
        // Each category starts at the top of the grid rather than at the previous category's
        // scroll offset.
        scroll.scrollTo(0, 0)
        tabContent.requestLayout()
        setNeedsLayout()
    }

    override fun layoutFrames(w: Int, h: Int): Pair<Int, Int> {
        val bottomBar = 42.dp
        // The grid takes everything above a 42dp bar; bar buttons sit 5dp below its top edge and
        // are 32dp tall.
        val stripH = h - bottomBar
        setFrame(scroll, 0f, 0f, w.toFloat(), stripH)
        // Buttons are placed right to left: the optional send button takes 60dp plus a 6dp gap,
        // then delete is placed left of whatever remains.
        var rightX = w - 6.dp
        sendButton?.let {
            setFrame(it, rightX - 60.dp, stripH + 5.dp, 60.dp, bottomBar - 10.dp)
            rightX -= 66.dp
        }
        setFrame(deleteButton, rightX - 56.dp, stripH + 5.dp, 56.dp, bottomBar - 10.dp)
        setFrame(backButton, 6.dp, stripH + 5.dp, 56.dp, bottomBar - 10.dp)
        val tabsX = 68.dp
        // Tabs fill the gap from just right of the back button (6dp + 56dp + 6dp = 68dp) to 6dp
        // before the delete button; at a width of 360dp with no send button this is 354 − 56 − 6 −
        // 68 = 224dp, clamped to zero on narrow screens.
        val tabsW = maxOf(0f, rightX - 56.dp - 6.dp - tabsX)
        setFrame(tabs, tabsX, stripH, tabsW, bottomBar)
        return w to h
    }

    /// tabContent's natural size for the HorizontalScrollView. Widths are
    /// measured with the same font the buttons draw (14sp).
    private fun layoutTabs(h: Int): Pair<Int, Int> {
        val font = KbBar.paint(14f)
        var x = 0f
        for (b in tabButtons) {
            val text = b.title ?: ""
            // Each tab is its text width plus 22dp of padding, with 4dp between tabs; the returned
            // width includes one trailing 4dp gap.
            val bw = font.measureText(text) + 22.dp
            tabContent.setFrame(b, x, 8.dp, bw, 26.dp)
            x += bw + 4.dp
        }
        // Falls back to the 42dp bar height when no height has been given yet.
        return x.toInt() to (if (h > 0) h else 42.dpi)
    }

    /// Content grid. Cells are only drawn here — full-cell press highlights
    /// and tap picking happen on this single view instead of one Button per item.
    private class GridCells(context: Context) : View(context) {
        var onTap: ((Int) -> Unit)? = null
        private var items: List<String> = emptyList()
        private var cols = 8
        private var theme: KeyboardTheme? = null
        private var kaomoji = false
        private var fontSize = 28f
        /**
         * A zero entry means not yet fitted; the array is replaced in set() and zeroed when the
         * width changes.
         */
        private var sizes = FloatArray(0)  // per-item fitted size cache
        private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        /**
         * Index of the cell drawn in the pressed color, or -1 for none.
         */
        private var pressed = -1
        private var downX = 0f
        private var downY = 0f
        private val slop = ViewConfiguration.get(context).scaledTouchSlop
        // Scratch rect for the visibility check of virtual accessibility cells.
        private val visRect = Rect()

        // Per-cell virtual accessibility nodes over the one drawn grid; TalkBack
        // reads and taps each item via its text. Rebuilt on set().
        private val a11y = KbVirtualA11y(
            this,
            // count
            { items.size },
            // rectFor
            { i, out ->
                val w = cw(); val hh = ch()
                // Uses the same 4dp inset and cell size as onDraw and indexAt, so accessibility
                // bounds line up with what is drawn and hit-tested.
                out.set(4.dp + (i % cols) * w, 4.dp + (i / cols) * hh,
                    4.dp + (i % cols) * w + w, 4.dp + (i / cols) * hh + hh)
            },
            // textFor
            { i -> if (i in items.indices) items[i] else "" },
            // hitTest
            { x, y -> indexAt(x, y) },
            // activate
            { i -> if (i in items.indices) onTap?.invoke(i) },
            false,
            // isVisible: only rows inside the scroll viewport are exposed.
            { i ->
                val hh = ch()
                val ry = 4.dp + (i / cols) * hh
                // A row counts as visible when any part of it overlaps the part of this view not
                // clipped by the scroll view.
                getLocalVisibleRect(visRect) && ry + hh > visRect.top && ry < visRect.bottom
            }
        )

        init {
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }

        override fun getAccessibilityNodeProvider(): AccessibilityNodeProvider = a11y
        override fun dispatchHoverEvent(event: MotionEvent): Boolean =
            a11y.dispatchHover(event) || super.dispatchHoverEvent(event)

        fun set(items: List<String>, cols: Int, kaomoji: Boolean, fontSize: Float, theme: KeyboardTheme) {
            // The accessibility provider is reset before the item list changes, so the per-cell
            // nodes are rebuilt for the new items.
            a11y.reset()
            this.items = items; this.cols = cols; this.kaomoji = kaomoji
            this.fontSize = fontSize; this.theme = theme
            sizes = FloatArray(items.size)
            pressed = -1
            // The row count and row height change with the items, so the measured height must be
            // recomputed, not just redrawn.
            requestLayout()
            invalidate()
            a11y.invalidateRoot()
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            // Fitted sizes depend on the cell width.
            if (w != oldw) sizes.fill(0f)
        }

        private fun cw(): Float = (width - 8.dp) / cols.toFloat()
        /**
         * Kaomoji rows are a fixed 44dp; other rows are 90% of the cell width, so cells stay
         * slightly wider than tall.
         */
        private fun ch(): Float = if (kaomoji) 44.dp else cw() * 0.9f

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val w = MeasureSpec.getSize(widthMeasureSpec)
            val cellW = (w - 8.dp) / cols.toFloat()
            val cellH = if (kaomoji) 44.dp else cellW * 0.9f
            // Rounds the row count up; 10 items in 8 columns give 2 rows, for a height of 8dp plus
            // twice the cell height.
            val rows = (items.size + cols - 1) / cols
            setMeasuredDimension(w, (8.dp + rows * cellH).toInt())
        }

        /// Fitted text size per cell, cached.
        private fun sizeFor(index: Int, cw: Float): Float {
            val cached = sizes[index]
            if (cached > 0f) return cached
            val item = items[index]
            // Long items start at 15dp and others at the configured size, then shrink to fit the
            // cell but never below half; for example 30px text 60px wide in a 40px cell becomes 30
            // × 40 / 60 = 20px.
            var size = (if (KbBar.graphemeCount(item) > 3) 15f else fontSize).dp
            paint.textSize = size
            val w = paint.measureText(item)
            if (w > cw) size = maxOf(size * 0.5f, size * cw / w)
            sizes[index] = size
            return size
        }

        override fun onDraw(canvas: Canvas) {
            val th = theme ?: return
            if (items.isEmpty()) return
            val cw = cw(); val ch = ch()
            val clip = canvas.clipBounds
            // Only rows that meet the clip rectangle are drawn, which keeps long grids cheap
            // inside the scroll view.
            val firstRow = maxOf(0, ((clip.top - 4.dp) / ch).toInt())
            val lastRow = ((clip.bottom - 4.dp) / ch).toInt()
            paint.typeface = KbBar.typeface(400)
            for (row in firstRow..lastRow) {
                for (col in 0 until cols) {
                    val index = row * cols + col
                    // Indices grow row by row, so once one is past the end every later one is too,
                    // and drawing can stop.
                    if (index >= items.size) return
                    paint.textSize = sizeFor(index, cw)
                    paint.color = if (index == pressed) th.hintText else th.keyText
                    val x = 4.dp + col * cw
                    val y = 4.dp + row * ch
                    val fm = paint.fontMetrics
                    // Centers the text vertically by offsetting the cell middle by half of ascent
                    // plus descent.
                    val baseline = y + ch / 2f - (fm.ascent + fm.descent) / 2f
                    canvas.drawText(items[index], x + cw / 2f - paint.measureText(items[index]) / 2f,
                        baseline, paint)
                }
            }
        }

        private fun indexAt(x: Float, y: Float): Int {
            val col = ((x - 4.dp) / cw()).toInt()
            val row = ((y - 4.dp) / ch()).toInt()
            // The explicit x and y checks are needed because toInt truncates toward zero, so a
            // point just inside the 4dp margin would otherwise map to column or row 0.
            if (x < 4.dp || y < 4.dp || col >= cols) return -1
            val index = row * cols + col
            return if (index < items.size) index else -1
        }

        override fun onTouchEvent(e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.x; downY = e.y
                    pressed = indexAt(e.x, e.y)
                    invalidate()  // full-cell highlight
                }
                MotionEvent.ACTION_MOVE ->
                    if (pressed >= 0 && (abs(e.x - downX) > slop || abs(e.y - downY) > slop)) {
                        pressed = -1
                        invalidate()  // drag: scroll or cancel, never insert
                    }
                MotionEvent.ACTION_UP -> {
                    val p = pressed
                    pressed = -1
                    invalidate()
                    // A pick fires only when the finger lifts over the same cell it went down on.
                    if (p >= 0 && indexAt(e.x, e.y) == p) onTap?.invoke(p)
                }
                MotionEvent.ACTION_CANCEL -> { pressed = -1; invalidate() }
            }
            // Every event is consumed so this view keeps getting the rest of the gesture after
            // ACTION_DOWN.
            return true
        }
    }
}
