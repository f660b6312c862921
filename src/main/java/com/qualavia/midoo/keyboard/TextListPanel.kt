/*
 * Shows a titled panel with a back button, an optional action button and a scrolling list of text
 * rows, or an empty-state label when there are no rows. Callers pass rows in through setRows and
 * get taps back through the on* callbacks; each row callback receives that row's text. Only rows
 * within two row pitches of the viewport get a RowView. tileRows returns views that leave that
 * range to a spare pool and binds missing indexes through configure, reusing pooled views before
 * it makes new ones. rowViews is the state that tileRows fills and layoutRows positions.
 */
package com.qualavia.midoo.keyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextUtils
import android.view.Gravity
import android.widget.ScrollView
import com.qualavia.midoo.core.L

/**
 * 文本列表面板：标题 + 「返回」 + 右侧可选的动作按钮。`allowsEditing` 控制是否给列表条目加
 * 置顶📌/删除。列表（滚动容器）回收行视图：按滚动位置只绑定当前屏附近的一小段行。
 */
class TextListPanel(
    context: Context,
    var theme: KeyboardTheme,
    title: String,
    actionTitle: String?,
    emptyText: String,
    private val allowsEditing: Boolean,
) : PanelFrameLayout(context) {
    /**
     * configure reads pinned to add a pin prefix to the shown title and to switch the pin button's
     * symbol.
     */
    data class Row(var text: String, var pinned: Boolean)

    /** 点按行正文，回传该行文字。 */
    var onPick: ((String) -> Unit)? = null
    /** 点按置顶，回传该行文字（仅 [allowsEditing]）。 */
    var onPin: ((String) -> Unit)? = null
    /** 删除，回传该行文字（仅 [allowsEditing]）。 */
    var onDelete: ((String) -> Unit)? = null
    var onBack: (() -> Unit)? = null
    var onAction: (() -> Unit)? = null

    private val titleLabel = label(context, 15f, 600, theme.keyText)
    private val backButton: PanelButton
    private val actionButton: PanelButton
    private val emptyLabel = label(context, 14f, 400, theme.hintText)
    private val scroll = ScrollView(context)
    // 行视图回收：离屏行进复用池，新露出的行从池中取出再 `configure` 换文字；
    // 内容定高 `rows.size·行距`，行绝对定位于 `y = 下标·行距`。
    private val content: PanelFrameLayout
    /**
     * Maps an index in rows to the view bound to it; only indexes from the latest tileRows range
     * stay in it.
     */
    private val rowViews = HashMap<Int, RowView>()
    /**
     * Views here are hidden with GONE but remain children of content; the most recently pooled one
     * is reused first.
     */
    private val spareRows = ArrayList<RowView>()

    init {
        content = PanelFrameLayout(context) { w, _ -> layoutRows(w) }
        setBackgroundColor(theme.panelBackground)
        titleLabel.text = title
        titleLabel.gravity = Gravity.CENTER
        titleLabel.maxLines = 1
        titleLabel.ellipsize = TextUtils.TruncateAt.END
        addView(titleLabel)

        emptyLabel.text = emptyText
        emptyLabel.gravity = Gravity.CENTER
        addView(emptyLabel)

        scroll.addView(content, matchWidth())
        // 滚动只重贴当前可视行集合（含绑定表的增删），不重布局文字行。
        scroll.setOnScrollChangeListener { _, _, _, _, _ -> tileRows() }
        // 视口尺寸变了重贴，推迟到这一帧布局之后执行。
        scroll.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
            if (r - l == or - ol && b - t == ob - ot) return@addOnLayoutChangeListener
            scroll.post { tileRows() }
        }
        addView(scroll)

        backButton = panelButton(context, L("返回"), theme = theme) { onBack?.invoke() }
        addView(backButton)

        actionButton = panelButton(context, actionTitle ?: "", theme = theme) { onAction?.invoke() }
        // When actionTitle is null the button still exists with an empty title but takes no space
        // or taps.
        actionButton.visibility = if (actionTitle == null) GONE else VISIBLE
        addView(actionButton)
    }

    /**
     * 设定/刷新列表与空态。行视图经回收绑定（不逐行建），随后贴视口内行。
     */
    fun setRows(rows: List<Row>) {
        // Assigned before any rebinding, because configure and the row click handlers both read
        // rows.
        this.rows = rows
        // 解绑全部当前行进池，再重贴可视行。
        for (v in rowViews.values) { v.visibility = GONE; spareRows.add(v) }
        rowViews.clear()
        emptyLabel.visibility = if (rows.isEmpty()) VISIBLE else GONE
        content.requestLayout()
        setNeedsLayout() // 容器本身也重排（含 emptyLabel 显隐）
        tileRows()
    }

    private var rows: List<Row> = emptyList()

    // MARK: - 行回收池

    private class RowView(context: Context) : PanelFrameLayout(context) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        lateinit var textButton: PanelButton
        var pinButton: PanelButton? = null
        var deleteButton: PanelButton? = null
        // The click handlers read index at tap time, so a reused view reports the text of the row
        // it is bound to now.
        var index: Int = 0
        private val rect = RectF()

        init { setWillNotDraw(false) }

        override fun onDraw(canvas: Canvas) {
            rect.set(0f, 0f, width.toFloat(), height.toFloat())
            canvas.drawRoundRect(rect, 7.dp, 7.dp, paint)
        }

        override fun layoutFrames(w: Int, h: Int): Pair<Int, Int> {
            val wf = w.toFloat(); val hf = h.toFloat()
            // With editing, for example, the pin occupies wf-84dp to wf-44dp and the delete button
            // occupies wf-44dp to wf-4dp. The text runs from 12dp for wf-116dp, which leaves an
            // 8dp gap before the pin.
            val rightW = if (pinButton != null) 84.dp else 0f
            setFrame(textButton, 12.dp, 0f, wf - rightW - 20.dp, hf)
            pinButton?.let { setFrame(it, wf - 84.dp, 0f, 40.dp, hf) }
            deleteButton?.let { setFrame(it, wf - 44.dp, 0f, 40.dp, hf) }
            return w to h
        }
    }

    private fun makeRow(): RowView {
        val row = RowView(context).apply {
            // In dark themes the key background is drawn at 55% opacity.
            paint.color = withAlpha(theme.keyBackground, if (theme.isDark) 0.55 else 1.0)
        }
        val text = PanelButton(context).apply {
            alignLeft = true; maxLines = 2; fontSize = 15f
            titleColor = theme.keyText
            highlightedTitleColor = theme.hintText
            pressedAlpha = 1f
            // A pooled view can keep an index from an earlier, longer list; this check keeps a tap
            // from reading past the end of rows.
            onClick = { if (row.index < rows.size) onPick?.invoke(rows[row.index].text) }
        }
        row.textButton = text; row.addView(text)
        if (allowsEditing) {
            row.pinButton = PanelButton(context).apply {
                iconPointSize = 17f; tint = theme.hintText
                contentDescription = L("置顶")
                onClick = { if (row.index < rows.size) onPin?.invoke(rows[row.index].text) }
            }.also { row.addView(it) }
            row.deleteButton = PanelButton(context).apply {
                symbol = "trash"; iconPointSize = 17f; tint = theme.hintText
                contentDescription = L("删除条目")
                onClick = { if (row.index < rows.size) onDelete?.invoke(rows[row.index].text) }
            }.also { row.addView(it) }
        }
        content.addView(row)
        return row
    }

    private fun configure(v: RowView, i: Int) {
        val row = rows[i]
        v.index = i
        v.textButton.title = (if (row.pinned) "📌 " else "") + row.text
        v.textButton.contentDescription = L("条目 %@", row.text)
        v.pinButton?.symbol = if (row.pinned) "pin.slash" else "pin"
        v.visibility = VISIBLE
    }

    private fun tileRows() {
        val w = scroll.width
        val rowPitch = 52.dp + 6.dp
        val margin = 2 * rowPitch
        val lo = scroll.scrollY - margin
        val hi = scroll.scrollY + scroll.height + margin
        // Example: scrollY 0 and height 300dp give lo -116dp and hi 416dp. That yields first =
        // max(0, floor(-120/58)) = 0 and last = floor(412/58) = 7, capped at rows.size-1.
        val first = maxOf(0, kotlin.math.floor((lo - 4.dp) / rowPitch).toInt())
        val last = minOf(rows.size - 1, kotlin.math.floor((hi - 4.dp) / rowPitch).toInt())
        var changed = false
        // 离屏的还池；可见范围内缺的行取池/新建并绑定，以 `index` 进视图绑表。
        val it = rowViews.entries.iterator()
        while (it.hasNext()) {
            val e = it.next()
            // A zero scroll width releases every bound row, so nothing stays bound before the
            // first layout.
            if (e.key in first..last && w > 0) continue
            e.value.visibility = GONE; spareRows.add(e.value); it.remove(); changed = true
        }
        // An empty list gives last = -1, so no rows are bound.
        if (w <= 0 || first > last) { if (changed) content.requestLayout(); return }
        for (i in first..last) {
            if (!rowViews.containsKey(i)) {
                // Taking from the end makes removeAt cheap on an ArrayList.
                val v = if (spareRows.isEmpty()) makeRow() else spareRows.removeAt(spareRows.size - 1)
                configure(v, i); rowViews[i] = v; changed = true
            }
        }
        if (changed) content.requestLayout() // 可见行变了 → 重新给行算 frame
    }

    override fun layoutFrames(w: Int, h: Int): Pair<Int, Int> {
        val bh = 40.dp
        // The title is centred with 76dp left free on each side, where the back button (6dp to
        // 66dp) and the action button (w-66dp to w-6dp) sit.
        setFrame(titleLabel, 76.dp, 0f, w - 152.dp, bh)
        setFrame(backButton, 6.dp, 6.dp, 60.dp, bh - 10.dp)
        setFrame(actionButton, w - 66.dp, 6.dp, 60.dp, bh - 10.dp)
        setFrame(scroll, 0f, bh, w.toFloat(), h - bh)
        setFrame(emptyLabel, 30.dp, bh + 20.dp, w - 60.dp, h - bh - 40.dp)
        return w to h
    }

    // 给已绑定的行定位，并返回内容总尺寸（高 = 全部行的行距之和）。
    private fun layoutRows(w: Int): Pair<Int, Int> {
        val rowH = 52.dp
        val pitch = rowH + 6.dp
        // Row i's top is 4dp + i·58dp; for example, row 3 starts at 178dp.
        for ((i, v) in rowViews) content.setFrame(v, 8.dp, 4.dp + i * pitch, w - 16.dp, rowH)
        // The height counts all rows, not only the bound ones, so the scroll range is correct. For
        // example, 10 rows give 8dp + 580dp = 588dp.
        return w to (8.dp + rows.size * pitch).toInt()
    }
}
