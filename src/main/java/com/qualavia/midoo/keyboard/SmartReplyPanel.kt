/*
 * Shows a keyboard panel that takes the other party's message from one of three sources: the
 * selection, the clipboard or the input field's text. It streams reply candidates from ReplyWriter
 * in the chosen tone and language and lists them as cards. It then hands a chosen candidate to the
 * host through onFill or onInsert. refreshSource picks a source and calls suggest. suggest bumps
 * requestID and starts a stream whose callbacks are ignored once that id is stale. append adds
 * only the new candidates and may auto-fill the first one, and fill and use pass the text to the
 * host. The suggestions and cards lists, requestID and filledText/filledIndex are shared by all of
 * these steps, and layoutSubviews positions every view with fixed frames.
 */
package com.qualavia.midoo.keyboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import android.widget.TextView
import com.qualavia.midoo.core.Analytics
import com.qualavia.midoo.core.L
import com.qualavia.midoo.core.ReplyLanguage
import com.qualavia.midoo.engine.NativeAI
import kotlin.math.ceil
import kotlin.math.min

/// 「帮我回复」面板：读取对话来源，按语气生成回复候选并填入输入框。
/// onFill(candidate, expectedPrevious, restoreContext) 返回 false 时不算填入成功。
class SmartReplyPanel(context: Context, theme: KeyboardTheme) : AIFrameBox(context) {

    /**
     * The declaration order matters because cycleSource walks the ordinals forward and wraps
     * around.
     */
    private enum class Source {
        SELECTION, CLIPBOARD, CONTEXT;

        val title: String
            get() = when (this) {
                SELECTION -> L("选中")
                CLIPBOARD -> L("剪贴板")
                CONTEXT -> L("输入框")
            }
    }

    /**
     * chipBackground and highlightTone read this property, while init and the view initializers
     * use the constructor parameter of the same name.
     */
    var theme: KeyboardTheme = theme

    // 对话来源：选中文字 / 剪贴板 / 输入框里的文字。
    var selectionProvider: (() -> String)? = null
    var clipboardProvider: (() -> String)? = null
    var contextProvider: (() -> String)? = null
    /**
     * This flag also gates clipboard reads, prompt import, chip taps and suggest.
     */
    var hasFullAccess: Boolean = true  // 无完全访问 → 首屏出联网引导
    var forceClipboard = false  // 剪贴板有内容时优先用剪贴板作来源
    var autoFill = true  // 首批候选到手即自动填首条

    // 返回是否真的填进了宿主输入框
    var onFill: ((candidate: String, expectedPrevious: String?, restoreContextBeforeCursor: String?) -> Boolean)? = null
    var promptStore: (() -> String)? = null  // 回复提示词
    var promptImport: ((String) -> Unit)? = null  // 从剪贴板 Midoo 码一键导入
    var languageStore: (() -> ReplyLanguage)? = null  // 回复语言
    var languageSave: ((ReplyLanguage) -> Unit)? = null  // 切换后保存
    var onMode: ((AIHubMode) -> Unit)? = null  // 模式条：切到对应模式
    var onBack: (() -> Unit)? = null  // 返回
    var onInsert: ((text: String, restoreContextBeforeCursor: String?) -> Unit)? = null  // 降级填入

    private var source = Source.SELECTION
    private var conversation = ""  // 当前对话
    private var filledText: String? = null  // 已填进去的那条
    /**
     * clearResults resets this while filledText survives, so a new batch auto-fills again and
     * replaces the previously filled text.
     */
    private var filledIndex: Int? = null
    private var tone = ReplyTone.EQ  // 当前语气
    /**
     * This is passed to ReplyWriter.stream. It resets to 0 on a regenerate and goes up by one for
     * each "换一批".
     */
    private var round = 0  // 换一批的轮次
    /**
     * Each stream's callbacks capture the id at start; suggest and cancel bump it, so older
     * callbacks drop out.
     */
    private var requestID = 0  // 递增以丢弃过期回调
    private var streamTask: AITask? = null
    /**
     * These lists are parallel: cards[i] shows suggestions[i] and its click calls use(i).
     */
    private val suggestions = mutableListOf<ReplySuggestion>()
    private val cards = mutableListOf<ReplyCardView>()
    /**
     * This is set by the clipboard import and shown once by loadSource, which then clears it.
     */
    private var promptNote: String? = null  // 导入反馈（拼 sourceLabel 显示）

    private val backButton: AIButton = aiPanelButton(context, L("返回"), theme) { back() }
    private val tabs = AIHubTabs(context, theme)
    private val sourceButton = aiPanelButton(context, L("来源"), theme) { cycleSource() }
    private val sourceLabel = TextView(context)
    private val chips = HorizontalScrollView(context)
    private val chipsContent = AIFrameBox(context)
    private val resultScroll = ScrollView(context)
    private val resultContent = AIFrameBox(context)
    private val status = TextView(context)
    private val spinner = aiSpinner(context, theme)
    /**
     * Tone tags equal their ReplyTone ordinals, so in chipTap any tag other than 100 or 200
     * indexes ReplyTone.entries.
     */
    private val chipButtons = mutableListOf<Pair<AIButton, Int>>()  // tag: 语气序号, 100 换一批, 200 语言

    init {
        setBackgroundColor(theme.panelBackground)
        addView(backButton)

        tabs.selected = AIHubMode.REPLY
        // Leaving the reply mode stops any running stream before the host switches panels.
        tabs.onSelect = { mode ->
            if (mode != AIHubMode.REPLY) {
                cancel()
                onMode?.invoke(mode)
            }
        }
        addView(tabs)

        aiFont(sourceButton, 13)
        addView(sourceButton)
        sourceLabel.maxLines = 1
        sourceLabel.ellipsize = TextUtils.TruncateAt.END
        sourceLabel.gravity = Gravity.CENTER_VERTICAL
        aiFont(sourceLabel, 13)
        sourceLabel.setTextColor(theme.hintText)
        addView(sourceLabel)

        chips.isHorizontalScrollBarEnabled = false
        chips.addView(chipsContent, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
        ))
        addView(chips)
        for (t in ReplyTone.entries) {
            val title = t.title
            makeChip(title, t.ordinal, L("%@回复", title)).also {
                chipButtons += it to t.ordinal
            }
        }
        makeChip(L("换一批"), 100, L("换一批回复")).also { chipButtons += it to 100 }
        makeChip("🌐 " + L("自动"), 200, L("回复语言，点按切换")).also {
            // The chips are added to chipsContent only after this insert, so the view order
            // matches the list order: language, the tones, then refresh.
            chipButtons.add(0, it to 200)  // 语言芯放在最前
        }
        for (pair in chipButtons) {
            chipsContent.addView(pair.first)
        }

        resultScroll.addView(resultContent, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        addView(resultScroll)

        aiFont(status, 14)
        status.setTextColor(theme.hintText)
        status.gravity = Gravity.CENTER
        addView(status)
        addView(spinner)
        // Besides recoloring the tone chips, this also sets the language chip's text.
        highlightTone()
    }

    private fun makeChip(text: String, tag: Int, description: String): AIButton {
        val button = aiChip(context, text, theme) { chipTap(tag) }
        button.contentDescription = description
        return button
    }

    /**
     * A selected chip gets the accent fill; an unselected chip gets the key background, which is
     * made translucent in dark themes.
     */
    private fun chipBackground(selected: Boolean): GradientDrawable = aiRounded(
        if (selected) theme.accent
        else theme.keyBackground.withAlpha(if (theme.isDark) 0.4 else 1.0),
        15, theme.accent.withAlpha(0.6), 1,
    )

    private fun highlightTone() {
        updateLanguageChip()
        for ((button, tag) in chipButtons) {
            if (tag >= 100) {
                continue  // 换一批/语言芯不参与档位选中态
            }
            val selected = tag == tone.ordinal
            button.background = chipBackground(selected)
            button.setTextColor(if (selected) theme.accentText else theme.accent)
        }
    }

    // ===================== 步骤顺序 / 契约 =====================

    /** 进面板取上下文；剪贴板里有 Midoo 提示词码就先导入。*/
    fun refreshSource() {
        // The import clears the clipboard before it is read below, so the marker text is not
        // picked up as the conversation, and its promptNote reaches loadSource.
        importPromptFromClipboard()
        // A new source drops the running request and what an earlier session filled in.
        cancel()
        filledText = null
        updateLanguageChip()
        val selected = (selectionProvider?.invoke() ?: "").trim()
        val clipboard = (clipboardProvider?.invoke() ?: "").trim()
        // For example, with forceClipboard off, selection "hi" and clipboard "x", the source is
        // SELECTION; with an empty selection and full access, it is CLIPBOARD; otherwise it is
        // CONTEXT.
        source = if (forceClipboard && hasFullAccess && clipboard.isNotEmpty()) {
            Source.CLIPBOARD
        } else if (selected.isNotEmpty()) {
            Source.SELECTION
        } else if (hasFullAccess && clipboard.isNotEmpty()) {
            Source.CLIPBOARD
        } else {
            Source.CONTEXT
        }
        loadSource()
        clearResults()
        // Without full access, the results are cleared and only the guide text is shown; no
        // request starts.
        if (!hasFullAccess) {
            status.text = L("帮我回复需要联网\n请到 设置 › 通用 › 键盘 › Midoo翻译输入法 中开启「允许完全访问」")
            return
        }
        if (conversation.isEmpty()) {
            status.text = L("先选中或复制一段对方发来的消息，再回到这里")
            return
        }
        suggest(true)
    }

    private fun importPromptFromClipboard() {
        val clipboard = clipboardProvider?.invoke() ?: return
        // The import runs only with full access and only when the clipboard starts with the
        // marker.
        if (!hasFullAccess || !clipboard.startsWith(replyPromptPasteMarker)) {
            return
        }
        val content = clipboard.substring(replyPromptPasteMarker.length)
        promptImport?.invoke(content)
        clearClipboard()
        // A null style from replyStyleFromEditable is reported as a restore of the default prompt.
        promptNote = if (NativeAI.replyStyleFromEditable(content) == null) {
            L("已恢复默认提示词")
        } else {
            L("已导入新的提示词")
        }
    }

    private fun clearClipboard() {
        val clipboardManager =
            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        try {
            // On API 28 and up the clip is removed; older versions overwrite it with an empty
            // plain-text clip. Failures are swallowed and the note is still set.
            if (Build.VERSION.SDK_INT >= 28) {
                clipboardManager.clearPrimaryClip()
            } else {
                clipboardManager.setPrimaryClip(ClipData.newPlainText("", ""))
            }
        } catch (ignored: Exception) {
            // 清空失败时忽略。
        }
    }

    private fun loadSource() {
        conversation = text(source)
        sourceButton.text = source.title
        sourceButton.contentDescription = L("对话来源：%@，点按切换", source.title)
        // The label shows either a hint to switch sources or the trimmed message.
        var label = if (conversation.isEmpty()) {
            L("「%@」里没有内容，点右上角换个来源", source.title)
        } else {
            L("对方：%@", conversation)
        }
        promptNote?.let {
            label = "$it · $label"
            promptNote = null
        }
        sourceLabel.text = label
    }

    private fun text(source: Source) = when (source) {
        Source.SELECTION -> (selectionProvider?.invoke() ?: "").trim()
        // Without full access the clipboard is never read, so the CLIPBOARD source yields an empty
        // conversation.
        Source.CLIPBOARD -> if (hasFullAccess) {
            (clipboardProvider?.invoke() ?: "").trim()
        } else {
            ""
        }
        Source.CONTEXT -> (contextProvider?.invoke() ?: "").trim()
    }

    /** 点按循环换来源，跳过没有内容的来源；都没有内容就取下一个。 */
    private fun cycleSource() {
        val current = source.ordinal
        // The offsets 1 through 3 check the following sources and then the current one last. For
        // example, from CLIPBOARD the order is CONTEXT, SELECTION, CLIPBOARD; if all are empty it
        // falls back to CONTEXT.
        val next = (1..Source.entries.size)
            .map { Source.entries[(current + it) % Source.entries.size] }
            .firstOrNull { text(it).isNotEmpty() }
            ?: Source.entries[(current + 1) % Source.entries.size]
        source = next
        loadSource()
        clearResults()
        // An empty source leaves the list cleared and shows the hint instead of requesting.
        if (conversation.isEmpty()) {
            status.text = L("「%@」里没有内容，点右上角换个来源", source.title)
        } else {
            suggest(true)
        }
    }

    // ===================== 语言芯 =====================

    private fun updateLanguageChip() {
        val language = languageStore?.invoke() ?: ReplyLanguage.AUTO
        // The language chip is found by its tag 200; the text change alters its measured width in
        // layoutSubviews.
        chipButtons.firstOrNull { it.second == 200 }?.first?.run {
            text = "🌐 ${language.title}"
            contentDescription = L("回复语言，点按切换") + "，" +
                (if (language == ReplyLanguage.AUTO) L("自动，跟对方的语言一样") else language.title)
            // 文字宽变了：布局要重量一遍，否则档位芯压在语言芯上
            this@SmartReplyPanel.requestLayout()
        }
    }

    private fun chipTap(tag: Int) {
        if (!hasFullAccess) {
            return  // 示意态什么都不干
        }
        when (tag) {
            100 -> {
                // A new batch needs a message; otherwise the tap does nothing.
                if (conversation.isEmpty()) {
                    return
                }
                suggest(false)
            }
            200 -> {
                // 点按循环切换回复语言，由宿主保存。
                languageSave?.invoke((languageStore?.invoke() ?: ReplyLanguage.AUTO).next)
                updateLanguageChip()
                if (conversation.isEmpty()) {
                    return
                }
                suggest(true)
            }
            else -> {
                // A tone tap first updates the tone, so even without a message the chip selection
                // changes.
                tone = ReplyTone.entries[tag]
                highlightTone()
                if (conversation.isEmpty()) {
                    status.text = L("先选中或复制一段对方发来的消息，再回到这里")
                } else {
                    suggest(true)
                }
            }
        }
    }

    /**
     * Only card views are removed; status and the spinner are direct children of the panel and
     * stay.
     */
    private fun clearResults() {
        for (card in cards) {
            resultContent.removeView(card)
        }
        cards.clear()
        suggestions.clear()
        filledIndex = null
        status.text = ""
        requestLayout()
    }

    // ===================== 生成 / 渲染 / 填入 =====================

    /** @param reset true=重新生成（轮次归零）；false=换一批（轮次加一）。 */
    fun suggest(reset: Boolean) {
        if (!hasFullAccess || conversation.isEmpty()) {
            return
        }
        // reset gives round 0; each "换一批" raises it, e.g. 0, then 1, then 2.
        round = if (reset) 0 else round + 1
        Analytics.count(if (reset) "reply.request" else "reply.more")
        clearResults()
        status.text = L("AI 正在想%@的回复…", tone.title)
        spinner.visibility = VISIBLE
        val id = requestID + 1
        requestID = id
        // ReplyWriter settings are shared properties, so they are set just before each stream from
        // the current host values.
        ReplyWriter.promptEditable = promptStore?.invoke() ?: ""
        val language = languageStore?.invoke() ?: ReplyLanguage.AUTO
        ReplyWriter.language = language
        // The previous task is cancelled as well as superseded by the new id.
        streamTask?.cancel()
        // The three callbacks are progress text, partial candidate lists and the final result;
        // progress replaces the status only while no candidates are shown.
        streamTask = ReplyWriter.stream(conversation, tone, round,
            { text ->
                if (id == requestID && suggestions.isEmpty()) {
                    status.text = text  // 尚无候选时显示进度
                }
            },
            { items ->
                if (id == requestID) {
                    spinner.visibility = GONE
                    status.text = ""
                    append(items)
                }
            },
            { result ->
                if (id != requestID) {
                    return@stream
                }
                spinner.visibility = GONE
                result.getOrNull()?.let { items ->
                    if (items.isEmpty() && suggestions.isEmpty()) {
                        status.text = L("没想出合适的回复，换个语气试试")
                    } else {
                        append(items)
                    }
                }
                result.exceptionOrNull()?.let {
                    if (suggestions.isEmpty()) {
                        status.text = L("出错了：%@", AIClient.describe(it))
                    }
                }
            },
        )
    }

    /** 只追加比当前多出来的候选。 */
    private fun append(items: List<ReplySuggestion>) {
        // items is the cumulative list, e.g. with 2 shown and 5 received, indexes 2 to 4 are
        // added; a list that is the same size or shorter is ignored.
        if (items.size <= suggestions.size) {
            return
        }
        val existing = suggestions.size
        for (index in existing until items.size) {
            suggestions += items[index]
            val card = ReplyCardView(context, theme, items[index], index)
            // Each click closure captures its own index.
            card.setOnClickListener { use(index) }
            resultContent.addView(card)
            cards += card
        }
        // 首条到手就自动填；已填过就不重复填
        if (autoFill && filledIndex == null) {
            fill(0)
        }
        requestLayout()
    }

    private fun fill(index: Int): Boolean {
        if (index >= suggestions.size) {
            return false
        }
        val candidate = suggestions[index].text
        // The context to restore is only passed on the first fill and only when the message came
        // from the input field.
        val restoreContext = if (filledText == null && source == Source.CONTEXT) conversation else null
        // State changes only when the host confirms; analytics separates first fills from
        // switches.
        if (onFill?.invoke(candidate, filledText, restoreContext) == true) {
            Analytics.count(if (filledText == null) "reply.fill" else "reply.switch")
            filledText = candidate
            filledIndex = index
            // Only the card at the filled index is marked.
            for ((i, card) in cards.withIndex()) {
                card.filled = i == index
            }
            return true
        }
        return false
    }

    /** 点选某条：已填过就换填后返回，否则交给 onInsert。 */
    fun use(index: Int) {
        if (index < 0 || index >= suggestions.size) {
            return
        }
        Analytics.count("reply.pick")
        // Tapping the candidate already filled just closes the panel.
        if (filledText != null && filledIndex == index) {
            back()
            return
        }
        // If something was filled, the panel switches to the tapped candidate and closes; a failed
        // switch falls through to onInsert.
        if (filledText != null && fill(index)) {
            back()
            return
        }
        // This path leaves the panel open and passes the conversation only for the CONTEXT source.
        onInsert?.invoke(suggestions[index].text, if (source == Source.CONTEXT) conversation else null)
    }

    private fun back() {
        cancel()
        onBack?.invoke()
    }

    fun cancel() {
        // Bumping the id makes late callbacks from the old task no-ops even if cancel does not
        // stop them at once.
        requestID += 1
        streamTask?.cancel()
        streamTask = null
        spinner.visibility = GONE
    }

    // ===================== 框框布局（无 AutoLayout）=====================

    override fun layoutSubviews(w: Float, h: Float) {
        setFrame(backButton, 6.dp, 6.dp, 56.dp, 30.dp)
        setFrame(sourceButton, w - 74.dp, 6.dp, 68.dp, 30.dp)
        val tabsX = 70.dp
        setFrame(
            tabs,
            tabsX,
            6.dp,
            min(tabs.preferredWidth, (w - 152.dp).coerceAtLeast(0f)),
            30.dp,
        )
        setFrame(chips, 0f, 40.dp, w, 38.dp)
        setFrame(sourceLabel, 12.dp, 78.dp, w - 24.dp, 20.dp)

        var cursorX = 8.dp
        for ((button, _) in chipButtons) {
            // Each chip is its text width plus 20dp of padding with a 6dp gap. For example, text
            // widths of 40 and 60 give frames at 8 and 74, and a content width of 160.
            val width = button.paint.measureText(button.text.toString()) + 20.dp
            chipsContent.setFrame(button, cursorX, 4.dp, width, 30.dp)
            cursorX += width + 6.dp
        }
        chipsContent.contentWidth = ceil(cursorX).toInt()

        // The status text and spinner overlay the scroll area that starts 100dp down.
        val contentTop = 100.dp
        val contentHeight = (h - contentTop).coerceAtLeast(0f)
        setFrame(resultScroll, 0f, contentTop, w, contentHeight)
        setFrame(status, 20.dp, contentTop + 10.dp, w - 40.dp, contentHeight - 20.dp)
        setFrame(spinner, w / 2 - 10.dp, contentTop + 30.dp - 10.dp, 20.dp, 20.dp)

        var y = 6.dp
        for (card in cards) {
            // card.layout returns the height for the given width; cards stack with 8dp gaps, and
            // 6dp of padding is added at the bottom.
            val cardHeight = card.layout(w - 16.dp)
            resultContent.setFrame(card, 8.dp, y, w - 16.dp, cardHeight)
            y += cardHeight + 8.dp
        }
        resultContent.contentHeight = ceil(y + 6.dp).toInt()
    }

    companion object {
        /** 剪贴板里提示词的前缀标记，后面跟提示词正文。*/
        const val replyPromptPasteMarker = "【Midoo帮我回复提示词】\n"
    }
}
