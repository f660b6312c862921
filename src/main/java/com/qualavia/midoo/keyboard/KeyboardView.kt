/*
 * Runs an on-screen input-method keyboard: a learning strip, a top bar and a key pad stacked top
 * to bottom, with one optional panel (menu, emoji, clipboard, voice, AI, candidate grid) laid over
 * the key area. Key events arrive through the KeyPadDelegate callbacks and go through handle().
 * From there they either feed the Session or commit text straight away. Every Session call is
 * wrapped in engine(), which runs it synchronously on EngineThread. refresh() then copies
 * composing state, candidates and T9 syllables into the top bar, side list and inline preedit.
 * commit() keeps the field text, lastCommit, the engine's left context and delayed learning in
 * step. The host must call keyboardWillAppear before use, textDidChange on outside edits, and
 * keyboardWillDisappear to flush and save.
 */
package com.qualavia.midoo.keyboard

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.icu.text.Transliterator
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.View
import com.qualavia.midoo.core.ClipboardStore
import com.qualavia.midoo.core.L
import com.qualavia.midoo.core.Lang
import com.qualavia.midoo.core.Layout
import com.qualavia.midoo.core.Membership
import com.qualavia.midoo.core.Settings
import com.qualavia.midoo.engine.Candidate
import com.qualavia.midoo.engine.EngineThread
import com.qualavia.midoo.engine.NativeEngine
import com.qualavia.midoo.engine.Session

private const val DEEP_CORRECTION = false

/**
 * 键盘本体：顶栏（工具 / 候选）在上，键区或面板在下。
 *
 * 按键经 [KeyPadDelegate] 进来，拼音交给 [Session]（引擎调用都走 [EngineThread]），
 * 上屏只经宿主给的 [KeyboardTextOutput]；收起键盘、切输入法、打开 App 交给 [KeyboardHost]。
 */
class KeyboardView(
    context: Context,
    private val output: KeyboardTextOutput,
    private val host: KeyboardHost,
) : PanelFrameLayout(context), KeyPadDelegate {

    /** 当前输入框属于本应用（App 里的试打框）。 */
    var inApp = false
    /** 当前输入框的标识（包名:字段 id）；换了输入框就丢掉未上屏的输入。 */
    var fieldKey = ""
    /** 脚本回放中：按键不计入 [KeyStats]。 */
    var scriptRunning = false

    /**
     * Holds the pinyin composing state. Every access in this class is wrapped in engine { }, so
     * all reads and writes are serialized on the engine thread.
     */
    private val session = Session()
    /**
     * The child views below receive this first theme in their constructors. applySettings later
     * builds a fresh theme and pushes it into each child by hand.
     */
    private var theme = makeTheme()
    private val top = TopBarView(context, theme)
    /**
     * Only a starting layout. rebuildLayout replaces it on every keyboardWillAppear, based on the
     * field type and the user's settings.
     */
    private val pad = KeyPadView(context, KeyLayout.qwerty(true, SHOW_GLOBE, L("换行")), theme)
    /** 九宫格 / 数字键盘的左侧栏：有音节时列音节，否则列符号。 */
    private val sideList = SideListView(context, theme)
    private val handwriting = HandwritingPad(context, theme)
    /** 学习条（整句翻译、刚复制的内容、查词）：在顶栏上方。 */
    private val strip = LearnStripView(context, theme)
    /** 学习条在搜语言时键入的查询词；null = 没在搜。 */
    private var languageQuery: String? = null
    /** 盖住键区的面板（菜单、表情、剪贴板、展开候选）；null = 显示键区。 */
    private var panel: View? = null
    /**
     * Collects per-key timing for real taps only; keyPadDidTrigger skips it while a script is
     * replaying.
     */
    private val stats = KeyStats()

    private var chinese = true          // 中文 / 英文
    private var preferChinese = true    // 用户最后选的语言（邮箱、网址、密码框临时用英文）
    private var numbers = false         // 数字键盘
    private var shift = 0               // 0 小写，1 单次大写，2 大写锁定
    private var lastWasSpace = false    // 上一键是空格：双击空格出句号
    private var t9Choices: List<String> = emptyList()
    private var sideItems: List<String> = emptyList()
    private var hwResults: List<String> = emptyList()   // 手写候选（显示在顶栏）
    /**
     * Cached height level. applySettings notifies the host only when Settings reports a different
     * level. layoutFrames clamps it into KEY_AREA_HEIGHT's range.
     */
    private var heightTier = Settings.keyboardHeightLevel
    private var shown = false
    /**
     * The field key seen on the last appearance. A restart into the same field compares against it
     * and keeps any unfinished input.
     */
    private var lastField: String? = null
    /** 上一个经引擎上屏的词；之后又上屏了别的、删了字、挪了光标就清掉（连着两个词才记接续）。 */
    private var lastCommit: String? = null
    /** 等引擎给的时长后确认待学的词，新学到的在学习条上给撤销。 */
    private val learnTick = Runnable { confirmLearning() }

    /**
     * Children are added in drawing order, so later views paint over earlier ones. The side list
     * and handwriting pad sit over the key pad, and panels added by showPanel land above all of
     * them.
     */
    init {
        setBackgroundColor(theme.background)
        addView(top)
        addView(pad)
        addView(sideList)
        addView(handwriting)
        addView(strip)
        pad.delegate = this
        // A lambda rather than a value, so the setting is read at each gesture and menu changes
        // apply without rebuilding the pad.
        pad.canSlideCursor = { Settings.slideCursor }
        // A long press on the globe key opens the system input-method picker; a plain tap moves to
        // the next input method.
        pad.onGlobe = { long -> if (long) host.showInputMethodPicker() else host.switchToNextInputMethod() }

        top.onTool = { tool ->
            when (tool) {
                // The menu tool toggles: tapping it while the menu panel is showing closes the
                // panel instead of opening a second one.
                TopBarView.Tool.MENU -> if (panel is MenuPanel) showPanel(null) else openMenu()
                TopBarView.Tool.EMOJI -> openEmoji()
                TopBarView.Tool.CLIPBOARD -> openClipboard()
                TopBarView.Tool.DISMISS -> host.dismissKeyboard()
                TopBarView.Tool.VOICE -> openVoice()
                // AI 帮写：AIPanel（它的回复页转 SmartReplyPanel）
                TopBarView.Tool.AI -> openAI()
            }
        }
        top.onSelect = { i -> selectCandidate(i) }
        top.onExpand = { openGrid() }
        top.onCloseAssociation = { top.showToolbar() }
        // Pastes through commitExternal so the engine hears about the text. It then marks the clip
        // handled so checkClipboard does not offer the same clip again.
        top.onPaste = {
            ClipWatcher.currentText(context)?.let { commitExternal(it) }
            ClipWatcher.markHandled()
            top.showToolbar()
        }
        // Dismissing the paste chip also drops the strip out of its Clipboard state, so both
        // surfaces stop offering the same clip.
        top.onDismissPaste = { ClipWatcher.markHandled(); top.showToolbar(); if (strip.state is LearnStripView.State.Clipboard) strip.set(LearnStripView.State.Hint) }
        // 剪贴板提示上的帮我回复 / 翻译 / 润色：对刚复制的内容
        top.onClipReply = { clipHandled(); openReply(true) }
        // Does nothing when the clipboard has no text, and in that case leaves the chip in place.
        top.onClipTranslate = { ClipWatcher.currentText(context)?.let { clipHandled(); translateInStrip(it) } }
        // openAI(true) forces the clipboard as the AI source before the polish action runs on it.
        top.onClipPolish = { clipHandled(); openAI(true).runOnSource(AIAction.POLISH) }
        // 长按候选查词：译文进学习条
        top.onLookupCandidate = { i -> top.candidates.getOrNull(i)?.let { translateInStrip(it.text) } }
        // The second argument is ignored; the gloss comes from the candidate alone.
        top.glossProvider = { c, _ -> c.gloss() }
        top.meaningProvider = { c -> c.chineseMeaning() }
        // 学习模式：上划带释义的候选 → 上屏它的英文
        top.onSelectEnglish = { i ->
            val english = top.candidates.getOrNull(i)?.gloss()?.let { NativeEngine.primaryEnglish(it) }.orEmpty()
            if (english.isNotEmpty()) { engine { session.reset() }; output.clearMarkedText(); commit(english, false) }
        }

        // In T9 with syllable choices, a tap narrows the engine's pinyin and refreshes. Otherwise
        // the items are punctuation or symbols, committed after any pending input has been
        // flushed.
        sideList.onSelect = { i ->
            if (t9Choices.isNotEmpty()) { engine { session.selectT9Choice(i) }; refresh() }
            else sideItems.getOrNull(i)?.let { commitComposing(); commit(it, false) }
        }

        // Handwriting results are shown as non-association candidates. While hwResults is
        // non-empty it takes priority over engine candidates in selectCandidate, space, backspace
        // and commitComposing.
        handwriting.onResult = { list ->
            hwResults = list
            if (list.isEmpty()) top.showToolbar()
            else top.show(list.map { Candidate(it, Candidate.Kind.WORD) }, "", false)
        }
        // 停笔够久后再落笔 = 新的一个字：先上屏首选，再清掉旧笔迹
        handwriting.onNewCharacter = { commitComposing(); clearHandwriting(); true }

        // 学习条：朗读、替换 / 换回、换成译文并发送、点一下（粘贴 / 翻译整句）、选译向与搜语言
        strip.onHeightChange = { requestLayout() }
        strip.onSpeak = { Speaker.shared.speak(it, strip.targetLang) }
        // Replace and restore are inverses: replace swaps the source sentence before the cursor
        // for its English, and restore swaps the English back.
        strip.onReplace = { source, english -> replaceBefore(source, english); strip.markReplaced(source) }
        strip.onRestore = { source, english -> replaceBefore(english, source); strip.markRestored(source) }
        // Skips the swap when the sentence was already replaced, so the English is never inserted
        // twice, and then fires the editor action.
        strip.onSend = { source, english ->
            if (!strip.isReplaced(source)) replaceBefore(source, english)
            output.performEditorAction()
        }
        // A tap on the strip acts on its state. Clipboard pastes, Pending translates its stored
        // sentence, and Hint translates all non-blank text before the cursor.
        strip.onOpen = {
            when (val s = strip.state) {
                is LearnStripView.State.Clipboard -> { top.onPaste?.invoke(); strip.set(LearnStripView.State.Hint); updateStrip() }
                is LearnStripView.State.Pending -> translateInStrip(s.source)
                LearnStripView.State.Hint -> output.documentContextBeforeInput?.takeIf { it.isNotBlank() }?.let { translateInStrip(it) }
                else -> {}
            }
        }
        strip.onPickTarget = { lang -> pickTranslateTarget(lang) }
        // Setting languageQuery to a non-null value makes handle() send letter, space, delete and
        // return keys to searchKey until the search closes.
        strip.onOpenSearch = { languageQuery = ""; strip.showSearch("", Settings.learningPair.searchLanguages("")) }
        strip.onCloseSearch = { languageQuery = null }
        // Undoes a just-learned word in the engine, then returns the strip to its hint state and
        // recomputes its visibility.
        strip.onUndoMemory = { word -> engine { session.undoLearnedWord(word) }; strip.set(LearnStripView.State.Hint); updateStrip() }
    }

    // MARK: - 生命周期（MidooIME 调）

    fun keyboardWillAppear(restarting: Boolean) {
        // Set first: keyboardWillDisappear and the cloud-pull callback both check it.
        shown = true
        // 换了输入框（或重新开始）：丢掉上一个框里没上屏的输入
        if (!restarting || fieldKey != lastField) {
            engine { session.reset() }
            clearHandwriting()
            strip.set(LearnStripView.State.Hint)
            lastField = fieldKey
            lastCommit = null
        }
        // NUMBER and PHONE fields open the number pad. Chinese is used only for DEFAULT,
        // non-sensitive fields when the user prefers it. Email, URL and sensitive fields fall back
        // to English without touching preferChinese, so the next plain field returns to Chinese.
        val kind = output.keyboardType
        numbers = kind == KeyboardType.NUMBER || kind == KeyboardType.PHONE
        chinese = preferChinese && kind == KeyboardType.DEFAULT && !output.isSensitive
        // Settings and theme are read before rebuildLayout, which depends on Settings.layout,
        // shuangpin and wubi. The panel is cleared before the rebuild so updateOverlays sees no
        // panel.
        applySettings()
        showPanel(null)
        rebuildLayout()
        top.showToolbar()
        // Runs after the rebuild so applyShift updates the new layout's caps.
        autoCapitalize()
        checkClipboard()
        pullCloudClip()
        Settings.keyboardLastSeen = System.currentTimeMillis()
        CloudLexiconHook.refresh(context)
    }

    /** 收键盘：丢掉未上屏的输入、结束输入链、收面板。重复调用无副作用。 */
    fun keyboardWillDisappear() {
        // Makes repeated calls a no-op. Clearing shown also makes a late cloud-pull callback bail
        // out.
        if (!shown) return
        shown = false
        cloudPull?.cancel()
        // The input chain is ended with learning only when the field allows learning and is not
        // marked sensitive.
        val learn = !output.noLearning && !output.isSensitive
        // Reset, end of chain and saving user data run in one engine call, so no key event can
        // slip between them.
        engine { session.reset(); session.endChain(learn); session.saveUser(true) }
        output.clearMarkedText()
        clearHandwriting()
        showPanel(null)
        top.showToolbar()
        strip.closeTargetPicker()
    }

    /** 输入框文字 / 光标变了；[selfCaused] = 我们自己改的。 */
    fun textDidChange(selfCaused: Boolean) {
        // Our own edits are ignored here, so commit() keeps lastCommit and the association bar.
        if (selfCaused) return
        // An outside edit breaks the chain: the next commit will not be learned as following the
        // previous word, and backspace will not report it.
        lastCommit = null
        // 用户挪了光标或别处改了文字：未上屏的拼音作废，联想收起
        if (isComposing()) { engine { session.reset() }; output.unmarkText(); refresh() }
        else if (top.isAssociation) top.showToolbar()
        autoCapitalize()
    }

    // MARK: - 脚本回放（MidooIME 的 SCRIPT 广播）

    /** 逐字按下 [chord] 里的键：字母 / 数字 / 标点找同字的键，空格按空格键。 */
    fun runScript(chord: String) {
        // Each character presses the first key whose action is Char of that character or T9 of
        // that digit. Characters with no matching key are skipped. The key is pressed through
        // keyPadDidTrigger with text=null, as a plain tap would.
        for (ch in chord) {
            val cap = if (ch == ' ') pad.cap(KeyAction.Space)
                else pad.caps.firstOrNull { it.def.action == KeyAction.Char(ch.toString()) || it.def.action == KeyAction.T9(ch) }
            cap?.let { keyPadDidTrigger(pad, it.def, null) }
        }
    }

    /**
     * Reads session.raw through a synchronous engine call, so building this string waits on the
     * engine thread.
     */
    val debugState: String
        get() = "${pad.layout.kind} raw=${engine { session.raw }} 候选=${top.candidates.take(5).joinToString(",") { it.text }}"

    /** 顶栏候选，一行一个。 */
    val debugCandidateSnapshot: String get() = top.candidates.joinToString("\n") { it.text }

    // MARK: - KeyPadDelegate

    override fun keyPadDidTouchDown(pad: KeyPadView, def: KeyDef) {
        // Feedback fires on touch down, before the key's action runs at trigger time.
        if (Settings.haptic) pad.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        // Delete, space and return each get their own system click sound; every other key gets the
        // standard one.
        if (Settings.sound) (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).playSoundEffect(when (def.action) {
            KeyAction.Backspace -> AudioManager.FX_KEYPRESS_DELETE
            KeyAction.Space -> AudioManager.FX_KEYPRESS_SPACEBAR
            KeyAction.ReturnKey -> AudioManager.FX_KEYPRESS_RETURN
            else -> AudioManager.FX_KEYPRESS_STANDARD
        })
    }

    /** 触摸收尾：键盘这边没有要收的状态（reason 只是诊断文字）。 */
    override fun keyPadTapEnded(pad: KeyPadView, reason: String) {}

    override fun keyPadDidTrigger(pad: KeyPadView, def: KeyDef, text: String?) {
        // Times only handle(). The result goes to the stall watcher and, for real taps, into stats
        // together with the touch's up-minus-down duration, or null when pad.lastTouch is absent.
        val t0 = SystemClock.uptimeMillis()
        handle(def, text)
        val work = (SystemClock.uptimeMillis() - t0).toDouble()
        MainStallWatch.note(work)
        if (!scriptRunning) stats.add(pad.lastTouch?.let { (down, up) -> (up - down).toDouble() }, null, work, null, pad.layout.kind.name)
    }

    /**
     * Cursor slides are ignored while composing. A move also clears lastCommit, so a later
     * backspace is not reported as undoing the last commit.
     */
    override fun keyPadMoveCursor(pad: KeyPadView, offset: Int) {
        if (!isComposing()) { lastCommit = null; output.adjustTextPosition(offset) }
    }

    override fun keyPadBackspaceRepeat(pad: KeyPadView) = backspace()
    override fun keyPadBackspaceSwipeUp(pad: KeyPadView) = clearAll()
    override fun keyPadBackspaceClearAll(pad: KeyPadView) = clearAll()
    /**
     * A double tap on shift sets caps lock (2). A single tap in handle() turns caps lock off.
     */
    override fun keyPadShiftDoubleTap(pad: KeyPadView) { shift = 2; applyShift() }

    /** 长按空格说话：开语音面板并把手指交给它（面板盖在键区原位，坐标通用）。 */
    override fun keyPadSpaceHold(pad: KeyPadView, phase: SpaceHoldPhase, x: Float, y: Float) {
        // Without an open voice panel, only BEGAN opens one; MOVED, ENDED or CANCELLED arriving
        // without a panel are dropped.
        val voice = panel as? VoicePanel ?: if (phase == SpaceHoldPhase.BEGAN) openVoice() else return
        when (phase) {
            SpaceHoldPhase.BEGAN -> voice.spaceHoldBegan()
            SpaceHoldPhase.MOVED -> voice.spaceHoldMoved(x, y)
            SpaceHoldPhase.ENDED -> voice.spaceHoldEnded(x, y)
            SpaceHoldPhase.CANCELLED -> voice.spaceHoldCancelled()
        }
    }

    /** 语音：按当前语言识别；转译译成外发语言；缺权限或同意时按钮打开 App 的语音授权。 */
    private fun openVoice(): VoicePanel {
        // The recognition language follows the current mode. Send mode is on when the field's
        // return key is SEND.
        val voice = VoicePanel(context, theme, if (chinese) "zh-CN" else "en-US",
            output.returnKeyType == ReturnKeyType.SEND, L("译成%@", Lang.name(Settings.outgoingLanguage)))
        voice.onBack = { showPanel(null) }
        voice.onOpenApp = { host.openApp("voice") }
        voice.onFeedback = { if (Settings.haptic) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP) }
        voice.onInsert = { text -> commitComposing(); commitExternal(text) }
        // 没译出来：免费次数用完时给次数提示，否则按网络失败
        voice.onTranslate = { text, done ->
            Translator.shared.translate(text, Settings.outgoingLanguage) { english ->
                val f = Membership.Feature.TRANSLATE
                // A failed translation returns the member-gate message when free uses are
                // exhausted, and null otherwise.
                done(english, if (english == null && !Membership.canUse(f)) MemberGate.short(f) else null)
            }
        }
        voice.onSend = { output.performEditorAction() }
        // Posted: a hold cancelled as the key pad leaves the window must not remove a view mid-detach.
        voice.onHoldFinished = { post { if (panel === voice) showPanel(null) } }
        showPanel(voice)
        return voice
    }

    // MARK: - 按键

    private fun handle(def: KeyDef, text: String?) {
        val action = def.action
        // 学习条在搜语言：字母、空格、删除、回车都给搜索框
        if (languageQuery != null && searchKey(action, text)) return
        when (action) {
            is KeyAction.Char -> typeChar(text ?: action.text)
            // 长按 T9 键选的字母 / 数字直接上屏
            is KeyAction.T9 -> if (text != null) { commitComposing(); commit(text, false) } else input(action.digit)
            // A tap while composing inserts an apostrophe as a syllable break. Otherwise it
            // flushes input and commits the chosen text, or the key's first alternate.
            KeyAction.T9Separator ->
                if (text == null && isComposing()) input('\'')
                else { commitComposing(); commit(text ?: def.alternates.first(), false) }
            KeyAction.Backspace -> backspace()
            KeyAction.ClearInput -> clearInput()
            KeyAction.Space -> space()
            // Toggles between 0 and 1. From caps lock (2) the toggle goes to 0, so one tap turns
            // caps lock off.
            KeyAction.Shift -> { shift = if (shift == 0) 1 else 0; applyShift() }
            // Pending input is committed first, because rebuildLayout clears handwriting and the
            // side list.
            KeyAction.Numbers -> { commitComposing(); numbers = true; rebuildLayout() }
            KeyAction.BackToLetters -> { numbers = false; rebuildLayout() }
            KeyAction.Symbols -> { commitComposing(); openEmoji(SYMBOLS) }
            KeyAction.ReturnKey -> returnKey()
            KeyAction.ToggleLanguage -> toggleLanguage(text)
            KeyAction.Globe -> host.switchToNextInputMethod()   // 宿主未接 onGlobe 时按普通键结算
        }
        // Recorded after every key, so the double-space period needs two spaces with no other key
        // between them.
        lastWasSpace = action == KeyAction.Space
        // Skipped after shift so auto-capitalization does not overwrite the state the user just
        // set.
        if (action != KeyAction.Shift) autoCapitalize()
    }

    private fun typeChar(s: String) {
        val c = s.singleOrNull()
        // 中文全键：字母（双拼方案的分号）进引擎；大写字母直接上屏
        if (pad.layout.kind == KeyLayout.Kind.QWERTY_CHINESE && shift == 0 && c != null && (c in 'a'..'z' || c == ';')) {
            input(c, pad.lastDownHint?.takeIf { it.first == c })
            return
        }
        // Pending pinyin is committed before a direct character so the two stay in order. A
        // one-shot shift (1) drops back after one character; caps lock (2) stays.
        commitComposing()
        commit(if (shift > 0) s.uppercase() else s, false)
        if (shift == 1) shift = 0
    }

    private fun input(ch: Char, touch: Triple<Char, Char, Double>? = null) {
        // New pinyin input drops handwriting candidates so they no longer take priority over
        // engine results.
        hwResults = emptyList()
        engine { session.input(ch, touch) }
        refresh()
    }

    private fun space() {
        // When input is pending, space only commits the first candidate, with associations, and
        // inserts no space.
        if (hwResults.isNotEmpty() || isComposing()) { commitComposing(true); return }
        val before = output.documentContextBeforeInput.orEmpty()
        // 英文：连按两下空格 → 句号加空格
        if (!chinese && Settings.doubleSpacePeriod && lastWasSpace && before.endsWith(" ") &&
            before.dropLast(1).lastOrNull()?.isLetterOrDigit() == true) {
            output.deleteBefore(" ")
            commit(". ", false)
            return
        }
        commit(" ", false)
    }

    /**
     * Priority order: handwriting is cleared first, then pinyin loses one letter, and only then is
     * field text deleted.
     */
    private fun backspace() {
        when {
            !handwriting.isEmpty() || hwResults.isNotEmpty() -> { clearHandwriting(); top.showToolbar() }
            isComposing() -> { engine { session.backspace() }; refresh() }
            else -> {
                if (top.isAssociation) top.showToolbar()
                // 刚上屏就删：交给引擎，不学这个词
                if (lastCommit != null) {
                    val before = output.documentContextBeforeInput.orEmpty()
                    val selected = output.selectedText.orEmpty()
                    engine { session.backspaceCommitted(before, selected) }
                }
                lastCommit = null
                output.deleteBackward()
            }
        }
    }

    /** 长按删除满时 / 删除键上划：有输入清输入，否则删光光标前的文字。 */
    private fun clearAll() { if (isComposing()) clearInput() else output.deleteAllBefore() }

    private fun clearInput() {
        // Drops engine input, handwriting and inline preedit together, then refresh() hides the
        // candidates.
        engine { session.reset() }
        clearHandwriting()
        output.clearMarkedText()
        refresh()
    }

    private fun returnKey() {
        // 有拼音：回车上屏字母本身
        if (isComposing()) { commit(engine { session.commitRaw() }, false); return }
        if (top.isAssociation) top.showToolbar()
        // A newline is inserted only when the editor action reports it was not handled.
        if (!output.performEditorAction()) commit("\n", false)
    }

    /** 中 / 英切换；长按选的布局（全键 / 九宫 / 手写）写进设置。 */
    private fun toggleLanguage(choice: String?) {
        // A long-press pick maps to the Layout entry at the same index in layoutChoices and forces
        // Chinese. A null or unknown choice gives -1 and just flips the language. preferChinese is
        // updated either way so later fields follow it.
        commitComposing()
        val i = KeyLayout.layoutChoices.indexOf(choice)
        if (i >= 0) { Settings.layout = Layout.entries[i]; chinese = true } else chinese = !chinese
        preferChinese = chinese
        applyEngineOptions()
        rebuildLayout()
        top.showToolbar()
    }

    // MARK: - 候选与上屏

    private fun <T> engine(block: () -> T): T = EngineThread.sync(block)

    /**
     * Each call is a synchronous engine round trip; hot paths call it more than once per key.
     */
    private fun isComposing(): Boolean = engine { session.isComposing }

    /** 引擎状态 → 顶栏候选、行内拼音、九宫格音节列。 */
    private fun refresh() {
        val t9 = pad.layout.kind == KeyLayout.Kind.T9
        // Composing flag, candidates and display text are read in one engine call so they come
        // from the same state.
        val state = engine { Triple(session.isComposing, session.candidates, session.composingDisplay) }
        // T9 syllable choices are fetched only on the T9 layout while composing; otherwise the
        // list is empty.
        val choices = if (t9 && state.first) engine { session.t9Choices } else emptyList()
        if (state.first) {
            top.show(state.second, state.third, false)
            // Inline preedit is written only when the setting is on, but it is always cleared when
            // composing ends.
            if (Settings.inlinePreedit) output.setMarkedText(state.third)
        } else {
            output.clearMarkedText()
            top.showToolbar()
        }
        // The side list is rebuilt when the syllable list changes, or on first use when sideItems
        // is still empty.
        if (choices != t9Choices || sideItems.isEmpty()) updateSideList(choices)
        (panel as? CandidateGridPanel)?.let { if (state.first) { it.setCandidates(state.second); it.setSyllables(choices) } else showPanel(null) }
    }

    private fun selectCandidate(i: Int) {
        val c = top.candidates.getOrNull(i) ?: return
        when {
            // Handwriting picks commit without learning. Association picks are learned as engine
            // words.
            hwResults.isNotEmpty() -> { clearHandwriting(); commit(c.text) }
            top.isAssociation -> commit(c.text, learn = true)
            else -> {
                // select may consume only part of the pinyin. If input remains, the bar shows
                // candidates for the rest and nothing is committed or spoken yet.
                val text = engine { session.select(i) }
                // 只选中了一部分拼音：剩下的接着选
                if (isComposing()) { refresh(); return }
                commit(text, learn = true)
            }
        }
        // Speaks only after a full commit, because the partial-selection path above returns early.
        speakCommitted(c)
    }

    /** 选词上屏时自动朗读（会员功能）学的那门语言：候选就是它就读候选，否则读候选释义里的英文。 */
    private fun speakCommitted(c: Candidate) {
        // A candidate already in the learning language is spoken as it is. Otherwise the English
        // from its gloss is spoken, or an empty string when there is no gloss.
        if (!Settings.speakOnCommit) return
        val learning = Settings.learningPair.learning
        val text = if (Lang.detect(c.text) == learning) c.text else c.gloss()?.let { NativeEngine.primaryEnglish(it) }.orEmpty()
        Speaker.shared.speak(text, learning, true)
    }

    /** 有未上屏的输入（拼音或手写候选）就上屏首选。 */
    private fun commitComposing(associate: Boolean = false) {
        // Handwriting's first candidate is committed without learning. Engine input commits its
        // first candidate with learning.
        if (hwResults.isNotEmpty()) { val first = hwResults[0]; clearHandwriting(); commit(first, associate) }
        else if (isComposing()) commit(engine { session.commitFirst() }, associate, learn = true)
    }

    /** 绕过引擎进输入框的文字（粘贴、表情、语音）：上屏并告诉引擎。 */
    private fun commitExternal(text: String) {
        // Commits without associations, then tells the engine about text it did not produce.
        commit(text, false)
        noteExternal(text)
    }

    private fun noteExternal(text: String) {
        // External text breaks the follow-chain, so the next engine word is not learned as
        // following the word before it.
        lastCommit = null
        engine { session.noteCommittedExternally(text) }
    }

    /**
     * 上屏 [text]（替换行内拼音）；中文下按设置接着出联想。[learn] = 引擎给的词：告诉引擎上文，
     * 紧接上一个词的记接续，等引擎给的时长后确认学习。
     */
    private fun commit(text: String, associate: Boolean = true, learn: Boolean = false) {
        // Traditional output needs the setting, Chinese mode and a converter. When toHant is null
        // the text goes in unchanged.
        output.insertText(if (Settings.traditional && chinese) toHant?.transliterate(text) ?: text else text)
        Settings.typedCharacters += graphemeCount(text)
        // Read after the insert, so the context the engine receives already ends with the
        // committed text.
        val before = output.documentContextBeforeInput.orEmpty()
        // The previous commit is saved before being replaced. A follow pair (previous, text) is
        // learned only when both are consecutive engine words.
        val previous = lastCommit
        lastCommit = if (learn) text else null
        val assoc = engine {
            // The engine's left context is limited to the last 64 characters before the cursor.
            session.leftContext = before.takeLast(64)
            if (learn) {
                session.noteCommittedContext(before)
                previous?.let { session.learnFollow(it, text) }
            }
            // Associations need associate=true, Chinese mode and the setting; otherwise the bar
            // goes back to the toolbar.
            if (associate && chinese && Settings.associations) session.associations() else emptyList()
        }
        if (learn) scheduleLearning()
        if (assoc.isNotEmpty()) top.show(assoc, "", true) else top.showToolbar()
        // A commit ends T9 composing, so the syllable column reverts to punctuation.
        if (t9Choices.isNotEmpty()) updateSideList(emptyList())
        (panel as? CandidateGridPanel)?.let { showPanel(null) }
        // The whole-sentence strip update runs only for Chinese commits that also asked for
        // associations.
        if (associate && chinese) sentenceCommitted()
    }

    private fun scheduleLearning() {
        // Removing the pending tick first keeps at most one learning timer queued. A negative
        // delay from the engine means nothing is waiting.
        removeCallbacks(learnTick)
        val delay = engine { session.nextPendingLearningDelayMs }
        if (delay >= 0) postDelayed(learnTick, delay)
    }

    /** 到点：确认待学的词；新学到的词显示在学习条（已记住：…  撤销）。 */
    private fun confirmLearning() {
        // Confirms the due words, then takes the newly learned ones. Only the last word is shown
        // for undo.
        val words = engine { session.confirmPendingLearning(); session.takeNewlyLearnedWords() }
        words.lastOrNull()?.let { strip.set(LearnStripView.State.Memory(it)); updateStrip() }
        // Re-arms the timer for any words still pending.
        scheduleLearning()
    }

    private fun clearHandwriting() {
        handwriting.clear()
        hwResults = emptyList()
    }

    /**
     * Empty choices give PAD_SYMBOLS on the number pad and Chinese punctuation elsewhere.
     */
    private fun updateSideList(choices: List<String>) {
        t9Choices = choices
        sideItems = when {
            choices.isNotEmpty() -> choices
            pad.layout.kind == KeyLayout.Kind.NUMBER_PAD -> PAD_SYMBOLS
            else -> SIDE_PUNCTUATION
        }
        sideList.setItems(sideItems)
    }

    // MARK: - 大小写

    /** 英文：按输入框的自动大写方式与设置，决定下一个字母是否大写；大写锁定不动。 */
    private fun autoCapitalize() {
        // Caps lock is never overridden by auto-capitalization.
        if (shift == 2) return
        val before = output.documentContextBeforeInput
        // Chinese mode, the setting being off, or no readable context (null) all force lowercase.
        shift = if (chinese || !Settings.autoCapitalize || before == null) 0 else when (output.autocapitalization) {
            AutoCap.NONE -> 0
            AutoCap.ALL -> 1
            // Example: before="hello " ends in whitespace, so the next letter is capitalized;
            // before="hello" is not.
            AutoCap.WORDS -> if (before.isEmpty() || before.last().isWhitespace()) 1 else 0
            // && binds tighter than ||, so the rule reads: blank text, or trailing whitespace
            // after sentence-ending punctuation. "Hi. " gives 1, "Hi." gives 0 and "Hi " gives 0.
            AutoCap.SENTENCES -> if (before.isBlank() || before.last().isWhitespace() && before.trimEnd().last() in ".!?。！？") 1 else 0
        }
        applyShift()
    }

    /**
     * Every cap's uppercase flag follows shift. The shift key shows a filled icon for one-shot
     * shift and a lock icon for caps lock.
     */
    private fun applyShift() {
        pad.caps.forEach { it.uppercase = shift > 0 }
        pad.cap(KeyAction.Shift)?.symbolOverride = when (shift) { 1 -> "shift.fill"; 2 -> "capslock.fill"; else -> null }
    }

    // MARK: - 布局与设置

    private fun makeTheme(): KeyboardTheme {
        // Dark mode follows the system night flag at the moment of the call.
        val night = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return KeyboardTheme.make(Settings.skin, night == Configuration.UI_MODE_NIGHT_YES)
    }

    /** 读键盘用到的设置：配色、字号、学习模式、键高、引擎选项。 */
    private fun applySettings() {
        // A new theme is built from the current skin and night mode and assigned to every child
        // view.
        theme = makeTheme()
        setBackgroundColor(theme.background)
        pad.theme = theme; top.theme = theme; sideList.theme = theme; handwriting.theme = theme; strip.theme = theme
        top.fontLevel = Settings.candidateFontLevel
        top.englishFontLevel = Settings.englishFontLevel
        top.learningMode = Settings.learningMode
        top.glossBelow = Settings.glossBelow
        top.setToolHidden(TopBarView.Tool.AI, !Settings.aiEnabled)
        configureStripTargets()
        updateStrip()
        applyEngineOptions()
        val tier = Settings.keyboardHeightLevel
        // The host is told about a height change only when the level really changed, and
        // heightTier is updated before layout runs.
        if (tier != heightTier) { heightTier = tier; host.keyboardHeightDidChange() }
        requestLayout()
    }

    private fun applyEngineOptions() {
        // Passes the layout as its enum ordinal together with the scheme and option flags.
        engine { NativeEngine.setOptions(Settings.layout.ordinal, Settings.inputScheme, Settings.fuzzy,
            Settings.emojiCandidates, Settings.englishMix) }
    }

    /** 按语言、布局设置与输入框类型重建键区。 */
    private fun rebuildLayout() {
        val ret = returnLabel()
        // The first match wins: number pad, then English qwerty, then T9, then handwriting, then
        // Chinese qwerty.
        pad.layout = when {
            numbers -> KeyLayout.numberPad(ret)
            !chinese -> KeyLayout.qwerty(false, SHOW_GLOBE, ret)
            Settings.layout == Layout.PINYIN9 -> KeyLayout.t9(ret, SHOW_GLOBE)
            Settings.layout == Layout.HANDWRITING -> KeyLayout.handwriting(ret, SHOW_GLOBE)
            else -> KeyLayout.qwerty(true, SHOW_GLOBE, ret, Settings.shuangpin?.usesSemicolon == true)
        }
        // 空格脚注：非全拼方案时标出方案名
        pad.spaceFootnote = if (!chinese || numbers) null else if (Settings.wubi) L("五笔") else Settings.shuangpin?.title
        // A new layout invalidates handwriting strokes, T9 choices and shift visuals, and may add
        // or remove the side list and canvas.
        clearHandwriting()
        updateSideList(emptyList())
        applyShift()
        updateOverlays()
    }

    /**
     * Maps the field's return-key type to the label shown on the return key.
     */
    private fun returnLabel(): String = when (output.returnKeyType) {
        ReturnKeyType.SEND -> L("发送")
        ReturnKeyType.SEARCH -> L("搜索")
        ReturnKeyType.GO -> L("前往")
        ReturnKeyType.DONE -> L("完成")
        ReturnKeyType.NEXT -> L("下一项")
        ReturnKeyType.DEFAULT -> L("换行")
    }

    private fun updateOverlays() {
        // The side list and canvas are shown only when no panel covers the keys and the current
        // layout defines them.
        sideList.visibility = if (panel == null && pad.layout.sideList != null) VISIBLE else GONE
        handwriting.visibility = if (panel == null && pad.layout.canvas != null) VISIBLE else GONE
        requestLayout()
    }

    override fun layoutFrames(w: Int, h: Int): Pair<Int, Int> {
        // Example: hidden strip, level 1 and a 44 dp bar give 0 + 44 + 216 dp of total height. A
        // level outside 0..3 is clamped to the nearest entry.
        val stripH = if (strip.visibility == VISIBLE) strip.desiredHeight.dp else 0f
        val barH = top.preferredHeight.dp
        val keysH = KEY_AREA_HEIGHT[heightTier.coerceIn(0, KEY_AREA_HEIGHT.size - 1)].dp
        setFrame(strip, 0f, 0f, w.toFloat(), stripH)
        setFrame(top, 0f, stripH, w.toFloat(), barH)
        setFrame(pad, 0f, stripH + barH, w.toFloat(), keysH)
        // A panel gets exactly the key pad's frame, so it covers the keys without moving the bar.
        panel?.let { setFrame(it, 0f, stripH + barH, w.toFloat(), keysH) }
        return w to (stripH + barH + keysH).toInt()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Runs after super so pad.left and pad.top already hold their final values.
        super.onLayout(changed, l, t, r, b)
        // 侧栏与手写板贴在键区网格给的位置上：要等键区定了尺寸才算得出
        place(sideList, pad.sideListFrame())
        place(handwriting, pad.canvasFrame())
    }

    private fun place(v: View, f: Rect?) {
        // Returns early when there is no frame or the view is hidden. The offset moves the frame
        // from pad coordinates into this view's coordinates.
        if (f == null || v.visibility != VISIBLE) return
        f.offset(pad.left, pad.top)
        v.measure(MeasureSpec.makeMeasureSpec(f.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(f.height(), MeasureSpec.EXACTLY))
        v.layout(f.left, f.top, f.right, f.bottom)
    }

    // MARK: - 面板

    private fun showPanel(v: View?) {
        // The old panel is removed and, if it was an AI or reply panel, cancelled before panel is
        // overwritten.
        panel?.let { removeView(it) }
        // 收起的 AI 面板不再等结果（帮我回复也不再自动填入）
        (panel as? AIPanel)?.cancel(); (panel as? SmartReplyPanel)?.cancel()
        panel = v
        v?.let { addView(it) }
        updateOverlays()
    }

    private fun openGrid() {
        // The grid is a larger view of the same candidates and syllables. refresh() keeps it
        // updated and closes it when composing ends.
        val grid = CandidateGridPanel(context, theme)
        grid.meaningProvider = top.meaningProvider
        grid.onSelect = { i -> selectCandidate(i) }
        grid.onSyllable = { i -> engine { session.selectT9Choice(i) }; refresh() }
        grid.onBackspace = { backspace() }
        grid.onClear = { clearInput() }
        // Confirm commits the raw letters when composing, then closes the grid.
        grid.onConfirm = { if (isComposing()) commit(engine { session.commitRaw() }, false); showPanel(null) }
        grid.onClose = { showPanel(null) }
        grid.setCandidates(top.candidates)
        grid.setSyllables(t9Choices)
        showPanel(grid)
    }

    /** 菜单：开关是键盘读的设置；其余项打开 App 的对应页面。 */
    private fun openMenu() {
        // The menu rebuilds its items after each tap so toggle states stay current.
        val menu = MenuPanel(context, theme)
        menu.setItems(menuItems())
        menu.onTap = { id ->
            val toggle = menuToggles.firstOrNull { it.id == id }
            when {
                // Flips the bound Settings property directly through its property reference.
                toggle != null -> toggle.setting.set(!toggle.setting.get())
                // A layout item sets the layout and switches to Chinese. Any other id opens the
                // app page with that name. Settings and layout are reapplied after every tap,
                // including app links.
                id.startsWith("layout.") -> { Settings.layout = Layout.of(id.removePrefix("layout.")); chinese = true; preferChinese = true }
                else -> host.openApp(id)
            }
            menu.setItems(menuItems())
            applySettings()
            rebuildLayout()
        }
        menu.onBack = { showPanel(null) }
        showPanel(menu)
    }

    /**
     * setting is a bound property reference, so a toggle reads and writes Settings directly.
     */
    private class Toggle(val id: String, val title: String, val symbol: String, val setting: kotlin.reflect.KMutableProperty0<Boolean>)

    private val menuToggles = listOf(
        Toggle("learningMode", L("学习模式"), "graduationcap", Settings::learningMode),
        Toggle("associations", L("联想"), "text.append", Settings::associations),
        Toggle("inlinePreedit", L("拼音上屏预览"), "character.textbox", Settings::inlinePreedit),
        Toggle("traditional", L("繁体"), "character.bubble", Settings::traditional),
        Toggle("slideCursor", L("滑动光标"), "arrow.left.and.right", Settings::slideCursor),
        Toggle("sound", L("按键音"), "speaker.wave.2", Settings::sound),
        Toggle("haptic", L("震动"), "iphone.radiowaves.left.and.right", Settings::haptic),
        Toggle("clipboardHistory", L("剪贴板记录"), "doc.on.clipboard", Settings::clipboardHistory),
    )

    /**
     * Items appear in a fixed order: layout choices, then toggles, then app links. Links pass null
     * as their on/off state.
     */
    private fun menuItems(): List<MenuPanel.Item> =
        listOf(
            MenuPanel.Item(L("全键"), "keyboard", Settings.layout == Layout.PINYIN26, "layout.pinyin26"),
            MenuPanel.Item(L("九宫"), "circle.grid.3x3", Settings.layout == Layout.PINYIN9, "layout.pinyin9"),
            MenuPanel.Item(L("手写"), "pencil.and.scribble", Settings.layout == Layout.HANDWRITING, "layout.handwriting"),
        ) + menuToggles.map { MenuPanel.Item(it.title, it.symbol, it.setting.get(), it.id) } + listOf(
            MenuPanel.Item(L("设置"), "gearshape", null, "settings"),
            MenuPanel.Item(L("会员"), "lock.open.fill", null, "member"),
            MenuPanel.Item(L("账号"), "laptopcomputer", null, "account"),
            MenuPanel.Item(L("语音权限"), "mic", null, "voice"),
        )

    /** 表情 / 颜文字 / 符号分类：assets/emoji_panel.tsv 每行「分类名\t项\t项…」，最近用过的排最前。 */
    private fun emojiCategories(): List<Pair<String, List<String>>> {
        // A missing or unreadable asset gives an empty list, not a crash.
        val rows = try {
            context.assets.open("emoji_panel.tsv").bufferedReader().use { it.readLines() }
        } catch (e: Exception) { emptyList() }
        // Lines without a tab are dropped; the first field names the category and the rest are its
        // items.
        val categories = rows.map { it.split('\t') }.filter { it.size > 1 }.map { it[0] to it.drop(1) }
        val recent = Settings.recentEmojis
        return if (recent.isEmpty()) categories else listOf("最近" to recent) + categories
    }

    private fun openEmoji(category: String? = null) {
        val categories = emojiCategories()
        val grid = CategoryGridPanel(context, theme, categories, 8, 28f)
        // A pick moves the item to the front of the recent list, removing one earlier copy so it
        // appears once.
        grid.onPick = { s ->
            commitComposing()
            commitExternal(s)
            Settings.recentEmojis = listOf(s) + (Settings.recentEmojis - s)
        }
        grid.onBack = { showPanel(null) }
        grid.onBackspace = { backspace() }
        // Jumps to the named category when one is given, as the Symbols key does.
        category?.let { c -> grid.select(categories.indexOfFirst { it.first == c }) }
        showPanel(grid)
    }

    private fun openClipboard() {
        val list = TextListPanel(context, theme, L("剪贴板"), L("清空"), L("复制的文字会出现在这里"), true)
        // reload re-reads the store after each pin, delete or clear, keeping the rows in sync.
        fun reload() = list.setRows(ClipboardStore.items.map { TextListPanel.Row(it.text, it.pinned) })
        list.onPick = { text -> commitComposing(); commitExternal(text); showPanel(null) }
        list.onPin = { text -> ClipboardStore.togglePin(text); reload() }
        list.onDelete = { text -> ClipboardStore.remove(text); reload() }
        // The header action keeps pinned entries and clears the rest.
        list.onAction = { ClipboardStore.clearUnpinned(); reload() }
        list.onBack = { showPanel(null) }
        reload()
        showPanel(list)
    }

    /** 剪贴板有新复制：设置开着就记入历史，并在顶栏给粘贴提示。 */
    private fun checkClipboard() {
        // Runs only for a clip ClipWatcher reports as new, so each copy is handled once.
        if (!ClipWatcher.isNew(context)) return
        val text = ClipWatcher.currentText(context)
        // 复制方标了敏感（密码等）：不记、不提示
        if (text.isNullOrBlank() || ClipWatcher.isSensitive(context)) { ClipWatcher.markHandled(); return }
        if (Settings.clipboardHistory) ClipboardStore.add(text)
        // 跨设备剪贴板：新复制推上云（云端拉下来放进剪贴板的那条不再推回去）
        val stamp = ClipWatcher.stamp(context)
        // Pushes only clips whose stamp differs from the last one pushed or pulled, so a clip
        // pulled from the cloud is not sent back.
        if (MidooCloudHook.active && stamp != ClipWatcher.pushedStamp) { ClipWatcher.pushedStamp = stamp; MidooCloudHook.push(text) {} }
        if (!output.isSensitive) {
            // 学习条接住粘贴（点它粘贴）时，顶栏的提示换成对这段文字的 AI 动作：润色 / 帮我回复 / 翻译
            val actions = Settings.aiEnabled && strip.visibility == VISIBLE
            if (actions) strip.set(LearnStripView.State.Clipboard(text))
            top.showPasteChip(withActions = actions)
        }
    }

    /**
     * Marks the clip handled and returns the bar to its tools.
     */
    private fun clipHandled() { ClipWatcher.markHandled(); top.showToolbar() }

    // MARK: - AI 帮写、帮我回复

    /** AI 帮写：原文是选中的文字或整个输入框（都没有就用剪贴板）；结果插入，或替换原文。 */
    private fun openAI(clipboard: Boolean = false): AIPanel {
        // Pending input is committed first so it becomes part of the text the AI reads.
        commitComposing()
        val ai = AIPanel(context, theme)
        ai.forceClipboard = clipboard
        // A selection wins. Otherwise the text before and after the cursor is joined, as the whole
        // field.
        ai.sourceProvider = { output.selectedText ?: (output.documentContextBeforeInput.orEmpty() + output.documentContextAfterInput.orEmpty()) }
        ai.clipboardProvider = { ClipWatcher.currentText(context).orEmpty() }
        // Inserted or replacing AI text is reported as external, breaking the engine's
        // follow-chain.
        ai.onInsert = { output.insertText(it); noteExternal(it); showPanel(null) }
        ai.onReplace = { replaceSource(it); noteExternal(it); showPanel(null) }
        ai.onReplyMode = { openReply() }
        ai.onBack = { showPanel(null) }
        showPanel(ai)
        ai.refreshSource()
        return ai
    }

    /** 替换原文：有选中换掉选中的，否则换掉整个输入框的文字。 */
    private fun replaceSource(text: String) {
        // Without a selection, both sides of the cursor are deleted so the new text replaces the
        // whole field. With a selection, only the insert runs.
        output.batch {
            if (output.selectedText == null) { output.deleteAfter(output.documentContextAfterInput.orEmpty()); output.deleteAllBefore() }
            output.insertText(text)
        }
    }

    /** 帮我回复：对方的话取选中的文字 / 剪贴板 / 光标前的文字，回复填进输入框。 */
    private fun openReply(clipboard: Boolean = false) {
        // Pending input is committed before the panel reads the selection or context.
        commitComposing()
        val reply = SmartReplyPanel(context, theme)
        reply.forceClipboard = clipboard
        reply.autoFill = Settings.replyAutoFill
        reply.selectionProvider = { output.selectedText.orEmpty() }
        reply.clipboardProvider = { ClipWatcher.currentText(context).orEmpty() }
        reply.contextProvider = { output.documentContextBeforeInput.orEmpty() }
        reply.promptStore = { Settings.replyPrompt }
        reply.promptImport = { Settings.replyPrompt = it }
        reply.languageStore = { Settings.replyLanguage }
        reply.languageSave = { Settings.replyLanguage = it }
        // A later fill replaces the previous fill; the first fill replaces the original text.
        reply.onFill = { text, previous, original -> fillReply(text, previous ?: original) }
        // If the text before the cursor no longer ends with the original, the reply is inserted at
        // the cursor instead.
        reply.onInsert = { text, original -> if (!fillReply(text, original)) { output.insertText(text); noteExternal(text) }; showPanel(null) }
        // Polish and translate modes switch to a new AI panel with the matching action.
        reply.onMode = { mode -> openAI().let { if (mode == AIHubMode.POLISH) it.runOnSource(AIAction.POLISH) else it.translateSource() } }
        reply.onBack = { showPanel(null) }
        showPanel(reply)
        reply.refreshSource()
    }

    /** 填入回复，换掉光标前的 [old]（上次填的那条，或来源是输入框时对方的原话）；光标前已不是它就不填。 */
    private fun fillReply(text: String, old: String?): Boolean {
        val o = old.orEmpty()
        // Returns false without editing when the text before the cursor no longer ends with old,
        // so callers can fall back to a plain insert.
        if (!output.documentContextBeforeInput.orEmpty().endsWith(o)) return false
        output.batch { output.deleteBefore(o); output.insertText(text) }
        noteExternal(text)
        return true
    }

    // MARK: - 学习条（整句翻译）

    /** 学习模式下常驻；不在学习模式时只在有内容（翻译刚复制的、查词）时出现。 */
    private fun updateStrip() {
        // In learning mode the strip is always visible; outside it, only non-hint states show it.
        strip.visibility = if (Settings.learningMode || strip.state != LearnStripView.State.Hint) VISIBLE else GONE
        requestLayout()
    }

    /** 选词上屏后：翻译光标前的整句（自动整句翻译），或等用户点一下。 */
    private fun sentenceCommitted() {
        // Uses all text before the cursor as the sentence and does nothing when it is blank or
        // learning mode is off.
        val source = output.documentContextBeforeInput.orEmpty()
        if (!Settings.learningMode || source.isBlank()) return
        if (Settings.autoSentenceTranslation) translateInStrip(source)
        else { prepareStrip(source); strip.set(LearnStripView.State.Pending(source)) }
    }

    /** 学习条的原文 / 译向语言与发送键；返回译向。 */
    private fun prepareStrip(source: String): String {
        // The source language is detected from the text, falling back to the native language; the
        // pair then picks the target.
        val pair = Settings.learningPair
        strip.sourceLang = Lang.detect(source) ?: pair.native
        strip.targetLang = pair.target(source, pair.native, Settings.translateTarget)
        strip.sendMode = output.returnKeyType == ReturnKeyType.SEND
        return strip.targetLang
    }

    /** 整句翻译进学习条：译中（流式回填）→ 译文；失败或免费次数用完给提示。 */
    private fun translateInStrip(source: String) {
        // Shows Loading and streams partial text into the strip before the final result arrives.
        val target = prepareStrip(source)
        strip.set(LearnStripView.State.Loading(source))
        updateStrip()
        Translator.shared.translate(source, target, { strip.showPartial(it, source) }) { english ->
            // 等译文时换了句子或译向：这条作废
            if (strip.state != LearnStripView.State.Loading(source) || strip.targetLang != target) return@translate
            // On failure, the message is network-related while free uses remain, and the
            // member-gate text otherwise.
            strip.set(when {
                english != null -> LearnStripView.State.Result(source, english)
                Membership.canUse(Membership.Feature.TRANSLATE) -> LearnStripView.State.Unavailable(L("翻译失败，请检查网络"))
                else -> LearnStripView.State.Unavailable(MemberGate.short(Membership.Feature.TRANSLATE))
            })
            // 翻译后自动朗读（会员功能）学的那门语言的一边：译回母语时读原文
            if (english != null && Settings.speakAfterTranslate) {
                // Speaks the side in the learning language: the source when translating back to
                // native, otherwise the translation.
                if (target == Settings.learningPair.native) Speaker.shared.speak(source, strip.sourceLang, true)
                else Speaker.shared.speak(english, target, true)
            }
        }
    }

    /** 光标前的 [old] 换成 [new]（光标前已不是它就只插入）；有未上屏的输入先丢掉。 */
    private fun replaceBefore(old: String, new: String) {
        // Pending input is dropped, not committed, before the swap.
        if (isComposing()) { engine { session.reset() }; output.clearMarkedText(); refresh() }
        // The delete and insert run in one batch, and old is deleted only when it sits right
        // before the cursor.
        output.batch {
            if (output.documentContextBeforeInput.orEmpty().endsWith(old)) output.deleteBefore(old)
            output.insertText(new)
        }
    }

    private fun configureStripTargets() {
        // The third argument is true when the user pinned a target instead of following the
        // default.
        strip.configureTargets(Settings.learningPair.translateOptions(Settings.translateRecent), Settings.outgoingLanguage, Settings.translateTarget != null)
    }

    /** 选译向（null = 跟随）：记进最近用过；正在看的那句按新译向重译。 */
    private fun pickTranslateTarget(lang: String?) {
        // A null target means follow. A concrete one is added to the recent list.
        Settings.translateTarget = lang
        if (lang != null) Settings.translateRecent = Settings.learningPair.recordTranslateRecent(lang, Settings.translateRecent)
        configureStripTargets()
        // Only a result or an in-flight translation is redone with the new target.
        when (val s = strip.state) {
            is LearnStripView.State.Result -> translateInStrip(s.source)
            is LearnStripView.State.Loading -> translateInStrip(s.source)
            else -> {}
        }
    }

    /** 搜语言时的按键：改查询词、刷新结果，回车选第一个；不归搜索管的键返回 false。 */
    private fun searchKey(action: KeyAction, text: String?): Boolean {
        // Returns false when no search is open.
        val q = languageQuery ?: return false
        val query = when (action) {
            is KeyAction.Char -> q + (text ?: action.text)
            KeyAction.Space -> "$q "
            KeyAction.Backspace -> q.dropLast(1)
            // Return picks the first result and does not touch the query.
            KeyAction.ReturnKey -> { strip.pickFirstSearchResult(); return true }
            else -> return false
        }
        languageQuery = query
        strip.showSearch(query, Settings.learningPair.searchLanguages(query))
        return true
    }

    /**
     * Kept so keyboardWillDisappear can cancel the poll.
     */
    private var cloudPull: okhttp3.Call? = null

    /** 键盘在时长轮询云端剪贴板：另一台设备复制的内容放进剪贴板，顶栏给粘贴提示。 */
    private fun pullCloudClip() {
        if (!MidooCloudHook.active) return
        // The callback ignores a null clip or a keyboard that is no longer shown. Otherwise it
        // writes the clip locally and records its stamp, which stops checkClipboard from pushing
        // it back.
        cloudPull = MidooCloudHook.pull(25, 0) { clip ->
            if (clip == null || !shown) return@pull
            ClipWatcher.setText(context, clip.text)
            ClipWatcher.pushedStamp = ClipWatcher.stamp(context)
            MidooCloudHook.markSeen(clip)
            if (!output.isSensitive) top.showPasteChip()
        }
    }

    /**
     * Constants and a converter shared by every keyboard instance.
     */
    private companion object {
        /** 键区高度（dp），按键盘高度档位：小 / 中 / 高 / 特高。 */
        val KEY_AREA_HEIGHT = floatArrayOf(196f, 216f, 236f, 256f)
        /** 地球键（切换输入法）：Android 上总是给。 */
        const val SHOW_GLOBE = true
        /**
         * Category name passed by the Symbols key so the emoji panel opens on that tab.
         */
        const val SYMBOLS = "符号"
        /**
         * Default side column on Chinese layouts when there are no T9 syllables.
         */
        val SIDE_PUNCTUATION = listOf("，", "。", "？", "！", "、", "：", "；", "…")
        /**
         * Side column for the number pad.
         */
        val PAD_SYMBOLS = listOf("+", "-", "*", "/", "%", "=", ",", ":")
        /** 繁体输出：ICU 简→繁（API 29 起才有）；没有这个转换器就原样上屏。 */
        val toHant: Transliterator? by lazy {
            // Built lazily, once per process, on first traditional commit; on older systems or on
            // failure it stays null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                try { Transliterator.getInstance("Hans-Hant") } catch (_: Exception) { null }
            else null
        }
    }
}
