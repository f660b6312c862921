package com.qualavia.midoo.keyboard

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.icu.text.Transliterator
import android.media.AudioManager
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.View
import com.qualavia.midoo.core.ClipboardStore
import com.qualavia.midoo.core.L
import com.qualavia.midoo.core.Layout
import com.qualavia.midoo.core.Settings
import com.qualavia.midoo.engine.Candidate
import com.qualavia.midoo.engine.EngineThread
import com.qualavia.midoo.engine.NativeEngine
import com.qualavia.midoo.engine.Session

/**
 * As a const val this flag cannot change at runtime; switching it needs a rebuild.
 */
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

    private val session = Session()
    private var theme = makeTheme()
    private val top = TopBarView(context, theme)
    private val pad = KeyPadView(context, KeyLayout.qwerty(true, SHOW_GLOBE, L("换行")), theme)
    /** 九宫格 / 数字键盘的左侧栏：有音节时列音节，否则列符号。 */
    private val sideList = SideListView(context, theme)
    private val handwriting = HandwritingPad(context, theme)
    /** 盖住键区的面板（菜单、表情、剪贴板、展开候选）；null = 显示键区。 */
    private var panel: View? = null
    private val stats = KeyStats()

    private var chinese = true          // 中文 / 英文
    private var preferChinese = true    // 用户最后选的语言（邮箱、网址、密码框临时用英文）
    private var numbers = false         // 数字键盘
    private var shift = 0               // 0 小写，1 单次大写，2 大写锁定
    private var lastWasSpace = false    // 上一键是空格：双击空格出句号
    private var t9Choices: List<String> = emptyList()
    private var sideItems: List<String> = emptyList()
    private var hwResults: List<String> = emptyList()   // 手写候选（显示在顶栏）
    private var heightTier = Settings.keyboardHeightLevel
    private var shown = false
    private var lastField: String? = null

    init {
        setBackgroundColor(theme.background)
        addView(top)
        addView(pad)
        addView(sideList)
        addView(handwriting)
        pad.delegate = this
        pad.onGlobe = { long -> if (long) host.showInputMethodPicker() else host.switchToNextInputMethod() }

        top.onTool = { tool ->
            when (tool) {
                TopBarView.Tool.MENU -> if (panel is MenuPanel) showPanel(null) else openMenu()
                TopBarView.Tool.EMOJI -> openEmoji()
                TopBarView.Tool.CLIPBOARD -> openClipboard()
                TopBarView.Tool.DISMISS -> host.dismissKeyboard()
                // ⟶ 语音（语音议题）：VoicePanel 接在这里。
                TopBarView.Tool.VOICE -> {}
                // ⟶ AI 帮写（AI 议题）：AIPanel / SmartReplyPanel 接在这里。
                TopBarView.Tool.AI -> {}
            }
        }
        top.onSelect = { i -> selectCandidate(i) }
        top.onExpand = { openGrid() }
        top.onCloseAssociation = { top.showToolbar() }
        top.onPaste = {
            ClipWatcher.currentText(context)?.let { commit(it, false) }
            ClipWatcher.markHandled()
            top.showToolbar()
        }
        top.onDismissPaste = { ClipWatcher.markHandled(); top.showToolbar() }
        // ⟶ 剪贴板提示上的帮我回复 / 翻译 / 润色（AI 议题）接在这里。
        top.onClipReply = {}
        top.onClipTranslate = {}
        top.onClipPolish = {}
        // ⟶ 长按候选查词（学习条 LearnStripView / Translator，AI 议题）接在这里。
        top.onLookupCandidate = {}
        top.glossProvider = { c, _ -> c.gloss() }
        top.meaningProvider = { c -> c.chineseMeaning() }
        // 学习模式：上划带释义的候选 → 上屏它的英文
        top.onSelectEnglish = { i ->
            val english = top.candidates.getOrNull(i)?.gloss()?.let { NativeEngine.primaryEnglish(it) }.orEmpty()
            if (english.isNotEmpty()) { engine { session.reset() }; output.clearMarkedText(); commit(english, false) }
        }

        sideList.onSelect = { i ->
            if (t9Choices.isNotEmpty()) { engine { session.selectT9Choice(i) }; refresh() }
            else sideItems.getOrNull(i)?.let { commitComposing(); commit(it, false) }
        }

        handwriting.onResult = { list ->
            hwResults = list
            if (list.isEmpty()) top.showToolbar()
            else top.show(list.map { Candidate(it, Candidate.Kind.WORD) }, "", false)
        }
        // 停笔够久后再落笔 = 新的一个字：先上屏首选，再清掉旧笔迹
        handwriting.onNewCharacter = { commitComposing(); clearHandwriting(); true }
    }

    // MARK: - 生命周期（MidooIME 调）

    fun keyboardWillAppear(restarting: Boolean) {
        shown = true
        // 换了输入框（或重新开始）：丢掉上一个框里没上屏的输入
        if (!restarting || fieldKey != lastField) {
            engine { session.reset() }
            clearHandwriting()
            lastField = fieldKey
        }
        val kind = output.keyboardType
        numbers = kind == KeyboardType.NUMBER || kind == KeyboardType.PHONE
        chinese = preferChinese && kind == KeyboardType.DEFAULT && !output.isSensitive
        applySettings()
        showPanel(null)
        rebuildLayout()
        top.showToolbar()
        autoCapitalize()
        checkClipboard()
        pullCloudClip()
        Settings.keyboardLastSeen = System.currentTimeMillis()
        CloudLexiconHook.refresh(context)
    }

    /** 收键盘：丢掉未上屏的输入、结束输入链、收面板。重复调用无副作用。 */
    fun keyboardWillDisappear() {
        if (!shown) return
        shown = false
        cloudPull?.cancel()
        val learn = !output.noLearning && !output.isSensitive
        engine { session.reset(); session.endChain(learn); session.saveUser(true) }
        output.clearMarkedText()
        clearHandwriting()
        showPanel(null)
        top.showToolbar()
    }

    /** 输入框文字 / 光标变了；[selfCaused] = 我们自己改的。 */
    fun textDidChange(selfCaused: Boolean) {
        if (selfCaused) return
        // 用户挪了光标或别处改了文字：未上屏的拼音作废，联想收起
        if (isComposing()) { engine { session.reset() }; output.unmarkText(); refresh() }
        else if (top.isAssociation) top.showToolbar()
        autoCapitalize()
    }

    // MARK: - 脚本回放（MidooIME 的 SCRIPT 广播）

    /** 逐字按下 [chord] 里的键：字母 / 数字 / 标点找同字的键，空格按空格键。 */
    fun runScript(chord: String) {
        for (ch in chord) {
            val cap = if (ch == ' ') pad.cap(KeyAction.Space)
                else pad.caps.firstOrNull { it.def.action == KeyAction.Char(ch.toString()) || it.def.action == KeyAction.T9(ch) }
            cap?.let { keyPadDidTrigger(pad, it.def, null) }
        }
    }

    val debugState: String
        get() = "${pad.layout.kind} raw=${engine { session.raw }} 候选=${top.candidates.take(5).joinToString(",") { it.text }}"

    /** 顶栏候选，一行一个。 */
    val debugCandidateSnapshot: String get() = top.candidates.joinToString("\n") { it.text }

    // MARK: - KeyPadDelegate

    override fun keyPadDidTouchDown(pad: KeyPadView, def: KeyDef) {
        if (Settings.haptic) pad.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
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
        val t0 = SystemClock.uptimeMillis()
        handle(def, text)
        val work = (SystemClock.uptimeMillis() - t0).toDouble()
        MainStallWatch.note(work)
        if (!scriptRunning) stats.add(pad.lastTouch?.let { (down, up) -> (up - down).toDouble() }, null, work, null, pad.layout.kind.name)
    }

    override fun keyPadMoveCursor(pad: KeyPadView, offset: Int) {
        if (!isComposing()) output.adjustTextPosition(offset)
    }

    override fun keyPadBackspaceRepeat(pad: KeyPadView) = backspace()
    override fun keyPadBackspaceSwipeUp(pad: KeyPadView) = clearAll()
    override fun keyPadBackspaceClearAll(pad: KeyPadView) = clearAll()
    override fun keyPadShiftDoubleTap(pad: KeyPadView) { shift = 2; applyShift() }
    // ⟶ 长按空格说话（语音议题）：覆写 keyPadSpaceHold 交给 VoicePanel；现在沿用接口的空实现。

    // MARK: - 按键

    private fun handle(def: KeyDef, text: String?) {
        val action = def.action
        when (action) {
            is KeyAction.Char -> typeChar(text ?: action.text)
            // 长按 T9 键选的字母 / 数字直接上屏
            is KeyAction.T9 -> if (text != null) { commitComposing(); commit(text, false) } else input(action.digit)
            KeyAction.T9Separator ->
                if (text == null && isComposing()) input('\'')
                else { commitComposing(); commit(text ?: def.alternates.first(), false) }
            KeyAction.Backspace -> backspace()
            KeyAction.ClearInput -> clearInput()
            KeyAction.Space -> space()
            KeyAction.Shift -> { shift = if (shift == 0) 1 else 0; applyShift() }
            KeyAction.Numbers -> { commitComposing(); numbers = true; rebuildLayout() }
            KeyAction.BackToLetters -> { numbers = false; rebuildLayout() }
            KeyAction.Symbols -> { commitComposing(); openEmoji(SYMBOLS) }
            KeyAction.ReturnKey -> returnKey()
            KeyAction.ToggleLanguage -> toggleLanguage(text)
            KeyAction.Globe -> host.switchToNextInputMethod()   // 宿主未接 onGlobe 时按普通键结算
        }
        lastWasSpace = action == KeyAction.Space
        if (action != KeyAction.Shift) autoCapitalize()
    }

    private fun typeChar(s: String) {
        val c = s.singleOrNull()
        // 中文全键：字母（双拼方案的分号）进引擎；大写字母直接上屏
        if (pad.layout.kind == KeyLayout.Kind.QWERTY_CHINESE && shift == 0 && c != null && (c in 'a'..'z' || c == ';')) {
            input(c, pad.lastDownHint?.takeIf { it.first == c })
            return
        }
        commitComposing()
        commit(if (shift > 0) s.uppercase() else s, false)
        if (shift == 1) shift = 0
    }

    private fun input(ch: Char, touch: Triple<Char, Char, Double>? = null) {
        hwResults = emptyList()
        engine { session.input(ch, touch) }
        refresh()
    }

    private fun space() {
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

    private fun backspace() {
        when {
            !handwriting.isEmpty() || hwResults.isNotEmpty() -> { clearHandwriting(); top.showToolbar() }
            isComposing() -> { engine { session.backspace() }; refresh() }
            else -> { if (top.isAssociation) top.showToolbar(); output.deleteBackward() }
        }
    }

    /** 长按删除满时 / 删除键上划：有输入清输入，否则删光光标前的文字。 */
    private fun clearAll() { if (isComposing()) clearInput() else output.deleteAllBefore() }

    private fun clearInput() {
        engine { session.reset() }
        clearHandwriting()
        output.clearMarkedText()
        refresh()
    }

    private fun returnKey() {
        // 有拼音：回车上屏字母本身
        if (isComposing()) { commit(engine { session.commitRaw() }, false); return }
        if (top.isAssociation) top.showToolbar()
        if (!output.performEditorAction()) commit("\n", false)
    }

    /** 中 / 英切换；长按选的布局（全键 / 九宫 / 手写）写进设置。 */
    private fun toggleLanguage(choice: String?) {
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

    private fun isComposing(): Boolean = engine { session.isComposing }

    /** 引擎状态 → 顶栏候选、行内拼音、九宫格音节列。 */
    private fun refresh() {
        val t9 = pad.layout.kind == KeyLayout.Kind.T9
        val state = engine { Triple(session.isComposing, session.candidates, session.composingDisplay) }
        val choices = if (t9 && state.first) engine { session.t9Choices } else emptyList()
        if (state.first) {
            top.show(state.second, state.third, false)
            if (Settings.inlinePreedit) output.setMarkedText(state.third)
        } else {
            output.clearMarkedText()
            top.showToolbar()
        }
        if (choices != t9Choices || sideItems.isEmpty()) updateSideList(choices)
        (panel as? CandidateGridPanel)?.let { if (state.first) { it.setCandidates(state.second); it.setSyllables(choices) } else showPanel(null) }
    }

    private fun selectCandidate(i: Int) {
        val c = top.candidates.getOrNull(i) ?: return
        when {
            hwResults.isNotEmpty() -> { clearHandwriting(); commit(c.text) }
            top.isAssociation -> commit(c.text)
            else -> {
                val text = engine { session.select(i) }
                // 只选中了一部分拼音：剩下的接着选
                if (isComposing()) refresh() else commit(text)
            }
        }
    }

    /** 有未上屏的输入（拼音或手写候选）就上屏首选。 */
    private fun commitComposing(associate: Boolean = false) {
        if (hwResults.isNotEmpty()) { val first = hwResults[0]; clearHandwriting(); commit(first, associate) }
        else if (isComposing()) commit(engine { session.commitFirst() }, associate)
    }

    /** 上屏 [text]（替换行内拼音）；中文下按设置接着出联想。 */
    private fun commit(text: String, associate: Boolean = true) {
        output.insertText(if (Settings.traditional && chinese) toHant?.transliterate(text) ?: text else text)
        Settings.typedCharacters += graphemeCount(text)
        val before = output.documentContextBeforeInput.orEmpty()
        val assoc = engine {
            session.leftContext = before.takeLast(64)
            if (associate && chinese && Settings.associations) session.associations() else emptyList()
        }
        if (assoc.isNotEmpty()) top.show(assoc, "", true) else top.showToolbar()
        if (t9Choices.isNotEmpty()) updateSideList(emptyList())
        (panel as? CandidateGridPanel)?.let { showPanel(null) }
    }

    private fun clearHandwriting() {
        handwriting.clear()
        hwResults = emptyList()
    }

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
        if (shift == 2) return
        val before = output.documentContextBeforeInput
        shift = if (chinese || !Settings.autoCapitalize || before == null) 0 else when (output.autocapitalization) {
            AutoCap.NONE -> 0
            AutoCap.ALL -> 1
            AutoCap.WORDS -> if (before.isEmpty() || before.last().isWhitespace()) 1 else 0
            AutoCap.SENTENCES -> if (before.isBlank() || before.last().isWhitespace() && before.trimEnd().last() in ".!?。！？") 1 else 0
        }
        applyShift()
    }

    private fun applyShift() {
        pad.caps.forEach { it.uppercase = shift > 0 }
        pad.cap(KeyAction.Shift)?.symbolOverride = when (shift) { 1 -> "shift.fill"; 2 -> "capslock.fill"; else -> null }
    }

    // MARK: - 布局与设置

    private fun makeTheme(): KeyboardTheme {
        val night = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return KeyboardTheme.make(Settings.skin, night == Configuration.UI_MODE_NIGHT_YES)
    }

    /** 读键盘用到的设置：配色、字号、学习模式、键高、引擎选项。 */
    private fun applySettings() {
        theme = makeTheme()
        setBackgroundColor(theme.background)
        pad.theme = theme; top.theme = theme; sideList.theme = theme; handwriting.theme = theme
        top.fontLevel = Settings.candidateFontLevel
        top.englishFontLevel = Settings.englishFontLevel
        top.learningMode = Settings.learningMode
        top.glossBelow = Settings.glossBelow
        applyEngineOptions()
        val tier = Settings.keyboardHeightLevel
        if (tier != heightTier) { heightTier = tier; host.keyboardHeightDidChange() }
        requestLayout()
    }

    private fun applyEngineOptions() {
        NativeEngine.setOptions(Settings.layout.ordinal, Settings.inputScheme, Settings.fuzzy,
            Settings.emojiCandidates, Settings.englishMix)
    }

    /** 按语言、布局设置与输入框类型重建键区。 */
    private fun rebuildLayout() {
        val ret = returnLabel()
        pad.layout = when {
            numbers -> KeyLayout.numberPad(ret)
            !chinese -> KeyLayout.qwerty(false, SHOW_GLOBE, ret)
            Settings.layout == Layout.PINYIN9 -> KeyLayout.t9(ret, SHOW_GLOBE)
            Settings.layout == Layout.HANDWRITING -> KeyLayout.handwriting(ret, SHOW_GLOBE)
            else -> KeyLayout.qwerty(true, SHOW_GLOBE, ret, Settings.shuangpin?.usesSemicolon == true)
        }
        // 空格脚注：非全拼方案时标出方案名
        pad.spaceFootnote = if (!chinese || numbers) null else if (Settings.wubi) L("五笔") else Settings.shuangpin?.title
        clearHandwriting()
        updateSideList(emptyList())
        applyShift()
        updateOverlays()
    }

    private fun returnLabel(): String = when (output.returnKeyType) {
        ReturnKeyType.SEND -> L("发送")
        ReturnKeyType.SEARCH -> L("搜索")
        ReturnKeyType.GO -> L("前往")
        ReturnKeyType.DONE -> L("完成")
        ReturnKeyType.NEXT -> L("下一项")
        ReturnKeyType.DEFAULT -> L("换行")
    }

    private fun updateOverlays() {
        sideList.visibility = if (panel == null && pad.layout.sideList != null) VISIBLE else GONE
        handwriting.visibility = if (panel == null && pad.layout.canvas != null) VISIBLE else GONE
        requestLayout()
    }

    override fun layoutFrames(w: Int, h: Int): Pair<Int, Int> {
        val barH = top.preferredHeight.dp
        val keysH = KEY_AREA_HEIGHT[heightTier.coerceIn(0, KEY_AREA_HEIGHT.size - 1)].dp
        setFrame(top, 0f, 0f, w.toFloat(), barH)
        setFrame(pad, 0f, barH, w.toFloat(), keysH)
        panel?.let { setFrame(it, 0f, barH, w.toFloat(), keysH) }
        return w to (barH + keysH).toInt()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // 侧栏与手写板贴在键区网格给的位置上：要等键区定了尺寸才算得出
        place(sideList, pad.sideListFrame())
        place(handwriting, pad.canvasFrame())
    }

    private fun place(v: View, f: Rect?) {
        if (f == null || v.visibility != VISIBLE) return
        f.offset(pad.left, pad.top)
        v.measure(MeasureSpec.makeMeasureSpec(f.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(f.height(), MeasureSpec.EXACTLY))
        v.layout(f.left, f.top, f.right, f.bottom)
    }

    // MARK: - 面板

    private fun showPanel(v: View?) {
        panel?.let { removeView(it) }
        panel = v
        v?.let { addView(it) }
        updateOverlays()
    }

    private fun openGrid() {
        val grid = CandidateGridPanel(context, theme)
        grid.meaningProvider = top.meaningProvider
        grid.onSelect = { i -> selectCandidate(i) }
        grid.onSyllable = { i -> engine { session.selectT9Choice(i) }; refresh() }
        grid.onBackspace = { backspace() }
        grid.onClear = { clearInput() }
        grid.onConfirm = { if (isComposing()) commit(engine { session.commitRaw() }, false); showPanel(null) }
        grid.onClose = { showPanel(null) }
        grid.setCandidates(top.candidates)
        grid.setSyllables(t9Choices)
        showPanel(grid)
    }

    /** 菜单：开关是键盘读的设置；其余项打开 App 的对应页面。 */
    private fun openMenu() {
        val menu = MenuPanel(context, theme)
        menu.setItems(menuItems())
        menu.onTap = { id ->
            val toggle = menuToggles.firstOrNull { it.id == id }
            when {
                toggle != null -> toggle.setting.set(!toggle.setting.get())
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
        val rows = try {
            context.assets.open("emoji_panel.tsv").bufferedReader().use { it.readLines() }
        } catch (e: Exception) { emptyList() }
        val categories = rows.map { it.split('\t') }.filter { it.size > 1 }.map { it[0] to it.drop(1) }
        val recent = Settings.recentEmojis
        return if (recent.isEmpty()) categories else listOf("最近" to recent) + categories
    }

    private fun openEmoji(category: String? = null) {
        val categories = emojiCategories()
        val grid = CategoryGridPanel(context, theme, categories, 8, 28f)
        grid.onPick = { s ->
            commitComposing()
            commit(s, false)
            Settings.recentEmojis = listOf(s) + (Settings.recentEmojis - s)
        }
        grid.onBack = { showPanel(null) }
        grid.onBackspace = { backspace() }
        category?.let { c -> grid.select(categories.indexOfFirst { it.first == c }) }
        showPanel(grid)
    }

    private fun openClipboard() {
        val list = TextListPanel(context, theme, L("剪贴板"), L("清空"), L("复制的文字会出现在这里"), true)
        fun reload() = list.setRows(ClipboardStore.items.map { TextListPanel.Row(it.text, it.pinned) })
        list.onPick = { text -> commitComposing(); commit(text, false); showPanel(null) }
        list.onPin = { text -> ClipboardStore.togglePin(text); reload() }
        list.onDelete = { text -> ClipboardStore.remove(text); reload() }
        list.onAction = { ClipboardStore.clearUnpinned(); reload() }
        list.onBack = { showPanel(null) }
        reload()
        showPanel(list)
    }

    /** 剪贴板有新复制：设置开着就记入历史，并在顶栏给粘贴提示。 */
    private fun checkClipboard() {
        if (!ClipWatcher.isNew(context)) return
        val text = ClipWatcher.currentText(context)
        // 复制方标了敏感（密码等）：不记、不提示
        if (text.isNullOrBlank() || ClipWatcher.isSensitive(context)) { ClipWatcher.markHandled(); return }
        if (Settings.clipboardHistory) ClipboardStore.add(text)
        // 跨设备剪贴板：新复制推上云（云端拉下来放进剪贴板的那条不再推回去）
        val stamp = ClipWatcher.stamp(context)
        if (MidooCloudHook.active && stamp != ClipWatcher.pushedStamp) { ClipWatcher.pushedStamp = stamp; MidooCloudHook.push(text) {} }
        if (!output.isSensitive) top.showPasteChip()
    }

    private var cloudPull: okhttp3.Call? = null

    /** 键盘在时长轮询云端剪贴板：另一台设备复制的内容放进剪贴板，顶栏给粘贴提示。 */
    private fun pullCloudClip() {
        if (!MidooCloudHook.active) return
        cloudPull = MidooCloudHook.pull(25, 0) { clip ->
            if (clip == null || !shown) return@pull
            ClipWatcher.setText(context, clip.text)
            ClipWatcher.pushedStamp = ClipWatcher.stamp(context)
            MidooCloudHook.markSeen(clip)
            if (!output.isSensitive) top.showPasteChip()
        }
    }

    private companion object {
        /** 键区高度（dp），按键盘高度档位：小 / 中 / 高 / 特高。 */
        val KEY_AREA_HEIGHT = floatArrayOf(196f, 216f, 236f, 256f)
        /** 地球键（切换输入法）：Android 上总是给。 */
        const val SHOW_GLOBE = true
        const val SYMBOLS = "符号"
        val SIDE_PUNCTUATION = listOf("，", "。", "？", "！", "、", "：", "；", "…")
        val PAD_SYMBOLS = listOf("+", "-", "*", "/", "%", "=", ",", ":")
        /** 繁体输出：ICU 简→繁；没有这个转换器就原样上屏。 */
        val toHant: Transliterator? by lazy { try { Transliterator.getInstance("Hans-Hant") } catch (_: Exception) { null } }
    }
}
