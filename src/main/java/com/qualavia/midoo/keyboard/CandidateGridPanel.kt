/*
 * Shows an expanded candidate panel: a scrolling, wrapping grid of candidate buttons in the
 * middle, a syllable column on the left when syllables exist, and four action buttons stacked on
 * the right. setSyllables and setCandidates store their data and request layout. layoutFrames then
 * places the three regions, and the inner content's own layout callback runs layoutCells to size
 * and wrap the cells. Cell buttons are created on demand, reused and hidden when unused.
 * meaningProvider is read inside setCandidates, so it must be set before candidates arrive for
 * notes to appear.
 */
package com.qualavia.midoo.keyboard

import android.content.Context
import android.view.View
import android.widget.ScrollView
import com.qualavia.midoo.core.L
import com.qualavia.midoo.engine.Candidate
import kotlin.math.ceil

/**
 * 展开候选面板：右侧 4 副功能键（收起/删除/重输/确定），中间候选格子流。
 * 有音节时在最左侧显示一列音节。
 */
@Suppress("UseRequire")
class CandidateGridPanel(context: Context, var theme: KeyboardTheme) : PanelFrameLayout(context) {

    var onSelect: ((Int) -> Unit)? = null
    var onSyllable: ((Int) -> Unit)? = null
    var onBackspace: (() -> Unit)? = null
    var onClear: (() -> Unit)? = null
    var onConfirm: (() -> Unit)? = null
    var onClose: (() -> Unit)? = null

    private val scroll = ScrollView(context)
    /**
     * The callback ignores the given height and returns layoutCells' result as the content size,
     * which is what gives the ScrollView its scrollable height.
     */
    private val content = PanelFrameLayout(context) { w, h -> layoutCells(w) }
    private val cells = mutableListOf<PanelButton>()
    private var candidates: List<Candidate> = emptyList()
    /**
     * Only the first shownCount cells are laid out, so hidden reused cells never affect wrapping
     * or content height.
     */
    private var shownCount = 0

    private val syllableList = SideListView(context, theme)
    private var syllables: List<String> = emptyList()

    private val sideButtons = listOf(
        panelButton(context, null, "chevron.up", theme) { onClose?.invoke() },
        panelButton(context, null, "delete.left", theme) { onBackspace?.invoke() },
        panelButton(context, L("重输"), null, theme) { onClear?.invoke() },
        panelButton(context, L("确定"), null, theme) { onConfirm?.invoke() },
    )

    init {
        setBackgroundColor(theme.panelBackground)
        scroll.setVerticalScrollBarEnabled(true)
        scroll.addView(content, matchWidth())
        addView(scroll)

        syllableList.visibility = View.GONE
        syllableList.onSelect = { i -> onSyllable?.invoke(i) }
        addView(syllableList)

        sideButtons[0].contentDescription = L("收起候选")
        sideButtons[1].contentDescription = L("删除")
        sideButtons.forEach { addView(it) }
    }

    fun setSyllables(items: List<String>) {
        syllables = items
        syllableList.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        syllableList.setItems(items)
        setNeedsLayout()
    }

    fun setCandidates(c: List<Candidate>) {
        candidates = c
        // At most 150 buttons are shown, while candidates keeps the full list.
        val list = c.take(150)
        while (cells.size < list.size) {
            val btn = PanelButton(context).apply {
                highlightedTitleColor = theme.hintText
                pressedAlpha = 1.0f
                fillColor = theme.keyBackground.withAlpha(if (theme.isDark) 0.5 else 0.9)
                cornerRadius = 5.dp
                // The index is fixed when the button is created and equals its position in cells,
                // so a reused button always reports that slot to onSelect.
                val idx = cells.size
                onClick = { onSelect?.invoke(idx) }
            }
            content.addView(btn)
            cells.add(btn)
        }
        for ((i, btn) in cells.withIndex()) {
            // Cells are never removed; those beyond the current list are only hidden.
            if (i >= list.size) {
                btn.visibility = View.GONE
                continue
            }
            val cand = list[i]
            btn.visibility = View.VISIBLE
            btn.title = cand.text
            btn.fontSize = 20f
            btn.fontWeight = if (i == 0) 600 else 400
            btn.titleColor = if (i == 0) theme.candidateHighlight else theme.candidateText
            btn.tint = btn.titleColor!!
            val meaning = if (cand.kind == Candidate.Kind.ENGLISH) meaningProvider?.invoke(cand) else null
            if (!meaning.isNullOrEmpty()) {
                // A meaning longer than 8 code points is cut to its first 7 characters plus an
                // ellipsis, so a 10-character meaning shows 7 characters then "…".
                btn.topNote = if (meaning.codePointCount(0, meaning.length) > 8) meaning.take(7) + "…" else meaning
                btn.topNoteColor = theme.hintText
                // The title font drops to 18 when a note is shown, matching the 18-point paint
                // that layoutCells measures with.
                btn.fontSize = 18f
                btn.contentDescription = Lnum("展开候选%lld %@", i + 1, cand.text) + " " + meaning
            } else {
                btn.topNote = null
                btn.contentDescription = Lnum("展开候选%lld %@", i + 1, cand.text)
            }
        }
        shownCount = list.size
        // Each new list starts scrolled to the top.
        scroll.scrollTo(0, 0)
        content.requestLayout()
        setNeedsLayout()
    }

    var meaningProvider: ((Candidate) -> String?)? = null

    override fun layoutFrames(w: Int, h: Int): Pair<Int, Int> {
        val sideW = 58.dp
        // The syllable column takes 56dp only while syllables is non-empty; otherwise the grid
        // starts at the left edge.
        val listW = if (syllables.isEmpty()) 0f else 56.dp
        setFrame(syllableList, 4.dp, 5.dp, listW - 6.dp, h - 10.dp)
        setFrame(scroll, listW, 0f, w - sideW - listW, h.toFloat())
        // The height minus 10dp of margin is split into four equal slots, one per side button.
        val bh = (h - 10.dp) / 4f
        sideButtons.forEachIndexed { i, b -> setFrame(b, w - sideW + 3.dp, i * bh + 5.dp, sideW - 8.dp, bh - 6.dp) }
        return w to h
    }

    /** 按真实宽度铺候选格（上限 5 列），流式换行，自设 content 高度供 ScrollView 滚动。 */
    private fun layoutCells(width: Int): Pair<Int, Int> {
        val w = width.toFloat()
        val cols = 5
        val colW = (w - 8.dp) / cols
        val rowH = 46.dp
        val gap = 4.dp
        var x = gap
        var y = gap
        val candPaint = KbBar.paint(20f)
        for (i in 0 until shownCount) {
            val btn = cells[i]
            val topNote = btn.topNote
            val nat = if (!topNote.isNullOrEmpty())
                maxOf(KbBar.paint(11f).measureText(topNote), KbBar.paint(18f).measureText(btn.title ?: "")) + 18.dp
            else candPaint.measureText(btn.title ?: "") + 18.dp
            // Span is the natural width divided by column width, rounded up and capped at 5; with
            // nat 70dp and colW 60dp the cell spans 2 columns.
            val span = minOf(cols, ceil(nat / colW).toInt())
            val cellW = span * colW
            // A cell that would pass 3dp short of the right edge starts a new row at the left.
            if (x + cellW > w - 3.dp) { x = gap; y += rowH }
            content.setFrame(btn, x + 2.5f.dp, y + 3.dp, cellW - 5.dp, rowH - 6.dp)
            x += cellW
        }
        // Height is the last row's bottom plus a gap, so even zero cells yield one row of height.
        return width to (y + rowH + gap).toInt()
    }
}
