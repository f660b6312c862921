package com.qualavia.midoo.keyboard

import android.content.Context
import android.widget.ScrollView

/** 侧栏竖列表（九宫格音节、展开候选的音节列）：一行一项，点按回传下标。 */
class SideListView(context: Context, var theme: KeyboardTheme) : PanelFrameLayout(context) {

    var onSelect: ((Int) -> Unit)? = null

    private val scroll = ScrollView(context)
    private val content = PanelFrameLayout(context) { w, _ -> layoutRows(w) }
    private val rows = mutableListOf<PanelButton>()

    init {
        scroll.isVerticalScrollBarEnabled = false
        scroll.addView(content, matchWidth())
        addView(scroll)
    }

    fun setItems(items: List<String>) {
        content.removeAllViews()
        rows.clear()
        items.forEachIndexed { i, text ->
            rows += panelButton(context, text, theme = theme) { onSelect?.invoke(i) }.also { content.addView(it) }
        }
        scroll.scrollTo(0, 0)
        content.requestLayout()
        setNeedsLayout()
    }

    override fun layoutFrames(w: Int, h: Int): Pair<Int, Int> {
        setFrame(scroll, 0f, 0f, w.toFloat(), h.toFloat())
        return w to h
    }

    private fun layoutRows(w: Int): Pair<Int, Int> {
        val rowH = 40.dp
        rows.forEachIndexed { i, b -> content.setFrame(b, 0f, i * rowH, w.toFloat(), rowH - 4.dp) }
        return w to (rows.size * rowH).toInt()
    }
}
