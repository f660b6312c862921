/*
 * Shows a thin bar above the keyboard that moves between a rotating hint, a tap prompt, copied
 * text, memory feedback, a loading animation, a translation result and a message, and every change
 * goes through set(). set() chooses the texts, button visibility and colors, then works out a
 * CardLayout; a result too long for one line grows into a multi-line card, and onHeightChange
 * fires so the host can read the new desiredHeight. Children are placed by frame, either as the
 * plain strip in layoutSubviews or as a card in layoutCard. A language picker row covers the whole
 * bar; openTargetPicker or showSearch builds it and layoutTargetPicker places its children. Hint
 * rotation and loading dots run as Runnables on a main-thread Handler, and every state change,
 * hide or detach cancels them.
 */
package com.qualavia.midoo.keyboard

import android.animation.ValueAnimator
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextView
import com.qualavia.midoo.MidooApp
import com.qualavia.midoo.R
import com.qualavia.midoo.core.L
import com.qualavia.midoo.core.Lang
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/** 学习条：翻译 / 校对 / 记忆反馈共用的一块细条。 */
class LearnStripView(
    context: Context,
    theme: KeyboardTheme,
) : AIFrameBox(context) {

    // 主题变化时更新配色
    var theme: KeyboardTheme = theme
        set(value) {
            field = value
            // Only colors are refreshed here; texts, visibility and layout stay until the next
            // set().
            apply()
        }

    // 朗读当前译文
    var onSpeak: ((String) -> Unit)? = null
    // 点开查看整句翻译
    var onOpen: (() -> Unit)? = null
    // 把原文替换成译文（source, english）
    var onReplace: ((String, String) -> Unit)? = null
    // 替换成译文并发送（source, english）
    var onSend: ((String, String) -> Unit)? = null
    /**
     * The toggle calls this instead of onReplace once the source is in replacedSources, to put the
     * original text back (source, english).
     */
    var onRestore: ((String, String) -> Unit)? = null
    // 撤销已记住的词
    var onUndoMemory: ((String) -> Unit)? = null
    // 选定翻译语言；null 表示跟随
    var onPickTarget: ((String?) -> Unit)? = null
    /**
     * Fires only when updateDesiredHeight computes a value different from the current
     * desiredHeight.
     */
    var onHeightChange: (() -> Unit)? = null
    /**
     * The picker's magnifier button only calls this; search results appear when showSearch is
     * called.
     */
    var onOpenSearch: (() -> Unit)? = null
    /**
     * Called from closeTargetPicker only while a search list is showing, so it fires once per
     * search session.
     */
    var onCloseSearch: (() -> Unit)? = null

    /**
     * Each subclass is one mode of the strip. set() compares with data-class equality, so a new
     * instance with equal contents counts as the same state.
     */
    sealed class State {
        // 显示刚复制的内容
        data class Clipboard(val text: String) : State()
        data class Result(val source: String, val english: String) : State()
        data class Loading(val source: String) : State()
        data class Unavailable(val message: String) : State()
        /**
         * Shows a fixed tap prompt that never rotates, colored with the accent instead of
         * hintText.
         */
        data class Pending(val source: String) : State()
        data class Memory(val word: String) : State()
        object Hint : State()
    }

    /**
     * Measured in dp, not pixels: BASE_HEIGHT for the plain strip and single-line cards, otherwise
     * the multi-line card height plus margins.
     */
    var desiredHeight = BASE_HEIGHT.toInt()
        private set

    /**
     * Read for badge text, button labels and accessibility descriptions, so a change shows up at
     * the next set().
     */
    var sourceLang = "zh"
    var targetLang = "en"

    var state: State = State.Hint
        private set

    /**
     * Number of visible dots in the loading suffix, cycling 1, 2, 3.
     */
    private var loadingDots = 0

    /** Result 态是否显示发送键。 */
    var sendMode = false
        set(value) {
            val old = field
            field = value
            // Re-renders only on a real change, since set() cancels timers and animations and
            // would restart the hint rotation.
            if (value != old) set(state)
        }

    /** 非空时替代轮播提示，显示在待命态。 */
    var tip: String? = null
        set(value) {
            val changed = field != value
            field = value
            // A new tip is shown at once only in Hint; in other states it waits for the next
            // set(State.Hint).
            if (changed && state is State.Hint) set(State.Hint)
        }

    /**
     * Shows hints[hintIndex mod size]. floorMod keeps any index valid, e.g. index 7 with 3 hints
     * shows hints[1]. When animated it fades out over 150 ms, swaps the text and fades back in.
     */
    private fun nextHint(animated: Boolean, advance: Boolean = true) {
        if (advance) hintIndex++
        val items = hints
        val s = items[Math.floorMod(hintIndex, items.size)]
        if (!animated) {
            englishLabel.text = s
            requestLayout()
            return
        }
        // Cancelling first drops a pending end action from an earlier fade, so an old swap can't
        // overwrite the new text.
        englishLabel.animate().cancel()
        val fade = englishLabel.animate().alpha(0f).setDuration(150L)
        fade.withEndAction {
            englishLabel.text = s
            requestLayout()
            englishLabel.animate().alpha(1f).setDuration(150L).start()
        }.start()
    }

    /**
     * True only while attached and the window is visible; the rotation is scheduled only then.
     */
    private val onScreen: Boolean
        get() = isAttachedToWindow && windowVisibility == VISIBLE

    /**
     * Deduplicates window visibility callbacks so one real reappearance advances the hint only
     * once.
     */
    private var lastVisible = false

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        val nowVisible = visibility == VISIBLE
        if (nowVisible == lastVisible) return
        lastVisible = nowVisible
        if (nowVisible) {
            // 刚重新显示：待命态换下一句。
            if (state is State.Hint && tip == null) {
                // The index is advanced here because set(State.Hint) redraws the current hint
                // without moving on, so each reappearance shows the next hint.
                hintIndex++
                set(State.Hint)
            }
        } else {
            // 看不见就暂停轮播，并保存进度。
            main.removeCallbacks(hintTick)
            // Progress is saved on hide so a new keyboard instance continues from the same hint.
            saveHintIndex()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Both timers stop on detach, and lastVisible resets so the next attach counts as a fresh
        // show.
        main.removeCallbacks(hintTick)
        main.removeCallbacks(loadingTick)
        lastVisible = false
        saveHintIndex()
    }

    /**
     * When this view or an ancestor changes visibility, the rotation is stopped and rescheduled
     * only if the strip is still shown, on screen, in Hint and without a tip.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (isAttachedToWindow) {
            main.removeCallbacks(hintTick)
            if (isShown && onScreen && state is State.Hint && tip == null) {
                main.postDelayed(hintTick, 4000L)
            }
        }
    }

    private val sourceLabel = TextView(context)
    private val englishLabel = TextView(context)
    private val speakButton = AIImageButton(context)
    private val replaceButton = AIButton(context)
    private val toggleButton = AIImageButton(context)
    private val sendButton = AIImageButton(context)
    private val langButton = AIButton(context)
    private var cardLayout: CardLayout = CardLayout.None
    /**
     * Sources whose translation has already been put into the text. This set decides whether
     * tapping replaces or opens, and how the toggle is tinted.
     */
    private val replacedSources = mutableSetOf<String>()
    private val badge = TextView(context)
    private val tapArea = View(context)
    /**
     * Transparent touch target over the badge that opens the picker; it is visible only when
     * canPickTarget holds.
     */
    private val badgeTap = View(context)
    // 主线程调度提示轮播与加载动画
    private val main = Handler(Looper.getMainLooper())
    // 待命时示例隔几秒轮播一次。
    private val hintTick = object : Runnable {
        override fun run() {
            // The tick stops rescheduling itself once the state leaves Hint or the view is hidden;
            // the visibility callbacks start it again.
            if (state !is State.Hint || !isShown) return
            // With system animations turned off, the text changes without the fade.
            nextHint(ValueAnimator.areAnimatorsEnabled())
            main.postDelayed(this, 4000L)
        }
    }

    // 三点循环：每 0.4s 切换可见点数，其余点透明以保持宽度不变。
    private val loadingTick = object : Runnable {
        override fun run() {
            if (state !is State.Loading) return
            // (loadingDots % 3) + 1 gives 1 → 2 → 3 → 1.
            loadingDots = (loadingDots % 3) + 1
            englishLabel.text = loadingText(loadingDots)
            main.postDelayed(this, 400L)
        }
    }

    /**
     * Strips any trailing ellipsis, dots or spaces from the localized label and adds exactly three
     * dots. Dots beyond the visible count are made fully transparent, so the width never changes.
     * Example: a 3-char label gives length 6; dots=1 hides characters 4–5, and dots=3 gives the
     * empty span 6..6, so all dots show.
     */
    private fun loadingText(dots: Int): CharSequence =
        SpannableString((L("翻译中…").trimEnd('…', '.', ' ')) + "...").apply {
            val suffixStart = length - 3 + dots
            setSpan(ForegroundColorSpan(0x00000000), suffixStart, length, 0)
        }

    // 切状态：刷新文字、按钮与布局
    fun set(s: State) {
        // Leaving the current state closes the picker. Re-setting the same state, as
        // configureTargets and markReplaced do, leaves it open.
        if (s != state) closeTargetPicker()
        state = s
        // Every call cancels both timers and any fade, so only the branch below restarts the one
        // it needs.
        main.removeCallbacks(hintTick)
        main.removeCallbacks(loadingTick)
        englishLabel.animate().cancel()
        englishLabel.contentDescription = null
        englishLabel.alpha = 1f
        // In pickable states the badge shows a language with ▾: outgoingLang in Hint, targetLang
        // otherwise (see badgeLang).
        badge.text = when {
            s is State.Clipboard -> L("复制")
            canPickTarget -> Lang.short(badgeLang) + "▾"
            else -> Lang.short(targetLang)
        }
        badgeTap.visibility = if (canPickTarget) VISIBLE else GONE
        speakButton.contentDescription = L("朗读%@", Lang.name(targetLang))
        toggleButton.visibility = GONE
        sendButton.visibility = GONE
        langButton.visibility = GONE
        // In Result the badge is hidden and langButton inside the card takes over its role.
        badge.visibility = if (s is State.Result) GONE else VISIBLE
        when (s) {
            is State.Hint -> {
                sourceLabel.text = ""
                val t = tip
                // advance = false redraws the current hint without moving to the next one.
                if (t != null) englishLabel.text = t else nextHint(false, advance = false)
                tapArea.contentDescription = L("点一下翻译整句")
                // 在屏幕上且没有固定提示时才轮播
                if (onScreen && tip == null) main.postDelayed(hintTick, 4000L)
                speakButton.visibility = GONE
                replaceButton.visibility = GONE
            }
            is State.Pending -> {
                sourceLabel.text = ""
                englishLabel.text = L("点一下翻译整句")
                tapArea.contentDescription = L("点一下翻译整句")
                speakButton.visibility = GONE
                replaceButton.visibility = GONE
            }
            is State.Clipboard -> {
                sourceLabel.text = ""
                // Newlines are flattened so the copied text reads as one line in the single-line
                // label.
                englishLabel.text = s.text.replace("\n", " ").trim()
                tapArea.contentDescription = L("粘贴刚复制的内容")
                speakButton.visibility = GONE
                replaceButton.visibility = GONE
            }
            is State.Memory -> {
                sourceLabel.text = ""
                englishLabel.text = L("已记住：") + s.word
                speakButton.visibility = GONE
                // replaceButton is visible only here, and replaceTap acts only in Memory, where it
                // undoes the remembered word.
                replaceButton.visibility = VISIBLE
                replaceButton.setText(L("撤销"))
                replaceButton.contentDescription = L("撤销")
            }
            is State.Loading -> {
                sourceLabel.text = s.source
                // The dots restart at one on every new Loading state.
                loadingDots = 1
                englishLabel.text = loadingText(loadingDots)
                // A plain description keeps screen readers from reading the changing dot spans.
                englishLabel.contentDescription = L("翻译中…")
                main.postDelayed(loadingTick, 400L)
                speakButton.visibility = GONE
                replaceButton.visibility = GONE
            }
            is State.Result -> {
                sourceLabel.text = ""
                englishLabel.text = s.english
                speakButton.visibility = VISIBLE
                val replaced = replacedSources.contains(s.source)
                // In Result, replacing is done by the toggle and the tap area, not by
                // replaceButton.
                replaceButton.visibility = GONE
                sendButton.visibility = if (sendMode) VISIBLE else GONE
                sendButton.contentDescription = L("换成%@并发送", Lang.name(targetLang))
                val replaceDescription = L("把刚输入的%@替换成%@", Lang.name(sourceLang), Lang.name(targetLang))
                // Before replacement a tap on the text replaces (see open()); after it, a tap
                // opens the full translation, so the description follows that.
                tapArea.contentDescription = if (replaced) L("查看整句翻译") else replaceDescription
                toggleButton.visibility = VISIBLE
                toggleButton.contentDescription = if (replaced) L("换回%@", Lang.name(sourceLang)) else replaceDescription
                // langButton appears only when the current target is one of the configured
                // options.
                langButton.visibility = if (targetOptions.contains(targetLang)) VISIBLE else GONE
                langButton.text = Lang.short(targetLang) + "▾"
                langButton.contentDescription = L("更换翻译语言") + " " + Lang.name(targetLang)
            }
            is State.Unavailable -> {
                sourceLabel.text = ""
                englishLabel.text = s.message
                speakButton.visibility = GONE
                replaceButton.visibility = GONE
            }
        }
        // Colors are refreshed first; then updateDesiredHeight picks the CardLayout that
        // layoutSubviews will use, and may notify the host.
        apply()
        updateDesiredHeight()
        requestLayout()
    }

    /**
     * In Hint the badge shows the outgoing language; in other states it shows the current target.
     */
    private val badgeLang: String get() = if (state is State.Hint) outgoingLang else targetLang

    /**
     * These three are set only through configureTargets.
     */
    private var targetOptions: List<String> = emptyList()
    private var outgoingLang = targetLang
    private var customTarget = false

    /**
     * Hint allows picking whenever options exist; Pending and Loading only when targetLang is one
     * of them; every other state never does.
     */
    private val canPickTarget: Boolean
        get() = when (state) {
            is State.Hint -> targetOptions.isNotEmpty()
            is State.Pending, is State.Loading -> targetOptions.contains(targetLang)
            else -> false
        }

    /**
     * True only for the outgoing language, and only when it was configured as custom; apply()
     * gives such languages WARN_COLOR backgrounds.
     */
    private fun isCustom(lang: String): Boolean = customTarget && lang == outgoingLang

    /**
     * Re-sets the current state so the badge text, picker availability and colors show the new
     * options at once.
     */
    fun configureTargets(options: List<String>, outgoing: String, custom: Boolean) {
        targetOptions = options
        outgoingLang = outgoing
        customTarget = custom
        set(state)
    }

    // 卡片布局：一体展开，随高度升降，不做模式切换
    private sealed class CardLayout {
        object None : CardLayout()
        object Single : CardLayout()  // 单行：按钮与英文同行
        data class Multi(val lines: Int, val inline: Boolean) : CardLayout()  // inline: 末行 + 按钮同居底部
    }

    /**
     * Badge slot width: 30 dp for text longer than two characters or the copy label, 22 dp
     * otherwise, 0 when hidden.
     */
    private val badgeW: Float
        get() {
            if (badge.visibility == GONE) return 0f
            val text = badge.text.toString()
            return (if (text.length > 2 || text == L("复制")) 30 else 22).dp
        }
    private fun buttonW(view: View): Float = when (view) {
        langButton -> LANG_BUTTON_W.dp
        else -> BUTTON_D.dp
    }
    private val cardButtons: List<View>
        get() = listOf(langButton, speakButton, toggleButton, sendButton).filter { it.visibility != GONE }
    /**
     * Sum of the visible button widths plus the gaps between them; e.g. lang, speak and toggle
     * give 38 + 26 + 26 + 2 × 8 = 106 dp.
     */
    private val cardButtonsW: Float
        get() = cardButtons.sumOf { buttonW(it).toDouble() }.toFloat() + (cardButtons.size - 1) * BUTTON_GAP.dp
    /**
     * A copy of the label paint at a fixed 15 dp, so measurement ignores any shrinking done by
     * fitEnglish.
     */
    private val englishPaint: TextPaint
        get() = TextPaint(englishLabel.paint).apply { textSize = 15.dp }
    /**
     * Height of one line, found by laying out the Result text at a 100000 px width so it stays on
     * one line with that text's own font metrics. Without Result text it uses descent minus ascent
     * of the paint.
     */
    private val lineH: Float
        get() = (state as? State.Result)
            ?.english
            ?.takeIf { it.isNotEmpty() }
            ?.let { text ->
                val layout = layoutOf(text, 100000)
                (layout.getLineBottom(0) - layout.getLineTop(0)).toFloat()
            }
            ?: (englishPaint.fontMetrics.let { it.descent - it.ascent })

    /**
     * No include pad, matching englishLabel's includeFontPadding = false. On API 28+ it copies the
     * label's fallback line spacing so measurement matches what the TextView draws.
     */
    private fun layoutOf(text: String, width: Int): StaticLayout {
        val builder = StaticLayout.Builder.obtain(text, 0, text.length, englishPaint, width)
            .setIncludePad(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setUseLineSpacingFromFallbacks(englishLabel.isFallbackLineSpacing)
        }
        return builder.build()
    }

    /**
     * Returns the line count (at least 1) and the width of the last line. A width of zero or less
     * returns (1, 0) without building a layout.
     */
    private fun measure(text: String, width: Float): Pair<Int, Float> {
        if (width <= 0) return 1 to 0f
        val layout = layoutOf(text, width.toInt())
        return layout.lineCount.coerceAtLeast(1) to layout.getLineWidth(layout.lineCount - 1)
    }

    /**
     * Width left for text in a Single card: card width minus both paddings, the button row and one
     * gap.
     */
    private fun singleTextW(cardW: Float): Float =
        cardW - CARD_PAD.dp * 2 - cardButtonsW - BUTTON_GAP.dp

    private fun computeCardLayout(): CardLayout {
        val result = state as? State.Result ?: return CardLayout.None
        // Before the first layout, width is 0 and the parent's width is used. If both are 0 the
        // width goes negative, measure reports one line, and the result is Single.
        val w = (if (width > 0) width else (parent as? View)?.width ?: 0) - CARD_INSET.dp * 2f
        if (measure(result.english, singleTextW(w)).first <= 1) return CardLayout.Single
        val (lines, lastW) = measure(result.english, w - CARD_PAD.dp * 2)
        // Text past three lines is capped, and the card then puts the buttons in their own row
        // below.
        val capped = min(MAX_ENGLISH_LINES, lines)
        val inline = lines <= MAX_ENGLISH_LINES &&
            lastW + 12.dp + cardButtonsW <= w - CARD_PAD.dp * 2
        return CardLayout.Multi(capped, inline)
    }

    /**
     * Inline: top padding, lines − 1 text lines, then the button row sharing the last line.
     * Otherwise: all lines, a 4 dp gap, then the buttons. At density 1 with a 20 px line, 3 inline
     * lines give 7 + 40 + 26 + 5 = 78 px.
     */
    private fun multiCardHeight(multi: CardLayout.Multi): Float {
        val paddedCardHeight = if (multi.inline) {
            CARD_TOP.dp + (multi.lines - 1) * lineH + BUTTON_D.dp
        } else {
            CARD_TOP.dp + multi.lines * lineH + 4.dp + BUTTON_D.dp
        }
        return paddedCardHeight + CARD_MARGIN.dp
    }

    private fun updateDesiredHeight() {
        // The card height is divided by 1.dp and rounded up to dp, then two margins are added;
        // e.g. 156 px at density 2 gives 78 + 10 = 88.
        val multi = computeCardLayout().also { cardLayout = it } as? CardLayout.Multi
        // maxLines follows the card line count, so the TextView shows exactly the lines the card
        // reserved.
        englishLabel.maxLines = multi?.lines ?: 1
        val newHeight = if (multi == null) BASE_HEIGHT.toInt() else
            (ceil((multiCardHeight(multi) / 1.dp).toDouble()).toInt() + CARD_MARGIN * 2)
        if (newHeight != desiredHeight) {
            desiredHeight = newHeight
            onHeightChange?.invoke()
        }
    }

    private fun apply() {
        setBackgroundColor(theme.barBackground)
        // 自定义语言用警示色底板（badge 与 lang 按钮同色）
        badge.background = aiRounded(if (isCustom(badgeLang)) WARN_COLOR else theme.accent, 4)
        badge.setTextColor(theme.accentText)
        sourceLabel.setTextColor(theme.hintText)
        replaceButton.setTextColor(theme.accent)
        speakButton.imageTintList = android.content.res.ColorStateList.valueOf(theme.accent)
        speakButton.background = aiRounded(withAlpha(theme.accent, 0.14), 13f)
        sendButton.imageTintList = android.content.res.ColorStateList.valueOf(theme.accentText)
        sendButton.background = aiRounded(theme.accent, 13f)
        // Only a custom target swaps langButton to white text on WARN_COLOR.
        val custom = isCustom(targetLang)
        langButton.setTextColor(if (custom) Color.WHITE else theme.accent)
        langButton.background = aiRounded(if (custom) WARN_COLOR else withAlpha(theme.accent, 0.14), 13f)
        pickerRow.setBackgroundColor(theme.barBackground)
        updateToggleTitle()
        // Text is full strength in Result, Clipboard and Memory, accent in Pending, and hintText
        // for Hint, Loading and Unavailable.
        englishLabel.setTextColor(
            when (state) {
                is State.Result, is State.Clipboard, is State.Memory -> theme.keyText
                is State.Pending -> theme.accent
                else -> theme.hintText
            }
        )
    }

    /**
     * The toggle is dimmed to hintText once its source has been replaced and uses the accent
     * before; outside Result nothing changes.
     */
    private fun updateToggleTitle() {
        val result = state as? State.Result ?: return
        val color = if (replacedSources.contains(result.source)) theme.hintText else theme.accent
        toggleButton.setImageTintList(android.content.res.ColorStateList.valueOf(color))
        toggleButton.background = aiRounded(withAlpha(color, 0.14), 13f)
    }

    // ── frame 排版：槽位互斥，按角色放位置 ──
    override fun layoutSubviews(w: Float, h: Float) {
        // pickerRow spans the whole bar and was added last, so when visible it covers and
        // intercepts the strip.
        setFrame(pickerRow, 0f, 0f, w, h)
        val pad = 10.dp
        setFrame(badge, pad, (h - 16.dp) / 2, badgeW, 16.dp)
        // The badge touch target covers the badge plus one gap over the full height.
        setFrame(badgeTap, 0f, 0f, pad + badgeW + BUTTON_GAP.dp, h)
        if (cardLayout != CardLayout.None) {
            layoutCard(w, h)
            return
        }
        // Card buttons get zero frames in the plain strip so they can't keep a stale card
        // position.
        listOf(speakButton, toggleButton, sendButton, langButton).forEach { setFrame(it, 0f, 0f, 0f, 0f) }

        // replaceButton is at least 44 dp wide, otherwise its text width plus 14 dp.
        val replaceWidth = if (replaceButton.visibility == GONE) 0f else max(
            44.dp,
            kotlin.math.ceil(replaceButton.paint.measureText(replaceButton.text.toString()).toDouble()).toFloat() + 14.dp,
        )
        if (replaceWidth == 0f) setFrame(replaceButton, 0f, 0f, 0f, 0f)
        else setFrame(replaceButton, w - 4.dp - replaceWidth, 0f, replaceWidth, h)
        val rightReserve = 4.dp + replaceWidth + 6.dp
        val textLeft = if (badge.visibility == GONE) 12.dp else pad + badgeW + BUTTON_GAP.dp
        val textWidth: Float
        // Only Loading sets sourceLabel text, so the source line sits above the English line only
        // then.
        if (sourceLabel.text.isNotEmpty()) {
            textWidth = w - textLeft - rightReserve
            setFrame(sourceLabel, textLeft, 2.dp, textWidth, 14.dp)
            setFrame(englishLabel, textLeft, 15.dp, textWidth, h - 17.dp)
        } else {
            setFrame(sourceLabel, 0f, 0f, 0f, 0f)
            textWidth = w - textLeft - rightReserve
            setFrame(englishLabel, textLeft, 0f, textWidth, h)
        }
        fitEnglish(textWidth)
        // The tap area ends where the right reserve begins, leaving the replace button reachable.
        setFrame(tapArea, 0f, 0f, max(0f, w - rightReserve), h)
    }

    // 卡片排版：一体圆角，文字全显，按钮进卡内右位。
    // inline: 末行与按钮同行，按钮垂直贴卡片底；否则按钮一条贴底，末行在其上。
    private fun layoutCard(w: Float, h: Float) {
        val top = CARD_MARGIN.dp
        val pad = CARD_PAD.dp
        val buttonSize = BUTTON_D.dp
        val inset = CARD_INSET.dp
        val cardW = w - inset * 2f
        val cardH = h - top * 2f

        // Source line and replace button are unused in card form and get zero frames.
        setFrame(sourceLabel, 0f, 0f, 0f, 0f)
        setFrame(replaceButton, 0f, 0f, 0f, 0f)
        val paddedRightLimit = inset + cardW - pad
        val buttonY: Float
        when (val multi = cardLayout) {
            is CardLayout.Multi -> {
                val textTop = top + CARD_TOP.dp
                // Rounded up so the last line isn't clipped by a fractional height.
                val textHeight = kotlin.math.ceil((multi.lines * lineH).toDouble()).toFloat()
                setFrame(englishLabel, inset + pad, textTop, cardW - pad * 2, textHeight)
                // Inline buttons line up with the top of the last text line. Otherwise they sit in
                // their own row under the text.
                buttonY = if (multi.inline) textTop + (multi.lines - 1) * lineH
                          else textTop + textHeight + 4.dp  // 单列任多长，按钮一条到底
                // Float.MAX_VALUE keeps the text at 15 dp, because multi-line text wraps instead
                // of shrinking.
                fitEnglish(Float.MAX_VALUE)
                // The tap area covers the card above the button row, so the buttons stay tappable.
                setFrame(tapArea, inset, 0f, cardW, buttonY)
            }
            else -> {  // 单行内联——按钮与英文同垂线，按钮居中
                val textWidth = singleTextW(cardW)
                setFrame(englishLabel, inset + pad, top, textWidth, cardH)
                fitEnglish(textWidth)
                // In Single the tap area runs from the left edge to the end of the text, stopping
                // before the buttons.
                setFrame(tapArea, 0f, 0f, inset + pad + textWidth, h)
                buttonY = top + (cardH - buttonSize) / 2f
            }
        }
        // 动作键靠右排列
        var buttonLeft = paddedRightLimit - cardButtonsW
        cardButtons.forEach { view ->
            setFrame(view, buttonLeft, buttonY, buttonW(view), buttonSize)
            buttonLeft += buttonW(view) + BUTTON_GAP.dp
        }
        // Hidden send and lang buttons are left out of cardButtons, so they are zeroed explicitly
        // to drop old frames.
        if (sendButton.visibility == GONE) setFrame(sendButton, 0f, 0f, 0f, 0f)
        if (langButton.visibility == GONE) setFrame(langButton, 0f, 0f, 0f, 0f)
    }

    // 英文超宽时按比例缩小，最多缩到 80%；零宽或无界时保持 15dp 基线。
    private fun fitEnglish(width: Float) {
        // Example: needed 230 px in a 200 px slot scales by 0.87; needed 400 px scales by 0.5,
        // clamped to 0.8, giving 12 dp.
        var size = 15.dp
        val measuring = Paint(englishLabel.paint).apply { textSize = size }
        val needed = measuring.measureText(englishLabel.text.toString())
        if (width > 0 && needed > width) size *= max(0.8f, width / needed)
        // The 0.5 px threshold skips resetting the size, and the relayout that follows, for
        // rounding noise.
        if (abs(englishLabel.textSize - size) > 0.5f) englishLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }

    /**
     * Non-null while a search list is shown; layoutTargetPicker switches to search layout on it.
     */
    var searchResults: List<String>? = null
        private set
    /**
     * Width of the query field in the search row, set by showSearch and capped at 40% of the row
     * in layout.
     */
    private var searchFieldWidth = 92.dp
    /**
     * Forwards layout to layoutTargetPicker, which depends on the child order built by
     * openTargetPicker and showSearch.
     */
    private val pickerRow = object : AIFrameBox(context) {
        override fun layoutSubviews(w: Float, h: Float) = layoutTargetPicker(this, w, h)
    }
    private val searchScroll = HorizontalScrollView(context).apply { isHorizontalScrollBarEnabled = false }
    private val searchContent = AIFrameBox(context)

    init {
        badge.text = "EN"
        aiFont(badge, 10, 700)
        badge.gravity = Gravity.CENTER
        // 保持单行，避免在小槽位里折成第二行
        badge.maxLines = 1
        this.addView(badge)

        aiFont(sourceLabel, 11)
        sourceLabel.isSingleLine = true
        // Start ellipsis keeps the end of a long source, the most recently typed part, visible.
        sourceLabel.ellipsize = TextUtils.TruncateAt.START
        sourceLabel.gravity = Gravity.CENTER_VERTICAL
        this.addView(sourceLabel)

        aiFont(englishLabel, 15, 500)
        englishLabel.maxLines = 1
        englishLabel.ellipsize = TextUtils.TruncateAt.END
        // Font padding is off so the drawn line height matches layoutOf, which lineH is measured
        // from.
        englishLabel.includeFontPadding = false
        englishLabel.gravity = Gravity.CENTER_VERTICAL
        this.addView(englishLabel)

        // 覆盖整条的透明点击区
        tapArea.contentDescription = L("查看整句翻译")
        // Tapping the text goes through open(), which replaces or opens depending on the state.
        tapArea.isClickable = true
        tapArea.setOnClickListener { open() }
        this.addView(tapArea)

        // 语言牌点击区：与卡片里的语言按钮共用同一个选择器
        badgeTap.contentDescription = L("更换翻译语言")
        badgeTap.isClickable = true
        badgeTap.setOnClickListener { openTargetPicker() }
        this.addView(badgeTap)

        speakButton.setImageResource(R.drawable.kb_ai_speaker_wave_2_fill)
        speakButton.scaleType = ImageView.ScaleType.CENTER
        speakButton.setOnClickListener { speak() }
        this.addView(speakButton)
        aiFont(replaceButton, 13, 600)
        replaceButton.setOnClickListener { replaceTap() }
        this.addView(replaceButton)
        toggleButton.setImageResource(R.drawable.kb_ai_arrow_left_arrow_right)
        toggleButton.scaleType = ImageView.ScaleType.CENTER
        toggleButton.setOnClickListener { toggleTap() }
        this.addView(toggleButton)
        sendButton.setImageResource(R.drawable.kb_ai_paperplane_fill)
        sendButton.setOnClickListener { sendTap() }
        this.addView(sendButton)
        aiFont(langButton, 11, 700)
        langButton.setOnClickListener { openTargetPicker() }
        this.addView(langButton)

        val padding = 6.dp.toInt()
        // FIT_CENTER here overrides the CENTER set above for the speak and toggle icons, scaling
        // them inside the 6 dp padding.
        listOf(speakButton, toggleButton, sendButton).forEach {
            it.scaleType = ImageView.ScaleType.FIT_CENTER
            it.setPadding(padding, padding, padding, padding)
        }

        pickerRow.isClickable = true
        // Hidden until a picker is built; clickable so touches don't pass through to the strip
        // below.
        pickerRow.visibility = GONE
        this.addView(pickerRow)

        set(State.Hint)
        apply()
    }

    /**
     * Rebuilds the row as the prefix label, one pill per option (outgoingLang selected), the
     * search button, the follow pill and the close button. layoutTargetPicker relies on that
     * order: the first child is the label and the last is close.
     */
    fun openTargetPicker() {
        // Clearing searchResults here does not call onCloseSearch, so going back from search to
        // this row is silent.
        searchResults = null
        pickerRow.removeAllViews()
        val prefix = TextView(context).apply {
            text = L("译成")
            aiFont(this, 12)
            gravity = Gravity.CENTER_VERTICAL
            setTextColor(theme.hintText)
        }
        pickerRow.addView(prefix)
        targetOptions.forEach { lang ->
            pickerRow.addView(pickerPill(Lang.short(lang), lang == outgoingLang, Lang.name(lang)) {
                pickTarget(lang)
            })
        }
        val search = AIImageButton(context).apply {
            setImageResource(R.drawable.kb_bar_magnifyingglass)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            val inner = 6.dp.toInt()
            setPadding(inner, inner, inner, inner)
            imageTintList = android.content.res.ColorStateList.valueOf(theme.keyText)
            background = aiRounded(withAlpha(theme.keyBackground, if (theme.isDark) 0.9 else 0.75), 13f)
            contentDescription = L("更多语言")
            setOnClickListener { onOpenSearch?.invoke() }
        }
        pickerRow.addView(search)
        // The follow pill passes null to onPickTarget and is never shown as selected.
        pickerRow.addView(pickerPill(L("跟随"), false, L("跟随")) { pickTarget(null) })
        pickerRow.addView(pickerCloseButton())
        pickerRow.visibility = VISIBLE
        pickerRow.requestLayout()
    }

    /**
     * The close button is always the last child, so layoutTargetPicker pins it to the right edge.
     */
    private fun pickerCloseButton(): View = AIImageButton(context).apply {
        setImageResource(R.drawable.kb_bar_xmark)
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        val inner = 12.dp.toInt()
        setPadding(inner, inner, inner, inner)
        imageTintList = android.content.res.ColorStateList.valueOf(theme.hintText)
        contentDescription = L("收起")
        setOnClickListener { closeTargetPicker() }
    }

    /**
     * Selected pills use accent fill and bold text; others use a translucent key background,
     * stronger on dark themes.
     */
    private fun pickerPill(text: String, selected: Boolean, label: String, onTap: () -> Unit) = AIButton(context).apply {
        this.text = text
        aiFont(this, 13, if (selected) 700 else 500)
        setTextColor(if (selected) theme.accentText else theme.keyText)
        background = aiRounded(
            if (selected) theme.accent
            else withAlpha(theme.keyBackground, if (theme.isDark) 0.9 else 0.75),
            13f,
        )
        contentDescription = label
        isSelected = selected
        setOnClickListener { onTap() }
    }

    /**
     * The picker closes before the choice is reported, so the host sees a closed picker and any
     * search already ended.
     */
    private fun pickTarget(lang: String?) {
        closeTargetPicker()
        onPickTarget?.invoke(lang)
    }

    fun closeTargetPicker() {
        pickerRow.visibility = GONE
        if (searchResults != null) {
            searchResults = null
            onCloseSearch?.invoke()
        }
    }

    /**
     * Reuses the picker row: child 0 is a query field (placeholder, or the query with a bar as
     * cursor), then a horizontal scroller of result pills, then close. Each pill shows the
     * language name plus its autonym when that differs.
     */
    fun showSearch(query: String, results: List<String>) {
        searchResults = results
        pickerRow.removeAllViews()
        pickerRow.addView(TextView(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.START
            setCompoundDrawables(
                context.getDrawable(R.drawable.kb_bar_magnifyingglass)?.mutate()?.apply {
                    setTint(theme.hintText)
                    setBounds(0, 0, 13.dp.toInt(), 13.dp.toInt())
                },
                null, null, null,
            )
            compoundDrawablePadding = 4.dp.toInt()
            if (query.isEmpty()) {
                text = L("打字母搜语言")
                aiFont(this, 12)
                setTextColor(theme.hintText)
            } else {
                text = query + "|"
                aiFont(this, 14, 500)
                setTextColor(theme.keyText)
            }
            contentDescription = if (query.isEmpty()) L("搜索语言") else L("搜索语言") + " " + query
            // The placeholder width is its text plus 19 dp for icon and padding, at least 92 dp; a
            // typed query gets a fixed 92 dp and shows its end thanks to the start ellipsis.
            searchFieldWidth = if (query.isEmpty()) max(92.dp, kotlin.math.ceil(paint.measureText(text.toString()).toDouble()).toFloat() + 19.dp) else 92.dp
        })
        searchContent.removeAllViews()
        // searchContent is added to the scroller only once and kept for later searches.
        if (searchContent.parent == null) searchScroll.addView(searchContent, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // With no results a plain message is shown in place of pills.
        if (results.isEmpty()) searchContent.addView(TextView(context).apply { text = L("没有找到"); aiFont(this, 12); gravity = Gravity.CENTER_VERTICAL; setTextColor(theme.hintText) })
        results.forEach { lang ->
            // 胶囊显示语言名，附上该语言的自称
            val name = Lang.name(lang)
            val autonym = Lang.autonym(lang)
            val label = if (autonym.isEmpty() || autonym == name) name else name + " " + autonym
            searchContent.addView(pickerPill(label, lang == outgoingLang, name) { pickTarget(lang) })
        }
        // Each new result list starts scrolled to the left.
        searchScroll.scrollTo(0, 0)
        pickerRow.addView(searchScroll)
        pickerRow.addView(pickerCloseButton())
        pickerRow.visibility = VISIBLE
        pickerRow.requestLayout()
    }

    /**
     * Does nothing unless a search list is showing and has at least one result.
     */
    fun pickFirstSearchResult() {
        searchResults?.firstOrNull()?.let(::pickTarget)
    }

    fun layoutTargetPicker(box: AIFrameBox, w: Float, h: Float) {
        val last = box.childCount - 1
        // Fewer than three children means no row has been built yet.
        if (last < 2) return
        val prefix = box.getChildAt(0) as TextView
        val close = box.getChildAt(last)
        val height = 26.dp; val gap = 6.dp
        // Close takes a fixed 36 dp at the right edge in both layouts.
        box.setFrame(close, w - 36.dp, 0f, 36.dp, h)
        searchResults?.let {
            val fieldW = min(searchFieldWidth, w * .4f)
            box.setFrame(prefix, 12.dp, 0f, fieldW, h)
            val x = 12.dp + fieldW + 4.dp; val width = w - 36.dp - x
            box.setFrame(searchScroll, x, 0f, width, h)
            var cx = 0f; for (i in 0 until searchContent.childCount) {
                val child = searchContent.getChildAt(i) as TextView
                // Pills are their text width plus 20 dp, at least 26 dp; the no-results text gets
                // no padding.
                val pillW = max(height, kotlin.math.ceil(child.paint.measureText(child.text.toString()).toDouble()).toFloat() + if (child is AIButton) 20.dp else 0f)
                searchContent.setFrame(child, cx, (h - height) / 2, pillW, height); cx += pillW + gap
            }
            // Content width leaves out the trailing gap, and is never negative when the list is
            // empty.
            searchContent.contentWidth = kotlin.math.ceil(max(0f, cx - gap).toDouble()).toInt()
            searchContent.contentHeight = h.toInt(); return
        }
        val prefixW = kotlin.math.ceil(prefix.paint.measureText(prefix.text.toString()).toDouble()).toFloat()
        box.setFrame(prefix, 12.dp, 0f, prefixW, h)
        // 语言胶囊、搜索键与「跟随」平分中间区域
        val pills = last - 1
        val x = 12.dp + prefixW + 8.dp
        // Slots share the middle space equally, each at most 46 dp.
        val buttonW = min(46.dp, (w - 36.dp - x - (pills - 1) * gap) / pills)
        for (i in 0 until pills) box.setFrame(
            box.getChildAt(i + 1),
            x + i * (buttonW + gap),
            (h - height) / 2,
            buttonW,
            height,
        )
    }

    // ── 翻译流式回填：仍在翻译同一句时只更新英文显示，源文不动。
    fun showPartial(english: String, source: String) {
        // Streams only into the matching Loading source: it stops the dots and colors the partial
        // text as a result without changing state or card layout.
        if (state is State.Loading && (state as State.Loading).source == source) {
            main.removeCallbacks(loadingTick)
            englishLabel.text = english
            englishLabel.setTextColor(theme.keyText)
            requestLayout()
        }
    }

    private fun speak() {
        (state as? State.Result)?.let { onSpeak?.invoke(it.english) }
    }
    /**
     * Only Memory reacts, by asking to forget the word.
     */
    private fun replaceTap() {
        when (val s = state) {
            is State.Memory -> onUndoMemory?.invoke(s.word)
            else -> Unit
        }
    }

    private fun sendTap() {
        (state as? State.Result)?.let { onSend?.invoke(it.source, it.english) }
    }

    /**
     * Replaces the first time and restores after; markReplaced and markRestored then update the
     * display.
     */
    private fun toggleTap() {
        val s = state as? State.Result ?: return
        if (replacedSources.contains(s.source)) onRestore?.invoke(s.source, s.english)
        else onReplace?.invoke(s.source, s.english)
    }

    // —— 替换整句反馈 ——
    fun markReplaced(source: String) {
        // The current state is then re-set so the toggle tint and tap-area behavior switch for
        // this source.
        replacedSources.add(source)
        // Past 20 entries the set is cleared down to this source, so every earlier Result goes back
        // to offering replace.
        if (replacedSources.size > 20) { replacedSources.clear(); replacedSources.add(source) }  // 极长会话兜底
        set(state)
    }

    /**
     * Removing and re-setting returns this result to offering replace.
     */
    fun markRestored(source: String) {
        replacedSources.remove(source)
        set(state)
    }

    fun isReplaced(source: String): Boolean = replacedSources.contains(source)

    /**
     * The first tap on an unreplaced result replaces it, and only later taps open the full
     * sentence. Memory ignores taps.
     */
    private fun open() {
        when (val s = state) {
            is State.Memory -> Unit
            is State.Result -> {
                if (!replacedSources.contains(s.source)) {
                    onReplace?.invoke(s.source, s.english)
                    return
                }
                onOpen?.invoke()
            }
            else -> onOpen?.invoke()
        }
    }

    fun debugTapText() = open()
    /**
     * In Result this routes to send; elsewhere it goes to replaceTap, which acts only in Memory.
     */
    fun debugTapButton() = if (state is State.Result) sendTap() else replaceTap()
    fun debugTapToggle() = toggleTap()
    /**
     * Calls the host directly, without closing the picker the way pickTarget does.
     */
    fun debugPickTarget(lang: String?) = onPickTarget?.invoke(lang)

    companion object {
        // In dp, the same unit as desiredHeight.
        const val BASE_HEIGHT = 42
        // 自定义语言的警示底色
        const val WARN_COLOR = 0xFFFF9500.toInt()
        // All these sizes are in dp and are converted with .dp where used.
        private const val BUTTON_D = 26
        private const val BUTTON_GAP = 8
        private const val CARD_MARGIN = 5
        private const val CARD_INSET = 10
        private const val CARD_TOP = 7
        private const val CARD_PAD = 2
        private const val MAX_ENGLISH_LINES = 3
        private const val LANG_BUTTON_W = 38

        /** 待命提示轮播的三句。 */
        val hints: List<String>
            get() = listOf(
                L("打一句中文，点这里翻译整句"),
                L("复制消息，可以帮你回复"),
                L("复制消息，可以帮你润色或纠错"),
            )

        // Opened at each access from the app instance, so it can be used before any view exists.
        private val statePrefs: SharedPreferences
            get() = MidooApp.instance.getSharedPreferences("midoo_keyboard_state", Context.MODE_PRIVATE)

        // 轮播进度存进偏好并全局共享，重新显示时不会回到第一句。
        private var hintIndex = -1
            get() {
                // Loaded lazily from preferences on first read and shared by every strip through
                // the companion; negative saved values are clamped to 0.
                if (field < 0) {
                    field = statePrefs.getInt("learnHintIndex", 0).coerceAtLeast(0)
                    // Recording the loaded value stops saveHintIndex from writing it straight
                    // back.
                    savedHintIndex = field
                }
                return field
            }
        private var savedHintIndex = -1

        private fun saveHintIndex() {
            // Skips the write when the index hasn't changed since the last load or save.
            if (hintIndex == savedHintIndex) return
            savedHintIndex = hintIndex
            statePrefs.edit().putInt("learnHintIndex", hintIndex).apply()
        }
    }
}
