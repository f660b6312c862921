/*
 * Shows a source text taken from the input field or the clipboard, sends it to AIClient.chat for
 * the chosen action, streams partial replies into the status label, then lists the finished
 * replies as cards with insert or replace buttons. refreshSource must run first, because
 * runOnSource, translateSource and the tabs do nothing while sourceText is empty. requestID is a
 * generation counter shared by run and cancel: each callback compares the number it captured, so a
 * reply that arrives after another run, a cancel or a refresh is dropped. layoutSubviews places
 * every child with fixed frames.
 */
package com.qualavia.midoo.keyboard

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.qualavia.midoo.core.Analytics
import com.qualavia.midoo.core.L
import com.qualavia.midoo.core.Lang
import com.qualavia.midoo.core.Settings
import com.qualavia.midoo.engine.NativeAI
import kotlin.math.ceil

/** AI writing panel: shows the source text, hub tabs, and the AI results
 *  with insert/replace buttons. */
class AIPanel(context: Context, var theme: KeyboardTheme) : AIFrameBox(context) {

    var onBack: (() -> Unit)? = null
    var onInsert: ((String) -> Unit)? = null
    var onReplace: ((String) -> Unit)? = null
    /** Supplies the text from the input field. */
    var sourceProvider: (() -> String)? = null
    var clipboardProvider: (() -> String)? = null
    /**
     * When false, refreshSource discards any clipboard text, the actions return early, and the
     * status shows the network notice.
     */
    var hasFullAccess = true
    /** Ignore the input field and take the source from the clipboard. */
    var forceClipboard = false
    /** Called when the reply tab is tapped. */
    var onReplyMode: (() -> Unit)? = null

    private val sourceLabel = TextView(context)
    private val tabs = AIHubTabs(context, theme)
    private val resultScroll = ScrollView(context)
    private val resultContent = AIFrameBox(context)
    private val status = TextView(context)
    private val spinner = aiSpinner(context, theme)
    private val backButton = aiPanelButton(context, L("返回"), theme) { back() }

    /** Where the source came from — a clipboard source offers no 替换 (replace). */
    private var usingClipboard = false

    /**
     * Set only by refreshSource; run reads it when it starts.
     */
    private var sourceText = ""
    /**
     * Indexed in the same order as the cards, so a card's index picks its text in insertTap and
     * replaceTap.
     */
    private var results: List<String> = emptyList()
    private var requestID = 0
    private var lastAction: AIAction? = null
    private val resultViews = mutableListOf<ResultCard>()

    init {
        setBackgroundColor(theme.panelBackground)
        addView(backButton)
        tabs.onSelect = ::tabTap
        addView(tabs)
        sourceLabel.maxLines = 2
        sourceLabel.ellipsize = TextUtils.TruncateAt.END
        sourceLabel.gravity = Gravity.CENTER_VERTICAL
        sourceLabel.aiFont(13)
        sourceLabel.setTextColor(theme.hintText)
        addView(sourceLabel)
        resultScroll.addView(resultContent, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(resultScroll)
        status.aiFont(14)
        status.setTextColor(theme.hintText)
        status.gravity = Gravity.CENTER
        addView(status)
        addView(spinner)
    }

    // ---- actions ----

    fun refreshSource() {
        // With forceClipboard set, fromInput is empty, so the clipboard branch decides.
        val fromInput = if (forceClipboard) "" else sourceProvider?.invoke().orEmpty()
        val clip = if (fromInput.isBlank()) clipboardProvider?.invoke() else null
        // Order matters: text from the input field always wins; without full access the clipboard
        // text is dropped even though it was read.
        when {
            fromInput.isNotBlank() -> { sourceText = fromInput; usingClipboard = false }
            !hasFullAccess -> { sourceText = "" }
            !clip.isNullOrEmpty() -> { sourceText = clip; usingClipboard = true }
            else -> sourceText = ""
        }
        sourceLabel.text = when {
            sourceText.isEmpty() ->
                L("先在输入框里打几个字，或复制一段别人的消息，再选择下面的功能")
            usingClipboard -> L("剪贴板：%@", sourceText)
            else -> L("原文：%@", sourceText)
        }
        // Old cards go first, then cancel bumps requestID so a reply still in flight cannot fill
        // the cleared list.
        clearResults()
        // A reply still pending belongs to the old source.
        cancel()
        status.text = when {
            !hasFullAccess -> L(
                "AI 帮写需要联网\n请到 设置 › 通用 › 键盘 › Midoo翻译输入法 中开启「允许完全访问」"
            )
            else -> L("选择一个功能，AI 帮你改写")
        }
    }

    /** Translate the source toward the learning language, or back when it is already in it. */
    fun translateSource() {
        if (!hasFullAccess || sourceText.isEmpty()) return
        val pair = Settings.learningPair
        // If target, given this text and the native language, reports the learning language, the
        // text is translated toward it; any other answer translates back to the native language.
        run(if (pair.target(sourceText, pair.native) == pair.learning) {
            AIAction.TO_LEARNING
        } else {
            AIAction.TO_NATIVE
        })
    }

    /** Runs an action on the current source text. */
    fun runOnSource(action: AIAction) {
        if (!hasFullAccess || sourceText.isEmpty()) return
        run(action)
    }

    private fun clearResults() {
        resultViews.forEach(resultContent::removeView)
        resultViews.clear()
        results = emptyList()
        requestLayout()
    }

    private fun tabTap(mode: AIHubMode) {
        // The reply tab is checked before hasFullAccess, so it still works without full access;
        // any pending request is cancelled first.
        if (mode == AIHubMode.REPLY) {
            cancel()
            onReplyMode?.invoke()
            return
        }
        if (!hasFullAccess) return
        if (sourceText.isEmpty()) {
            status.text = L("没有可处理的文字")
            return
        }
        when (mode) {
            // Any mode other than POLISH and REPLY falls through to translateSource, which picks
            // the direction.
            AIHubMode.POLISH -> run(AIAction.POLISH)
            else -> translateSource()
        }
    }

    /**
     * Neither access nor an empty source is checked here; translateSource, runOnSource and tabTap
     * check both before calling.
     */
    fun run(action: AIAction) {
        NativeAI.setTranslatePrompt(Settings.translatePrompt)
        val prompt = action.prompt
        lastAction = action
        // Actions other than polish and the two translations clear the tab highlight.
        tabs.selected = when (action) {
            AIAction.POLISH -> AIHubMode.POLISH
            AIAction.TO_NATIVE, AIAction.TO_LEARNING -> AIHubMode.TRANSLATE
            else -> null
        }
        clearResults()
        status.text = L("AI 正在%@…", action.title)
        spinner.visibility = VISIBLE
        // Example: this run takes 5; a cancel makes requestID 6, so the late onComplete sees 5 !=
        // 6 and returns without touching the panel.
        val current = ++requestID
        Analytics.count("aiw." + action.raw)
        status.setTextColor(theme.hintText)
        val translating = action == AIAction.TO_NATIVE || action == AIAction.TO_LEARNING
        // Captured so the speech step uses the text that was sent, even if refreshSource changes
        // sourceText later.
        val source = sourceText
        AIClient.chat(prompt, aiSuffix(source, 1200), feature = "write", translation = translating,
            onPartial = { partial ->
            if (current != requestID) return@chat
            spinner.visibility = GONE
            status.setTextColor(theme.keyText)
            status.text = partial
        }, onComplete = { result ->
            if (current != requestID) return@chat
            spinner.visibility = GONE
            status.setTextColor(theme.hintText)
            result.onSuccess { raw ->
                status.text = ""
                // Read the learning-language side aloud: the result when translating
                // into it, otherwise the source if it is in the learning language.
                if (translating && Settings.speakAfterTranslate) {
                    val learning = Settings.learningPair.learning
                    // Translating into the learning language speaks the reply in the outgoing
                    // language; translating back speaks the source only when Lang.detect finds the
                    // learning language and it is at most 400 code points.
                    val speechText = if (action == AIAction.TO_LEARNING) raw else source
                    if (speechText.isNotEmpty() &&
                        speechText.codePointCount(0, speechText.length) <= 400 &&
                        (action == AIAction.TO_LEARNING ||
                            Lang.detect(speechText) == learning)) {
                        Speaker.shared.speak(
                            speechText,
                            if (action == AIAction.TO_LEARNING) Settings.outgoingLanguage
                            else learning,
                            true
                        )
                    }
                }
                // A reply is split into one card per non-blank line; for example " Hi \n\nSure"
                // gives the cards "Hi" and "Sure".
                val options = if (action == AIAction.REPLY) {
                    raw.split("\n")
                        .map { it.trim() }
                        .filter(String::isNotEmpty)
                } else listOf(raw)
                // Replace is offered only for text taken from the input field and never for reply
                // options.
                showResults(options, replaceable = action != AIAction.REPLY && !usingClipboard)
            }
            result.onFailure { e ->
                status.text = L("出错了：%@", AIClient.describe(e))
            }
        })
    }

    private fun showResults(items: List<String>, replaceable: Boolean) {
        clearResults()
        results = items
        items.forEachIndexed { i, text ->
            val card = ResultCard(context)
            // On dark themes the card background is drawn at 0.55 alpha.
            card.background = aiRounded(
                theme.keyBackground.withAlpha(if (theme.isDark) 0.55 else 1.0), 8
            )
            card.label.text = text
            card.label.aiFont(15)
            card.label.setTextColor(theme.keyText)
            card.label.contentDescription = L("AI结果 %@", text)
            card.addView(card.label)

            val primary = AIButton(context)
            primary.text = if (replaceable) L("替换") else L("插入")
            primary.aiFont(14, 600)
            primary.setTextColor(theme.accent)
            primary.contentDescription = if (replaceable) L("替换原文") else L("插入结果")
            // Each listener keeps its own index i, which later picks the matching entry in
            // results.
            primary.setOnClickListener { if (replaceable) replaceTap(i) else insertTap(i) }
            card.addView(primary)
            card.buttons.add(primary)

            // Replaceable cards have two buttons, replace first and insert second; other cards
            // have a single insert button.
            if (replaceable) {
                val insert = AIButton(context)
                insert.text = L("插入")
                insert.aiFont(14)
                insert.setTextColor(theme.hintText)
                insert.contentDescription = L("插入结果")
                insert.setOnClickListener { insertTap(i) }
                card.addView(insert)
                card.buttons.add(insert)
            }
            resultContent.addView(card)
            resultViews += card
        }
        requestLayout()
    }

    private fun insertTap(i: Int) {
        // An index past the end of results is ignored.
        if (i < results.size) onInsert?.invoke(results[i])
    }

    private fun replaceTap(i: Int) {
        if (i < results.size) onReplace?.invoke(results[i])
    }

    private fun back() {
        cancel()
        onBack?.invoke()
    }

    fun cancel() {
        requestID++   // a result from a replaced request is dropped as stale
        spinner.visibility = GONE
    }

    // ---- layout ----

    override fun layoutSubviews(width: Float, height: Float) {
        // The header row spans 6 to 36 dp, the source label 42 to 80 dp, and the result area
        // starts at 84 dp.
        setFrame(backButton, 6.dp, 6.dp, 56.dp, 30.dp)
        setFrame(tabs, 70.dp, 6.dp, minOf(tabs.preferredWidth, width - 78.dp), 30.dp)
        setFrame(sourceLabel, 12.dp, 42.dp, width - 24.dp, 38.dp)
        setFrame(resultScroll, 0f, 84.dp, width, height - 84.dp)
        // The status label and the spinner are laid over the result area, not placed beside it.
        setFrame(status, 20.dp, 84.dp + 10.dp, width - 40.dp,
            height - 84.dp - 20.dp)
        setFrame(spinner, width / 2 - 10.dp, 84.dp + 30.dp - 10.dp,
            20.dp, 20.dp)
        var y = 4.dp
        resultViews.forEach { card ->
            val buttonWidth = 60.dp
            // Example: width 360 dp gives 360 - 16 (8 dp card inset each side) - 24 (12 dp label
            // padding each side) - 60 (button column) = 260 dp.
            val labelWidth = width - 16.dp - 12.dp * 2 - buttonWidth
            // The label's text height is rounded up and padded by 10 dp above and below, but never
            // less than 44 dp.
            val cardHeight = maxOf(
                44.dp,
                ceil(aiHeightFor(card.label, labelWidth)).toFloat() + 10.dp * 2
            )
            resultContent.setFrame(card, 8.dp, y, width - 16.dp, cardHeight)
            card.setFrame(card.label, 12.dp, 10.dp, labelWidth,
                cardHeight - 10.dp * 2)
            val buttonCount = card.buttons.size
            // A lone button fills the card's full height; two buttons are stacked in halves, so an
            // 80 dp card puts them at 0 and 40 dp, each 40 dp tall, 56 dp wide inside the 60 dp
            // column.
            card.buttons.forEachIndexed { index, button ->
                card.setFrame(button, width - 16.dp - buttonWidth,
                    if (buttonCount == 1) 0f else index * cardHeight / 2,
                    56.dp, if (buttonCount == 1) cardHeight else cardHeight / 2)
            }
            // A 6 dp gap separates the cards.
            y += cardHeight + 6.dp
        }
        // The final y, rounded up, becomes the scrollable height of the result content.
        resultContent.contentHeight = ceil(y).toInt()
    }

    /**
     * Keeps the label and buttons so layoutSubviews can position them inside each card.
     */
    private class ResultCard(context: Context) : AIFrameBox(context) {
        val label = TextView(context)
        val buttons = mutableListOf<AIButton>()
    }
}
