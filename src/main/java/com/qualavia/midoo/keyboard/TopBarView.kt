/*
 * Draws the keyboard's top bar in one of three modes: a row of tool circles, a paste chip row with
 * optional reply and translate chips, or a preedit label beside a horizontally scrolling candidate
 * row with an expand or close button. showToolbar, showPasteChip, show and holdForPending switch
 * between these modes and share the visibility flags and the candidate lists. show either keeps
 * the drawn bar or rebuilds it through rebuildCandidates. rebuildCandidates paints enough cells to
 * cover the width and then fills the rest in timed batches, or fills them all at once when a drag
 * begins. configure builds each cell's one or two text lines, buttonWidth measures them, and
 * layoutCandidates places the cells side by side. CandidateCell reads its own taps, long presses
 * and upward swipes.
 */
package com.qualavia.midoo.keyboard

import android.content.Context
import android.graphics.Canvas
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import com.qualavia.midoo.core.L
import com.qualavia.midoo.core.L10n
import com.qualavia.midoo.engine.Candidate
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/** The candidate bar: toolbar, paste chips, preedit and the scrolling candidate row. */
class TopBarView(context: Context, theme: KeyboardTheme) : PanelFrameLayout(context) {

    /**
     * Each tool's ordinal indexes toolHidden and toolButtons. The first entry gets the accent tint
     * and the leading slot, and layout packs the rest from the trailing edge in reverse, so the
     * last entry sits rightmost.
     */
    enum class Tool(val symbol: String) {
        MENU("square.grid.2x2"), VOICE("mic"), EMOJI("face.smiling"),
        CLIPBOARD("doc.on.clipboard"), AI("sparkles"), DISMISS("keyboard.chevron.compact.down");

        /**
         * Used as the content description of each tool button built in init.
         */
        val accessibility: String
            get() = when (this) {
                MENU -> L("菜单"); VOICE -> L("语音输入"); EMOJI -> L("表情")
                CLIPBOARD -> L("剪贴板"); AI -> L("AI帮写"); DISMISS -> L("收起键盘")
            }
    }

    var onTool: ((Tool) -> Unit)? = null
    /**
     * Receives the cell's index, which is its position in candidates.
     */
    var onSelect: ((Int) -> Unit)? = null
    var onExpand: (() -> Unit)? = null
    var onCloseAssociation: (() -> Unit)? = null
    var onPaste: (() -> Unit)? = null
    var onDismissPaste: (() -> Unit)? = null
    /** Clipboard chips shown with actions: reply / translate the copied text. */
    var onClipReply: (() -> Unit)? = null
    var onClipTranslate: (() -> Unit)? = null
    var onClipPolish: (() -> Unit)? = null
    var onLookupCandidate: ((Int) -> Unit)? = null

    /** Provides the gloss shown with a Han candidate in learning mode. */
    var glossProvider: ((Candidate, Int) -> String?)? = null

    /** Per-candidate meaning shown with an English candidate in learning mode. */
    var meaningProvider: ((Candidate) -> String?)? = null

    /** Fired when a candidate showing a gloss is swiped up in learning mode. */
    var onSelectEnglish: ((Int) -> Unit)? = null

    /** Indices of the candidates currently showing a gloss line. */
    private val glossShown = mutableSetOf<Int>()
    /** Whether any visible candidate has a gloss line. */
    val hasGloss: Boolean get() = glossShown.isNotEmpty()

    /**
     * Holds the full list passed to show, which can exceed barLimit. showToolbar and
     * holdForPending reset it to empty.
     */
    var candidates: List<Candidate> = emptyList()
        private set
    var isAssociation = false
        private set
    var isShowingPaste = false
        private set
    /**
     * Setting it runs applyTheme, which recolours and re-measures the cells already in the row.
     */
    var theme: KeyboardTheme = theme
        set(value) { field = value; applyTheme() }

    /** 候选栏 字号: 0 小, 1 中, 2 大. */
    var fontLevel: Int = 1
        set(value) { if (value != field) { field = value; barDrawn = false } }

    /** 英词候选字号: 0 小, 1 中, 2 大. */
    var englishFontLevel: Int = 1
        set(value) { if (value != field) { field = value; barDrawn = false } }

    /** 学习模式 双行候选. */
    var learningMode: Boolean = false
        set(value) { if (value != field) { field = value; barDrawn = false } }

    /** 词上意在词下: the gloss line goes below the word. */
    var glossBelow: Boolean = false
        set(value) { if (value != field) { field = value; barDrawn = false } }

    private val toolButtons = mutableListOf<PanelButton>()
    private val pasteChip = PanelButton(context)
    private val pasteClose = PanelButton(context)
    private val preeditLabel = PreeditLabel(context)
    private val scroll = BarScroll(context)
    /**
     * The content frame's layout callback is layoutCandidates, so the width it returns becomes the
     * scroll extent.
     */
    private val content = PanelFrameLayout(context) { _, h -> layoutCandidates(h) }
    private val expandButton = PanelButton(context)

    /**
     * candidateButtons and buttonWidths are parallel and indexed by candidate position.
     * candidateButtons is always a prefix of buttonPool in the same order, so buttonPool[i] is the
     * cell that last showed candidate i.
     */
    private val candidateButtons = mutableListOf<CandidateCell>()
    private val buttonWidths = mutableListOf<Float>()
    // Candidate cells are recycled instead of rebuilt.
    private val buttonPool = mutableListOf<CandidateCell>()
    /**
     * Set only at the end of show. Any font, mode or theme change, showToolbar and holdForPending
     * clear it. That blocks the fast path and cell reuse in show, and it also stops fillRemaining.
     */
    private var barDrawn = false
    /** Number of candidates the current bar draws, capped at 30. */
    private var barTotal = 0
    /**
     * The one pending fill Runnable. It is removed before another is scheduled and whenever the
     * bar is cleared or detached.
     */
    private var fillWork: Runnable? = null

    // Paste chip with actions: polish, reply and translate.
    private var showsClipActions = false
    private val clipReplyChip = PanelButton(context)
    private val clipTranslateChip = PanelButton(context)

    private var toolbarHidden = false
    /**
     * Per-tool hidden flags indexed by Tool.ordinal. toolbarHidden hides every tool regardless of
     * these flags.
     */
    private val toolHidden = BooleanArray(Tool.entries.size)

    /** While set, the bar consumes touches so stale cells cannot be tapped
     *  before fresh candidates are shown. */
    var isHolding = false
        private set

    /**
     * Starts as null so the first setExpandIcon(false) in init really sets the chevron.
     */
    private var expandIconIsClose: Boolean? = null

    init {
        for (tool in Tool.entries) {
            val b = PanelButton(context)
            b.symbol = tool.symbol
            b.iconPointSize = toolGlyph
            b.contentDescription = tool.accessibility
            b.onClick = { onTool?.invoke(tool) }
            b.cornerRadius = 17f.dp
            toolButtons.add(b); addView(b)
        }

        addView(preeditLabel)

        scroll.isHorizontalScrollBarEnabled = false
        scroll.overScrollMode = View.OVER_SCROLL_ALWAYS
        // The content is WRAP_CONTENT wide, so the scroll range comes from the width
        // layoutCandidates reports.
        scroll.addView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Fill the remaining candidates the moment a drag begins.
        scroll.onBeginDrag = { scrollViewWillBeginDragging() }
        addView(scroll)

        setExpandIcon(false)
        expandButton.contentDescription = L("展开候选")
        expandButton.onClick = { expandTapped() }
        addView(expandButton)

        pasteChip.fontSize = 15f; pasteChip.fontWeight = 500
        pasteChip.title = "  " + L("粘贴刚复制的内容"); pasteChip.symbol = "doc.on.clipboard.fill"
        pasteChip.iconPointSize = 14f; pasteChip.cornerRadius = 16.dp
        pasteChip.pressedAlpha = 0.6f
        pasteChip.contentDescription = L("粘贴刚复制的内容")
        pasteChip.ellipsize = TextUtils.TruncateAt.MIDDLE
        // With action chips shown, this chip is relabelled by showPasteChip and invokes the polish
        // callback instead of paste.
        pasteChip.onClick = {
            if (showsClipActions) onClipPolish?.invoke() else onPaste?.invoke()
        }
        addView(pasteChip)

        pasteClose.symbol = "xmark"; pasteClose.iconPointSize = 13f
        pasteClose.contentDescription = L("关闭粘贴提示")
        pasteClose.onClick = { onDismissPaste?.invoke() }
        addView(pasteClose)

        // Builds the reply and translate chips from (button, title, symbol, action) tuples. They
        // start hidden, and only showPasteChip(withActions = true) reveals them.
        listOf(
            Quad(clipReplyChip, "  " + L("帮我回复"), "bubble.left.and.bubble.right.fill") { onClipReply?.invoke() },
            Quad(clipTranslateChip, "  " + L("翻译"), "character.bubble.fill") { onClipTranslate?.invoke() },
        ).forEach { (b, title, symbol, action) ->
            b.fontSize = 15f; b.fontWeight = 500
            b.title = title; b.symbol = symbol; b.iconPointSize = 13f; b.cornerRadius = 16.dp
            b.pressedAlpha = 0.6f
            // The title starts with two spaces for icon spacing, so it is trimmed before it goes
            // into the description.
            b.contentDescription = L("%@刚复制的内容", title.trim())
            b.onClick = action
            b.visibility = GONE
            addView(b)
        }

        pasteChip.visibility = GONE; pasteClose.visibility = GONE
        applyTheme()
        // Puts the bar into toolbar mode at startup, with the scroll row, preedit and expand
        // button hidden.
        showToolbar()
    }

    /** Gloss and English candidate sizes follow the English font level;
     *  with the gloss below, Han candidates use a fixed 15. */
    private val glossFontSize: Float get() = floatArrayOf(13f, 15f, 18f)[englishFontLevel.coerceIn(0, 2)]
    private val englishCandidateFontSize: Float get() = floatArrayOf(17f, 20f, 23f)[englishFontLevel.coerceIn(0, 2)]
    /**
     * With the gloss below, the Han word line shrinks to a fixed 15 and the gloss takes the larger
     * size.
     */
    private val hanFontSize: Float get() = if (glossBelow) 15f else candidateFontSize

    /** The bar's height: at least 50, plus room for the gloss line in learning mode. */
    val preferredHeight: Int
        get() {
            // Converts the paint's ascent-to-descent span from pixels to dp.
            fun lineHeight(size: Float): Float {
                val fm = KbBar.paint(size).fontMetrics
                return (fm.descent - fm.ascent) / 1.dp
            }
            // With glossBelow, a Han word without a gloss is still drawn at candidateFontSize, so
            // the larger of the two sizes is reserved.
            val hanf = if (glossBelow) maxOf(hanFontSize, candidateFontSize) else hanFontSize
            // Single-line rows; the two-line stack only counts in learning mode.
            val pure = maxOf(lineHeight(candidateFontSize), lineHeight(englishCandidateFontSize)) + 17f
            val learn = lineHeight(hanf) + lineHeight(glossFontSize)
            // For example, if the tallest single line is 24 dp, pure is 41, and outside learning
            // mode the height is max(50, 41 + 8) = 50. In learning mode the two-line stack only
            // wins when it is taller than pure.
            return maxOf(50, (ceil(if (learningMode) maxOf(learn, pure) else pure) + 8f).toInt())
        }

    /**
     * Same 17, 20 or 23 table as the English sizes, but driven by fontLevel and clamped with max
     * and min.
     */
    private val candidateFontSize: Float
        get() = floatArrayOf(17f, 20f, 23f)[max(0, min(2, fontLevel))]

    private fun applyTheme() {
        setBackgroundColor(theme.barBackground)
        toolButtons.forEach {
            it.tint = theme.keyText.withAlpha(0.78)
            it.fillColor = theme.keyBackground.withAlpha(if (theme.isDark) 0.9 else 0.75)
        }
        // The first button is MENU, which is tinted with the accent unlike the other tools.
        toolButtons.firstOrNull()?.tint = theme.accent   // menu
        preeditLabel.paint.color = theme.keyText.withAlpha(0.75)
        preeditLabel.invalidate()
        expandButton.tint = theme.keyText
        pasteChip.fillColor = theme.accent.withAlpha(0.14)
        pasteChip.titleColor = theme.accent; pasteChip.tint = theme.accent
        pasteClose.tint = theme.hintText
        listOf(clipReplyChip, clipTranslateChip).forEach {
            it.fillColor = theme.accent.withAlpha(0.14)
            it.titleColor = theme.accent; it.tint = theme.accent
        }
        // Only cells within the current candidates are rebuilt. After holdForPending the list is
        // empty, so none are touched, and the next show rebuilds them because barDrawn is false.
        candidateButtons.forEachIndexed { i, b ->
            if (i < candidates.size) { configure(b, i, candidates[i]); buttonWidths[i] = buttonWidth(b) }
        }
        barDrawn = false
        content.requestLayout(); requestLayout()
    }

    private fun updateToolVisibility() {
        toolButtons.forEachIndexed { i, b -> b.visibility = if (toolbarHidden || toolHidden[i]) GONE else VISIBLE }
    }

    /**
     * By default it shows a plain paste chip. withActions swaps the chip to a polish action and
     * reveals the reply and translate chips beside it.
     */
    fun showPasteChip(
        title: String = "  " + L("粘贴刚复制的内容"),
        symbol: String = "doc.on.clipboard.fill",
        withActions: Boolean = false,
    ) {
        showsClipActions = withActions
        pasteChip.title = if (withActions) "  " + L("润色") else title
        pasteChip.symbol = if (withActions) "sparkles" else symbol
        pasteChip.contentDescription = if (withActions) L("润色刚复制的内容") else title.trim()
        // showToolbar runs first to clear candidates and hide the scroll row. The paste flags are
        // set after it because it resets isShowingPaste and toolbarHidden.
        showToolbar()
        isShowingPaste = true
        toolbarHidden = true
        updateToolVisibility()
        pasteChip.visibility = VISIBLE
        pasteClose.visibility = VISIBLE
        clipReplyChip.visibility = if (withActions) VISIBLE else GONE
        clipTranslateChip.visibility = if (withActions) VISIBLE else GONE
        requestLayout()
    }

    fun setToolHidden(tool: Tool, hidden: Boolean) {
        toolHidden[tool.ordinal] = hidden
        updateToolVisibility()
        requestLayout()
    }

    /** Clears the candidates and holds touches until the next show. */
    fun holdForPending() {
        fillWork?.let { removeCallbacks(it) }
        candidates = emptyList()
        barDrawn = false
        isHolding = true
    }

    /**
     * Intercepting every event while holding keeps children such as candidate cells from receiving
     * it, and onTouchEvent then consumes it.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = isHolding || super.onInterceptTouchEvent(ev)
    override fun onTouchEvent(event: MotionEvent): Boolean = isHolding || super.onTouchEvent(event)

    fun showToolbar() {
        isHolding = false
        candidates = emptyList(); barDrawn = false
        fillWork?.let { removeCallbacks(it) }
        isAssociation = false
        isShowingPaste = false
        pasteChip.visibility = GONE; pasteClose.visibility = GONE
        clipReplyChip.visibility = GONE; clipTranslateChip.visibility = GONE
        toolbarHidden = false
        updateToolVisibility()
        scroll.visibility = GONE; preeditLabel.visibility = GONE; expandButton.visibility = GONE
        requestLayout()
    }

    private fun setExpandIcon(close: Boolean) {
        // Skips the work when the icon already matches.
        if (expandIconIsClose == close) return
        expandIconIsClose = close
        expandButton.symbol = if (close) "xmark" else "chevron.down"
        expandButton.iconPointSize = if (close) 14f else 16f
    }

    /**
     * Leaves holding mode first, so the bar takes touches again whichever path follows.
     */
    fun show(candidates: List<Candidate>, preedit: String, association: Boolean) {
        isHolding = false
        // The drawn bar already shows these candidates: only the preedit may change.
        if (barDrawn && association == isAssociation && scroll.visibility == VISIBLE
            && min(candidates.size, barLimit) == barTotal
            && candidates.take(barLimit).zip(this.candidates).all { (a, b) -> sameDisplay(a, b) }) {
            // The new list is stored even though it looks the same, so tapped indices resolve to
            // the new Candidate objects. The scroll position is kept.
            this.candidates = candidates
            if (preeditLabel.text != preedit) {
                preeditLabel.text = preedit
                requestLayout()
            }
            return
        }

        // Cells whose candidate is unchanged are reused by rebuildCandidates.
        val reuse = barDrawn && association == isAssociation
        val oldCandidates = if (reuse) this.candidates else emptyList()
        val oldWidths = if (reuse) buttonWidths.toList() else emptyList()
        val oldGloss = if (reuse) glossShown.toSet() else emptySet()
        val oldVisibleCount = if (reuse) candidateButtons.size else 0
        this.candidates = candidates; this.isAssociation = association
        isShowingPaste = false; pasteChip.visibility = GONE; pasteClose.visibility = GONE
        clipReplyChip.visibility = GONE; clipTranslateChip.visibility = GONE
        toolbarHidden = true
        updateToolVisibility()
        scroll.visibility = VISIBLE
        // Association rows have no preedit, and the expand button becomes a close button that
        // calls onCloseAssociation.
        preeditLabel.visibility = if (association) GONE else VISIBLE
        preeditLabel.text = preedit
        expandButton.visibility = VISIBLE
        setExpandIcon(association)
        expandButton.contentDescription = if (association) L("关闭联想") else L("展开候选")

        rebuildCandidates(oldCandidates, oldWidths, oldGloss, oldVisibleCount)
        barDrawn = true
        // Every rebuild scrolls the row back to its first candidate.
        scroll.resetToStart()
        content.requestLayout(); requestLayout()
    }

    /** Appends text to the visible preedit without rebuilding the candidates. */
    fun appendPreedit(text: String) {
        // Only acts while a non-association candidate row with a visible preedit is shown.
        // Otherwise the text is dropped.
        if (scroll.visibility != VISIBLE || isAssociation) return
        if (preeditLabel.visibility != VISIBLE) return
        preeditLabel.text += text
        requestLayout()
    }

    /**
     * Compares exactly the fields configure uses to draw a cell, so a match means the old cell and
     * width can be kept.
     */
    private fun sameDisplay(a: Candidate, b: Candidate): Boolean {
        return a.text == b.text && a.kind == b.kind && a.comment == b.comment
            && a.syllables == b.syllables
    }

    private fun rebuildCandidates(
        oldCandidates: List<Candidate>,
        oldWidths: List<Float>,
        oldGloss: Set<Int>,
        oldVisibleCount: Int,
    ) {
        fillWork?.let { removeCallbacks(it) }
        // Only the first barLimit candidates ever get cells.
        barTotal = min(candidates.size, barLimit)
        candidateButtons.clear(); buttonWidths.clear(); glossShown.clear()
        // Paint cells from the start until the visible width plus a margin
        // is filled; the rest are added later in small batches.
        val edge = if (width > 0) width.toFloat() else 430.dp
        val target = edge + 40.dp
        // Starts at 4 dp to match the leading margin in layoutCandidates. For example, with a 400
        // dp bar the target is 440 dp: with 60 dp cells, seven cells reach 424, and the eighth
        // brings it to 484 and stops the loop.
        var painted = 4.dp
        while (candidateButtons.size < barTotal && painted < target) {
            val i = candidateButtons.size
            // A pooled cell is reused only if it was visible and showed an equal candidate at the
            // same index. It keeps its earlier configuration, width and gloss flag.
            val width = if (i < oldVisibleCount && i < oldCandidates.size
                && i < oldWidths.size && sameDisplay(oldCandidates[i], candidates[i])) {
                val b = buttonPool[i]
                b.visibility = VISIBLE
                candidateButtons.add(b)
                buttonWidths.add(oldWidths[i])
                if (oldGloss.contains(i)) glossShown.add(i)
                oldWidths[i]
            } else {
                configureNext()
            }
            painted += width
        }
        // Keep pooled views beyond the active prefix hidden.
        for (i in candidateButtons.size until buttonPool.size) buttonPool[i].visibility = GONE
        // Remaining candidates up to the cap are filled in batches.
        if (candidateButtons.size >= barTotal) return
        // The first batch waits 250 ms. Later batches are posted without delay from fillRemaining.
        val work = Runnable { fillRemaining(6) }
        fillWork = work
        postDelayed(work, 250)
    }

    /**
     * Each new cell is added to content once and stays there for the life of the pool.
     */
    private fun makeCandidateButton(): CandidateCell = CandidateCell(context).apply {
        onTap = { b -> candidateTapped(b) }
        onLongPress = { b -> candidateLongPressed(b) }
        onSwipeUp = { b -> candidateSwipedUp(b) }
        content.addView(this)
    }

    /**
     * Configures the cell at the next free position, creating a pooled cell if the pool is too
     * short, and returns its width.
     */
    private fun configureNext(): Float {
        val i = candidateButtons.size
        if (buttonPool.size <= i) buttonPool.add(makeCandidateButton())
        val b = buttonPool[i]
        configure(b, i, candidates[i])
        val w = buttonWidth(b)
        b.visibility = VISIBLE
        candidateButtons.add(b)
        buttonWidths.add(w)
        return w
    }

    /**
     * Adds up to step cells, relays out, and reposts itself until barTotal is reached. For
     * example, with 30 total and 8 painted, batches bring the row to 14, 20, 26 and then 30. It
     * does nothing once barDrawn is false.
     */
    private fun fillRemaining(step: Int) {
        if (!barDrawn || candidateButtons.size >= barTotal) return
        var added = 0
        while (candidateButtons.size < barTotal && added < step) {
            configureNext()
            added++
        }
        content.requestLayout(); requestLayout()
        if (candidateButtons.size < barTotal) {
            val work = Runnable { fillRemaining(step) }
            fillWork = work
            post(work)
        }
    }

    /** Fills all remaining candidates as soon as a drag starts. */
    private fun scrollViewWillBeginDragging() {
        fillWork?.let { removeCallbacks(it) }
        fillRemaining(barLimit)
    }

    /**
     * Depends on configure having run first, since it reads the cell's lines and glossShown.
     */
    private fun buttonWidth(btn: CandidateCell): Float {
        val w = if (learningMode && btn.attributed && btn.lines.size == 2
            && candidates.getOrNull(btn.index)?.kind == Candidate.Kind.ENGLISH) {
            // English candidate: meaning row and word row share a column.
            btn.lines.maxOfOrNull { it.width } ?: 0f
        } else if (learningMode && btn.attributed && btn.lines.size == 2) {
            // Two-line cells are measured at bold weight.
            val g = glossBelow && btn.index in glossShown
            btn.lines.mapIndexed { i, line ->
                val f = if (glossBelow) (i == 1) else (i == 0)
                KbBar.paint(if (f) glossFontSize else { if (g) hanFontSize else candidateFontSize }, 600).measureText(line.text).let { ceil(it) }
            }.maxOrNull() ?: 0f
        } else btn.lines.maxOfOrNull { it.width } ?: 0f
        // Applies a minimum width plus padding. For example, outside learning mode a 40 dp wide
        // word gives max(34, 40 + 22) = 62 dp.
        return max((if (learningMode) 44 else 34).dp, ceil(w) + (if (learningMode) 16 else 22).dp)
    }

    /**
     * Re-renders one visible cell in place. Indices not yet filled are ignored, because
     * fillRemaining will configure them later.
     */
    fun refreshCandidate(index: Int) {
        if (index >= candidateButtons.size || index >= candidates.size) return
        configure(candidateButtons[index], index, candidates[index])
        buttonWidths[index] = buttonWidth(candidateButtons[index])
        content.requestLayout(); requestLayout()
    }

    private fun configure(b: CandidateCell, index: Int, c: Candidate) {
        // The index is removed first so a re-render without a gloss clears the gloss flag that
        // buttonWidth and swipe-up read.
        glossShown.remove(index)
        b.index = index
        // Only the first cell is drawn left-aligned with an inset. The others are centred in
        // onDraw.
        b.leadingInset = if (index == 0) (if (learningMode) 8 else 11).dp else null
        b.contentDescription = Lnum("候选%lld %@", index + 1, c.text)
        // The first candidate is highlighted in bold and the highlight colour, except in
        // association rows.
        val hl = index == 0 && !isAssociation
        val p = if (c.kind == Candidate.Kind.ENGLISH) {
            KbBar.paint(englishCandidateFontSize, if (hl) 600 else 400)
        } else {
            KbBar.paint(candidateFontSize, if (hl) 600 else 400)
        }
        p.color = if (hl) theme.candidateHighlight else theme.candidateText
        b.pressedColor = theme.hintText

        // The "纠错" comment is not shown as a label.
        val label = if (c.comment == "纠错") "" else c.comment
        // Learning-mode Han branch: the gloss comes from glossProvider only for the first
        // glossLimit cells, and every cell in this branch gets two lines.
        if (learningMode && c.kind != Candidate.Kind.ENGLISH
            && c.kind != Candidate.Kind.EMOJI && c.kind != Candidate.Kind.RAW) {
            // The gloss budget grows with the word's width in dp; the gloss line
            // sits above the word, or below it when glossBelow is set.
            val size = KbBar.paint(candidateFontSize).measureText(c.text) / 1.dp
            // The gloss budget is the word's width in dp divided by 7.6, or by 5.6 when the gloss
            // is below, with a floor of 18. For example, a 120 dp word above gives 15, so the
            // floor of 18 applies.
            val gloss = if (index < glossLimit) shorten(
                glossProvider?.invoke(c, index).orEmpty(),
                max(18, (size / (if (glossBelow) 5.6f else 7.6f)).toInt())
            ) else ""
            // Only a non-empty gloss switches to the below style. An empty gloss falls back to the
            // above style's colours and weights.
            val below = glossBelow && gloss.isNotEmpty()
            // When the gloss is below, it takes the word's colours and bold weight, and the word
            // takes the muted hint colours. When the gloss is above, the roles are reversed.
            val top = CandidateCell.Run(gloss.ifEmpty { " " }, KbBar.paint(glossFontSize, if (below && hl) 600 else 400,
                if (below) { if (hl) theme.candidateHighlight else theme.candidateText } else { if (hl) theme.candidateHighlight.withAlpha(0.85) else theme.hintText }))
            val runs = mutableListOf(CandidateCell.Run(
                c.text, KbBar.paint(if (below) hanFontSize else candidateFontSize, if (hl && !below) 600 else 400,
                if (below) { if (hl) theme.candidateHighlight.withAlpha(0.85) else theme.hintText } else { if (hl) theme.candidateHighlight else theme.candidateText })))
            if (label.isNotEmpty()) runs.add(CandidateCell.Run(" " + L10n.lookup(label), KbBar.paint(11f, 400, theme.hintText)))
            val wordLine = CandidateCell.Line(runs)
            val glossLine = CandidateCell.Line(listOf(top))
            b.setLines(if (glossBelow) listOf(wordLine, glossLine) else listOf(glossLine, wordLine), attributed = true)
            // Only cells with a real gloss are recorded. That drives hasGloss and allows the
            // swipe-up action.
            if (gloss.isNotEmpty()) {
                glossShown.add(index)
            }
            b.contentDescription = Lnum("候选%lld %@ %@", index + 1, c.text, gloss)
            return
        }

        // English candidate with a meaning: meaning line above the word.
        if (learningMode && c.kind == Candidate.Kind.ENGLISH && index < glossLimit) {
            if (!meaningProvider?.invoke(c).isNullOrEmpty()) {
                val meaning = meaningProvider?.invoke(c) ?: ""
                val gloss = shorten(meaning, 8)
                val meaningPaint = KbBar.paint(
                    if (glossBelow) hanFontSize else glossFontSize, 400,
                    if (hl) theme.candidateHighlight.withAlpha(0.85) else theme.hintText,
                )
                b.setLines(listOf(
                    CandidateCell.Line(listOf(CandidateCell.Run(gloss, meaningPaint))),
                    CandidateCell.Line(listOf(CandidateCell.Run(c.text, p))),
                ), attributed = true)
                b.contentDescription = Lnum("候选%lld %@ %@", index + 1, c.text, meaning)
                return
            }
        }

        // Cells with a label are attributed and drawn at weight 400, so the press recolour in
        // onDraw only applies to plain single-run cells.
        if (label.isNotEmpty()) {
            // Word followed by its looked-up label in small hint text.
            b.setLines(listOf(CandidateCell.Line(listOf(
                CandidateCell.Run(c.text, KbBar.paint(candidateFontSize, 400,
                if (hl) theme.candidateHighlight else theme.candidateText)),
                CandidateCell.Run(" " + L10n.lookup(label), KbBar.paint(12f, 400, theme.hintText)),
            ))), attributed = true)
        } else b.setLines(listOf(CandidateCell.Line(listOf(CandidateCell.Run(c.text, p)))), attributed = false)
    }

    /**
     * Sets frames for every child, including hidden ones, so that switching modes needs only a
     * visibility change.
     */
    override fun layoutFrames(w: Int, h: Int): Pair<Int, Int> {
        val x = 8.dp
        val trailing = w - 16.dp
        // Menu circle at the leading edge; the other visible tools are packed
        // from the trailing edge on a fixed pitch.
        val symY = (h - toolCircle.dp) / 2f
        var trailingSlot = trailing - 2.dp - toolCircle.dp
        // Walks the tools from last to first. MENU is pinned near the leading edge, each visible
        // tool takes the next slot leftward, and hidden tools leave no gap. For example, with w =
        // 400 dp the first slot starts at 8 + 348 = 356 dp and the next at 310 dp.
        toolButtons.asReversed().forEachIndexed { index, button ->
            val toolIndex = toolButtons.lastIndex - index
            if (toolIndex == Tool.MENU.ordinal) {
                setFrame(button, x + 2.dp, symY, toolCircle.dp, toolCircle.dp)
            } else if (!toolHidden[toolIndex]) {
                setFrame(button, x + trailingSlot, symY, toolCircle.dp, toolCircle.dp)
                trailingSlot -= toolPitch.dp
            }
        }

        val y = (h - 32.dp) / 2f
        val pasteW = min(240.dp, w - 90.dp)
        setFrame(pasteChip, 12.dp, y, pasteW, 32.dp)
        // With actions, each chip is sized to its fitted text, capped at 400 dp plus 22 dp
        // padding, and the chips are laid out left to right with 8 dp gaps. This replaces the
        // fixed paste chip frame above.
        if (showsClipActions) {
            var px = 12.dp
            listOf(pasteChip, clipReplyChip, clipTranslateChip).forEach { b ->
                val bw = ceil(min(400.dp, b.fitWidth())) + 22.dp
                setFrame(b, px, y, bw, 32.dp)
                px += bw + 8.dp
            }
        }
        // pasteClose and expandButton share the right edge. The mode switches never show both at
        // once.
        setFrame(pasteClose, w - 48.dp, 0f, 44.dp, h.toFloat())
        val eW = 44.dp
        val expandX = w - eW
        setFrame(expandButton, expandX, 0f, eW, h.toFloat())
        if (learningMode) {
            // learning mode: preedit wraps to two lines on the right
            val t = preeditLabel.text
            // In learning mode the preedit sits right of the row with a width of text plus 10 dp,
            // capped at 110 dp. It gets zero width in association rows or when empty, and then the
            // scroll row needs no 4 dp gap.
            val rw = if (!isAssociation && t.isNotEmpty()) min(110.dp, ceil(preeditLabel.paint.measureText(t)) + 10.dp) else 0f
            preeditLabel.maxLines = 2
            preeditLabel.alignRight = true
            val preeditX = expandX - rw
            setFrame(preeditLabel, preeditX, 0f, rw, h.toFloat())
            setFrame(scroll, 0f, 0f, preeditX - (if (rw > 0f) 4.dp else 0f), h.toFloat())
        } else {
            // Outside learning mode the preedit is a 17 dp strip above the row. Association rows
            // collapse it so the scroll row takes the full height.
            val labelH = if (isAssociation) 0f else 17.dp
            preeditLabel.maxLines = 1
            preeditLabel.alignRight = false
            setFrame(preeditLabel, 10.dp, 2.dp, w - 60.dp, labelH)
            setFrame(scroll, 0f, labelH, expandX, h - labelH)
        }
        return w to h
    }

    /** Lays out the visible cells in a row and reports the content size. */
    private fun layoutCandidates(h: Int): Pair<Int, Int> {
        // The 4 dp margins on both ends match the starting value of painted in rebuildCandidates.
        var x = 4.dp
        for ((i, b) in candidateButtons.withIndex()) {
            val candidateW = buttonWidths[i]
            content.setFrame(b, x, 0f, candidateW, h.toFloat())
            x += candidateW
        }
        return (x + 4.dp).toInt() to h
    }

    private fun candidateTapped(b: CandidateCell) {
        onSelect?.invoke(b.index)
    }

    private fun candidateLongPressed(b: CandidateCell) {
        onLookupCandidate?.invoke(b.index)
    }

    private fun candidateSwipedUp(b: CandidateCell) {
        // The swipe-up action only applies to Han cells that have a gloss, in learning mode, and
        // outside association rows.
        if (learningMode && b.index in glossShown && !isAssociation) {
            onSelectEnglish?.invoke(b.index)
        }
    }

    private fun expandTapped() {
        if (isAssociation) onCloseAssociation?.invoke() else onExpand?.invoke()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Drops any pending batch so no fill runs while the bar is detached.
        fillWork?.let { removeCallbacks(it) }
        fillWork = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Re-arm filling of the remaining candidates once the bar is attached.
        if (barDrawn && candidateButtons.size < barTotal) {
            fillWork?.let { removeCallbacks(it) }
            val work = Runnable { fillRemaining(6) }
            fillWork = work
            postDelayed(work, 250)
        }
    }

    companion object {
        /**
         * barLimit caps the cells per row, and glossLimit is the count of leading candidates that
         * can get a gloss or meaning.
         */
        const val barLimit = 30
        const val glossLimit = 12
        const val englishSwipeDistance = 22f   // dp, upward swipe on a glossed candidate

        /** Shortens to at most [limit] graphemes, ending with an ellipsis. */
        fun shorten(g: String, limit: Int = 18): String {
            // For example, with limit 8 a 10-grapheme string becomes its first 7 graphemes plus
            // "…", which is 8 graphemes in total.
            if (KbBar.graphemeCount(g) <= limit) return g
            return KbBar.graphemePrefix(g, limit - 1) + "…"
        }
        const val toolCircle = 34f      // toolbar circle size
        const val toolPitch = 46f       // spacing between tool circles
        const val toolGlyph = 14f
    }

    /** A single- or two-line candidate cell. */
    class CandidateCell(context: Context) : View(context) {
        class Run(val text: String, val paint: TextPaint) {
            /**
             * The width is measured once at construction, so later changes to the paint's size are
             * not reflected.
             */
            val width = paint.measureText(text)
        }
        class Line(val runs: List<Run>) {
            val text = runs.joinToString("") { it.text }
            val width = runs.sumOf { it.width.toDouble() }.toFloat()
            /**
             * The line's height is the tallest ascent plus the tallest descent over its runs.
             * maxOf throws on an empty list, so every line needs at least one run.
             */
            val ascent = runs.maxOf { -it.paint.fontMetrics.ascent }
            val descent = runs.maxOf { it.paint.fontMetrics.descent }
            val height: Float get() = ascent + descent
        }

        var index = 0
        var attributed = false
            private set
        var leadingInset: Float? = null
        var pressedColor = 0
        var onTap: ((CandidateCell) -> Unit)? = null
        var onLongPress: ((CandidateCell) -> Unit)? = null
        var onSwipeUp: ((CandidateCell) -> Unit)? = null
        var lines = emptyList<Line>()
            private set
        private var lineSpacing = 0f
        private var pressedNow = false
        private var downX = 0f
        private var downY = 0f
        private var tapCancelled = false
        private var longPressFired = false
        private var swipeEnglishFired = false
        // Set once the gesture has turned into an upward swipe.
        private var vertical = false
        /**
         * A move counts as an upward swipe once the rise passes the threshold and is more than 1.2
         * times the sideways move. For example, a rise of 40 with a sideways move of 30 qualifies,
         * since 40 > 36. Disallowing intercept keeps the parent scroll view from taking over the
         * gesture.
         */
        private fun checkVertical(dx: Float, dy: Float) {
            if (!vertical && !tapCancelled && -dy > verticalThreshold && -dy > abs(dx) * 1.2f) {
                vertical = true
                tapCancelled = true
                parent?.requestDisallowInterceptTouchEvent(true)
                setPressedNow(false)
            }
        }
        private val slop = ViewConfiguration.get(context).scaledTouchSlop
        private val verticalThreshold = maxOf(slop.toFloat(), 10.dp)
        private val movementThreshold = maxOf(slop.toFloat(), 10.dp)
        /**
         * Runs 500 ms after the down event unless the gesture has already been cancelled or turned
         * vertical. After firing it blocks the tap on release.
         */
        private val longPressTask = Runnable {
            if (!tapCancelled && !vertical) {
                longPressFired = true
                tapCancelled = true
                setPressedNow(false)
                onLongPress?.invoke(this)
            }
        }

        init {
            isClickable = true
        }

        /**
         * super.performClick keeps the standard click handling, and the tap callback runs after
         * it.
         */
        override fun performClick(): Boolean {
            super.performClick()
            onTap?.invoke(this)
            return true
        }

        fun setLines(lines: List<Line>, attributed: Boolean) {
            this.lines = lines
            this.attributed = attributed
            invalidate()
        }

        private fun blockHeight(): Float =
            lines.sumOf { it.height.toDouble() }.toFloat() + lineSpacing * maxOf(0, lines.size - 1)

        /**
         * Centres the whole block of lines vertically in the cell.
         */
        fun textTop(): Float = (height - blockHeight()) / 2f

        override fun onDraw(canvas: Canvas) {
            var top = textTop()
            for (line in lines) {
                // A leading inset left-aligns every line. Without one, each line is centred on its
                // own width.
                var x = leadingInset ?: ((width - line.width) / 2f)
                val baseline = top + line.ascent
                for (run in line.runs) {
                    // Only plain cells show the pressed colour. The run's colour is restored right
                    // after drawing so it stays set for later draws.
                    if (!attributed && pressedNow) {
                        val original = run.paint.color
                        run.paint.color = pressedColor
                        canvas.drawText(run.text, x, baseline, run.paint)
                        run.paint.color = original
                    } else {
                        canvas.drawText(run.text, x, baseline, run.paint)
                    }
                    x += run.width
                }
                top += line.height + lineSpacing
            }
        }

        private fun setPressedNow(value: Boolean) {
            if (pressedNow == value) return
            pressedNow = value
            invalidate()
        }

        /**
         * Always returns true, so the cell receives the whole gesture and sorts tap, long press
         * and swipe itself.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x; downY = event.y
                    vertical = false; tapCancelled = false; swipeEnglishFired = false; longPressFired = false
                    removeCallbacks(longPressTask)
                    postDelayed(longPressTask, 500L)
                    setPressedNow(true)
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.x - downX; val dy = event.y - downY
                    checkVertical(dx, dy)
                    // Horizontal or non-qualifying movement beyond the threshold cancels the tap
                    // and the long press. A vertical gesture has already cancelled the tap in
                    // checkVertical.
                    if (!vertical && (abs(dx) > movementThreshold || abs(dy) > movementThreshold)) {
                        tapCancelled = true
                        removeCallbacks(longPressTask)
                        setPressedNow(false)
                    }
                    // The swipe callback fires at most once per gesture, as soon as the rise
                    // passes englishSwipeDistance.
                    if (vertical && !swipeEnglishFired && -dy > englishSwipeDistance.dp) {
                        swipeEnglishFired = true
                        onSwipeUp?.invoke(this)
                    }
                    // Do not retain a long-press after the finger leaves the cell.
                    val slop = 70.dp
                    // Moving more than 70 dp outside the cell's bounds cancels the tap even when
                    // the movement threshold was not exceeded.
                    if (!tapCancelled && (event.x < -slop || event.x > width + slop || event.y < -slop || event.y > height + slop)) {
                        tapCancelled = true
                        removeCallbacks(longPressTask)
                        setPressedNow(false)
                    }
                }
                MotionEvent.ACTION_UP -> {
                    removeCallbacks(longPressTask)
                    setPressedNow(false)
                    val dx = event.x - downX; val dy = event.y - downY
                    // Re-checks on release so a quick flick with no move events can still count as
                    // a swipe and cancel the tap.
                    checkVertical(dx, dy)
                    if (abs(dx) > movementThreshold || abs(dy) > movementThreshold) tapCancelled = true
                    // A tap commits only on ACTION_UP.
                    if (vertical && !swipeEnglishFired && -dy > englishSwipeDistance.dp) {
                        swipeEnglishFired = true
                        onSwipeUp?.invoke(this)
                    }
                    // A tap commits only if nothing cancelled it and no long press fired.
                    if (!tapCancelled && !longPressFired) performClick()
                    longPressFired = false
                }
                MotionEvent.ACTION_CANCEL -> {
                    removeCallbacks(longPressTask)
                    setPressedNow(false)
                    tapCancelled = true
                    longPressFired = false
                }
            }
            return true
        }
    }

    private class PreeditLabel(context: Context) : View(context) {
        var text = ""
            set(value) { if (value == field) return; field = value; cached = null; invalidate() }
        val paint: TextPaint = KbBar.paint(14f)
        var maxLines = 1
            set(value) { if (value == field) return; field = value; cached = null; invalidate() }
        var alignRight = false   // right-aligned in learning mode
            set(value) { if (value == field) return; field = value; cached = null; invalidate() }
        private var cached: StaticLayout? = null
        private var cachedW = -1
        private fun build(s: String, w: Int): StaticLayout = StaticLayout.Builder.obtain(s, 0, s.length, paint, w)
            .setAlignment(if (alignRight) Layout.Alignment.ALIGN_OPPOSITE else Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).build()
        override fun onDraw(canvas: Canvas) {
            if (text.isEmpty() || width <= 0) return
            // Single-line mode ellipsizes at the start, keeps the end of the text, and centres the
            // baseline vertically.
            if (maxLines <= 1) { // ellipsis at the start keeps the tail visible
                val t = TextUtils.ellipsize(text, paint, width.toFloat(), TextUtils.TruncateAt.START).toString()
                val tw = paint.measureText(t)
                val fm = paint.fontMetrics
                canvas.drawText(t, if (alignRight) width - tw else 0f, height / 2f - (fm.ascent + fm.descent) / 2f, paint)
                return
            }
            // The cached layout is rebuilt only when it was dropped or the view's width changed.
            if (cached == null || cachedW != width) {
                // Drop leading characters until the text fits in maxLines.
                var layout = build(text, width)
                var dropFrom = 0
                // Drops one more leading character per pass and prefixes "…" until the text fits
                // in maxLines. It stops when a single character remains.
                while (layout.lineCount > maxLines && dropFrom < text.length - 1) {
                    dropFrom++
                    val t = "…" + text.substring(dropFrom)
                    layout = build(t, width)
                }
                cached = layout; cachedW = width
            }
            val l = cached!!
            l.paint.color = paint.color
            canvas.save()
            // Centres the laid-out text vertically in the label.
            canvas.translate(0f, (height - l.height) / 2f)
            l.draw(canvas)
            canvas.restore()
        }
    }

    /** Horizontal candidate scroller that reports when a drag begins. */
    private class BarScroll(context: Context) : HorizontalScrollView(context) {
        var onBeginDrag: (() -> Unit)? = null
        private val slop = ViewConfiguration.get(context).scaledTouchSlop
        private var downX = 0f
        private var dragging = false

        fun resetToStart() {
            scrollTo(0, 0)
            smoothScrollTo(0, 0)
        }

        /**
         * Watches events before any child sees them, so a drag is detected even when it starts on
         * a candidate cell. onBeginDrag fires once per gesture, after horizontal travel beyond the
         * touch slop.
         */
        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> { downX = ev.x; dragging = false }
                MotionEvent.ACTION_MOVE -> {
                    if (!dragging && abs(ev.x - downX) > slop) {
                        dragging = true
                        onBeginDrag?.invoke()
                    }
                }
            }
            return super.dispatchTouchEvent(ev)
        }
    }

    /**
     * Groups each action chip with its title, symbol and click action for the setup loop in init.
     */
    private data class Quad(
        val b: PanelButton,
        val title: String,
        val symbol: String,
        val action: () -> Unit,
    )
}
