/*
 * Builds the app's Compose settings screens: the main settings form, the fuzzy-pinyin toggles, the
 * account screen for sign-in, registration and deletion, and the two prompt editors. Each screen
 * passes lists of row lambdas to Form and section. The rows read settings through S and write them
 * straight from their click handlers, so a new value shows once the row recomposes. Network
 * actions (lexicon refresh, login, register, delete) first set a local syncing or working flag,
 * then call CloudLexiconSync or MidooCloud with a callback. That callback clears the flag and
 * stores a message or error for the screen to show.
 */
package com.qualavia.midoo.app

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillNode
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalAutofill
import androidx.compose.ui.platform.LocalAutofillTree
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualavia.midoo.core.CloudLexiconSync
import com.qualavia.midoo.core.KeyboardSkin
import com.qualavia.midoo.core.L
import com.qualavia.midoo.core.L10n
import com.qualavia.midoo.core.Lang
import com.qualavia.midoo.core.Layout
import com.qualavia.midoo.core.LearningPair
import com.qualavia.midoo.core.Membership
import com.qualavia.midoo.core.Settings
import com.qualavia.midoo.core.Shuangpin
import com.qualavia.midoo.engine.NativeAI
import com.qualavia.midoo.engine.NativeApp
import com.qualavia.midoo.keyboard.KeyboardTheme
import com.qualavia.midoo.keyboard.MemberGate
import com.qualavia.midoo.net.MidooCloud

/**
 * A getter rather than a stored value, so every use of S reads liveSettings at that moment instead
 * of a reference captured when the file is first loaded.
 */
private val S: Settings get() = liveSettings

/**
 * Sections appear top to bottom in the order of the section calls below, and rows within a section
 * appear in list order. The three remembered states last only while this screen stays in
 * composition.
 */
@Composable
fun SettingsScreen(padding: PaddingValues) {
    // Lexicon update progress, last result and installed version.
    var syncing by remember { mutableStateOf(false) }
    var syncNote by remember { mutableStateOf("") }
    // Read once when the screen first composes and updated only by the manual refresh callback
    // below, so an update installed in the background while this screen is open is not shown until
    // the screen is recreated or the button is used.
    var lexiconVersion by remember { mutableStateOf(CloudLexiconSync.installedVersion) }

    Form(padding) {
        section(
            footer = L("在手机和 Mac 上登录同一个账号：一边复制，另一边直接粘贴。"),
            rows = listOf(
                {
                    // Tapping anywhere on the row pushes the ACCOUNT route. AccountRow receives
                    // the signed-in email, or null when signed out.
                    FormRow({ AppState.push(Route.ACCOUNT) }) {
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            AppState.settingsTick // read so the row recomposes when settings change
                            AccountRow(if (MidooCloud.isSignedIn) MidooCloud.email else null)
                        }
                    }
                },
                {
                    AppState.settingsTick // read so the toggle recomposes when settings change
                    // Writes MidooCloud.syncEnabled directly; no sign-in or membership check is
                    // made here.
                    ToggleRow(label = L("\u8de8\u8bbe\u5907\u7c98\u8d34"), checked = MidooCloud.syncEnabled, onCheckedChange = { MidooCloud.syncEnabled = it })
                },
            ),
        )

        section(
            title = L("键盘"),
            rows = listOf(
                {
                    FormRow {
                        Column(Modifier.weight(1f)) {
                            Text(L("\u4e2d\u6587\u952e\u76d8"), fontSize = 16.sp)
                            Spacer(modifier = Modifier.height(8.dp))
                            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                                // itemShape(index, size) rounds only the outer ends. A layout value
                                // outside these three leaves no segment selected. Labels are kept to
                                // one unwrapped line.
                                val options = listOf(
                                    Layout.PINYIN26 to L("\u5168\u952e\u76d8"),
                                    Layout.PINYIN9 to L("\u4e5d\u5bab\u683c"),
                                    Layout.HANDWRITING to L("\u624b\u5199"),
                                )
                                // Each pair is destructured into the layout value and its label.
                                // Its index goes to itemShape, so only the first and last of the
                                // three segments get the rounded ends.
                                options.forEachIndexed { index, (ly, label) ->
                                    SegmentedButton(
                                        selected = S.layout == ly,
                                        onClick = { S.layout = ly },
                                        shape = SegmentedButtonDefaults.itemShape(index, options.size),
                                        colors = SegmentedButtonDefaults.colors(activeContainerColor = brandGreen.copy(alpha = 0.18f)),
                                        // An empty icon slot replaces Material3's default selected-state
                                        // checkmark so nothing is drawn beside the label.
                                        icon = {},
                                        label = { Text(label, fontSize = 14.sp, softWrap = false, maxLines = 1) },
                                    )
                                }
                            }
                        }
                    }
                },
                {
                    // Levels are indexes into keyboardHeightTitles.
                    PickerRow(label = L("\u952e\u76d8\u9ad8\u5ea6"), options = S.keyboardHeightTitles.mapIndexed { i, title -> i to title }, selected = S.keyboardHeightLevel, onSelect = { S.keyboardHeightLevel = it })
                },
                {
                    // Keys 0, 1 and 2 are the values stored in candidateFontLevel; onSelect stores
                    // the chosen key as-is.
                    PickerRow(label = L("\u5019\u9009\u5b57\u53f7"), options = listOf(0 to L("\u5c0f"), 1 to L("\u6807\u51c6"), 2 to L("\u5927")), selected = S.candidateFontLevel, onSelect = { S.candidateFontLevel = it })
                },
                {
                    // The %@ placeholder is filled with the gloss language's display name, so this
                    // label follows the learning pair, while the value is always stored in
                    // englishFontLevel.
                    PickerRow(label = L("%@\u5b57\u53f7", Lang.name(S.learningPair.glossLang)), options = listOf(0 to L("\u5c0f"), 1 to L("\u6807\u51c6"), 2 to L("\u5927")), selected = S.englishFontLevel, onSelect = { S.englishFontLevel = it })
                },
                { ToggleRow(label = L("\u6309\u952e\u97f3"), checked = S.sound, onCheckedChange = { S.sound = it }) },
                { ToggleRow(label = L("\u6309\u952e\u9707\u52a8"), checked = S.haptic, onCheckedChange = { S.haptic = it }) },
            ),
        )

        // The pair is captured once per composition. The two language pickers build their new pair
        // from this snapshot through withNative and withLearning, and then replace S.learningPair
        // as a whole.
        val pair = S.learningPair
        val mine = Lang.name(pair.glossLang)
        val sayIt = Lang.name(pair.learning)
        // Both pickers share this list: every code in LearningPair.CODES, each keyed by its code
        // and labelled with its Lang name.
        val options = LearningPair.CODES.map { it to Lang.name(it) }
        // The footer is three pieces joined by newlines. The offline-pack warning comes first and
        // only when hasOfflinePack() is false. The free speak count is read from
        // Membership.info.total for SPEAK and falls back to 5 when the map has no entry.
        section(
            title = L("语言学习"),
            footer = (if (pair.hasOfflinePack()) "" else L("这组语言暂无离线释义包，部分功能需联网") + "\n") +
                L("朗读是会员功能：免费用户可朗读 %@ 次，自动朗读需开通会员。", Membership.info.total[Membership.Usage.SPEAK] ?: 5) + "\n" +
                L("打中文时候选词上方显示%@小字释义，默认以打字快为主；想看大字可打开「%@显示在中文下方」，键盘快捷菜单里也能切换。上屏后键盘顶部显示整句翻译，点 🔊 朗读，点翻译查看详情。整句翻译需联网。", mine, mine),
            rows = listOf(
                {
                    // Selected is the pair's native code. Choosing a code stores a whole new pair
                    // rather than one field.
                    PickerRow(L("我的母语"), options, pair.native) { S.learningPair = pair.withNative(it) }
                },
                {
                    PickerRow(L("我在学"), options, pair.learning) { S.learningPair = pair.withLearning(it) }
                },
                { ToggleRow(L("学习模式"), S.learningMode) { S.learningMode = it } },
                {
                    val line = L("%@显示在中文下方（%@大字，看%@选中文）", mine, mine, mine)
                    // S.learningMode is passed as the third argument here and in the following
                    // learning rows, which ties each of them to the learning-mode toggle above.
                    ToggleRow(line, S.glossBelow, S.learningMode) { S.glossBelow = it }
                },
                {
                    val line = L("选词上屏时自动朗读%@", sayIt)
                    // Turning auto-speak on is gated by membership; turning it off always works.
                    ToggleRow(line, S.speakOnCommit, S.learningMode) {
                        // When MemberGate.allowAutoSpeak() returns false, the setting is left
                        // unchanged, and the toggle shows the old value on its next recomposition.
                        if (!it || MemberGate.allowAutoSpeak()) S.speakOnCommit = it
                    }
                },
                { ToggleRow(L("上屏后显示整句翻译"), S.autoSentenceTranslation, S.learningMode) { S.autoSentenceTranslation = it } },
                {
                    val line = L("翻译后自动朗读%@", sayIt)
                    ToggleRow(line, S.speakAfterTranslate, S.learningMode) {
                        // Follows the same rule as the auto-speak-on-commit row: switching off is
                        // unconditional, and switching on needs MemberGate.allowAutoSpeak().
                        if (!it || MemberGate.allowAutoSpeak()) S.speakAfterTranslate = it
                    }
                },
            ),
        )

        section(
            title = L("翻译"),
            footer = L("整句翻译和键盘里的「翻译」都按这份提示词来，可以改语气、用词习惯，或者换成别的目标语言。"),
            rows = listOf(
                {
                    // load() runs before the route is pushed, so the editor opens with text
                    // reloaded now rather than whatever an earlier visit left in TranslateEditor.
                    NavRow(label = L("\u7ffb\u8bd1\u63d0\u793a\u8bcd"), onClick = { TranslateEditor.load(); AppState.push(Route.TRANSLATE_PROMPT) })
                },
            ),
        )

        section(
            title = L("帮我回复"),
            footer = L("出结果后把 AI 认为最合适的回复直接填进输入框，点发送就行；点别的回复会替换它。提示词决定回复的角色、条数、字数和风格。"),
            rows = listOf(
                { ToggleRow(label = L("\u81ea\u52a8\u586b\u5165\u6700\u5408\u9002\u7684\u4e00\u6761"), checked = S.replyAutoFill, onCheckedChange = { S.replyAutoFill = it }) },
                { NavRow(label = L("\u7f16\u8f91\u63d0\u793a\u8bcd"), onClick = { AppState.push(Route.REPLY_PROMPT) }) },
                { InfoRow(L("语气在键盘的帮我回复面板里切换（高情商、幽默、婉拒…），输出格式由程序自动保证。")) },
            ),
        )

        section(
            title = L("皮肤"),
            rows = listOf(
                {
                    // The row scrolls horizontally, so all skins stay on one line however many
                    // entries KeyboardSkin has.
                    Row(
                        modifier = Modifier.fillMaxWidth().horizontalScroll(state = rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // One swatch for every KeyboardSkin entry, in declaration order. A swatch
                        // is marked selected when its skin equals S.skin, and tapping it writes
                        // that skin.
                        KeyboardSkin.entries.forEach { sk ->
                            SkinSwatch(sk, S.skin == sk) { S.skin = sk }
                        }
                    }
                },
            ),
        )

        section(
            title = L("输入"),
            footer = L("中英混输：拼音输入时直接给出英文单词候选，如打 hello 出 hello。"),
            rows = listOf(
                { ToggleRow(label = L("\u667a\u80fd\u8054\u60f3"), checked = S.associations, onCheckedChange = { S.associations = it }) },
                { ToggleRow(label = L("\u8868\u60c5\u5019\u9009"), checked = S.emojiCandidates, onCheckedChange = { S.emojiCandidates = it }) },
                { ToggleRow(label = L("\u4e2d\u82f1\u6df7\u8f93"), checked = S.englishMix, onCheckedChange = { S.englishMix = it }) },
                { ToggleRow(label = L("\u7e41\u4f53\u8f93\u51fa"), checked = S.traditional, onCheckedChange = { S.traditional = it }) },
                { ToggleRow(label = L("\u8f93\u5165\u6846\u91cc\u663e\u793a\u6b63\u5728\u6253\u7684\u62fc\u97f3"), checked = S.inlinePreedit, onCheckedChange = { S.inlinePreedit = it }) },
                {
                    // The options are the empty-key choice, then each Shuangpin entry keyed by its
                    // raw value in declaration order, then wubi86. The key, not the title, is what
                    // inputScheme stores.
                    val schemeOptions = listOf("" to L("\u5173\u95ed\uff08\u5168\u62fc\uff09")) +
                        Shuangpin.entries.map { it.raw to it.title } +
                        ("wubi86" to L("\u4e94\u7b1486"))
                    PickerRow(label = L("\u53cc\u62fc / \u4e94\u7b14"), options = schemeOptions, selected = S.inputScheme, onSelect = { S.inputScheme = it })
                },
                { NavRow(label = L("\u6a21\u7cca\u97f3"), onClick = { AppState.push(Route.FUZZY) }) },
            ),
        )

        section(
            title = L("英文"),
            rows = listOf(
                { ToggleRow(label = L("\u81ea\u52a8\u5927\u5199"), checked = S.autoCapitalize, onCheckedChange = { S.autoCapitalize = it }) },
                { ToggleRow(label = L("\u53cc\u51fb\u7a7a\u683c\u8f93\u5165\u53e5\u53f7"), checked = S.doubleSpacePeriod, onCheckedChange = { S.doubleSpacePeriod = it }) },
            ),
        )

        section(
            title = L("智能与隐私"),
            footer = L("AI 帮写仅在你主动点击时，把选中的文字发送给 AI 服务处理。词库只保存在本机。匿名使用统计用来改进输入法，会上报两样东西：使用次数（比如打了多少字、某个功能用了几次）；以及第一个候选不对、你改选了别的词时，这一次的拼音和这两个候选词。其他输入内容不会上报。关掉这个开关就都不上报。"),
            rows = listOf(
                { ToggleRow(label = L("AI \u5e2e\u5199"), checked = S.aiEnabled, onCheckedChange = { S.aiEnabled = it }) },
                { ToggleRow(label = L("\u8bb0\u5f55\u526a\u8d34\u677f\u5386\u53f2"), checked = S.clipboardHistory, onCheckedChange = { S.clipboardHistory = it }) },
                { ToggleRow(label = L("\u533f\u540d\u4f7f\u7528\u7edf\u8ba1"), checked = S.analyticsEnabled, onCheckedChange = { S.analyticsEnabled = it }) },
            ),
        )

        // A version of 0 means the lexicon bundled with the app is in use.
        section(
            title = L("词库"),
            footer = L("新词、热词和常用短语的译文会不定期从服务器更新，在后台自动完成，不用更新 App。只下载词库文件，不上传你打的任何内容。"),
            rows = listOf(
                { ToggleRow(label = L("\u81ea\u52a8\u66f4\u65b0\u8bcd\u5e93"), checked = S.cloudLexiconAuto, onCheckedChange = { S.cloudLexiconAuto = it }) },
                {
                    LabeledRow(
                        L("词库版本"),
                        if (lexiconVersion > 0L) CloudLexiconSync.versionText(lexiconVersion) else L("App 自带的"),
                    )
                },
                {
                    // The button is disabled while syncing, so a second tap cannot start another
                    // refresh while one is running. The trailing slot shows a spinner during the
                    // refresh and otherwise the last result note, which starts empty.
                    ButtonRow(
                        L("立即更新"),
                        !syncing,
                        trailing = {
                            if (syncing) {
                                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = brandGreen, strokeWidth = 2.dp)
                            } else {
                                Text(syncNote, color = Palette.secondary, fontSize = 13.sp)
                            }
                        },
                    ) {
                        // Both flags are set before the call, so the spinner appears at once and
                        // an old result message is not shown next to it.
                        syncing = true
                        syncNote = ""
                        // The callback reads installedVersion again rather than deriving it from
                        // the outcome, so the version row matches what is installed even after
                        // FAILED. Because the when is used as an expression, it must cover every
                        // Outcome value, and a new value will not compile until it is handled
                        // here.
                        CloudLexiconSync.refresh(true) { outcome ->
                            syncing = false
                            lexiconVersion = CloudLexiconSync.installedVersion
                            syncNote = when (outcome) {
                                CloudLexiconSync.Outcome.INSTALLED -> L("词库已更新")
                                CloudLexiconSync.Outcome.UP_TO_DATE -> L("已经是最新词库")
                                CloudLexiconSync.Outcome.FAILED -> L("没连上，稍后再试")
                            }
                        }
                    }
                },
            ),
        )

        section(
            footer = L("App 和键盘上的按钮、提示文字都用这种语言显示；候选词旁边的翻译仍然是英文。"),
            rows = listOf({
                // An empty key means "follow the system" and comes before the L10n.supported
                // pairs. Only the key is stored in uiLanguage.
                PickerRow(label = L("\u754c\u9762\u8bed\u8a00"), options = listOf("" to L("\u8ddf\u968f\u7cfb\u7edf")) + L10n.supported, selected = S.uiLanguage, onSelect = { S.uiLanguage = it })
            }),
        )

        section(title = L("帮助"), rows = listOf({ NavRow(label = L("\u4f7f\u7528\u6280\u5de7"), onClick = { AppState.push(Route.TIPS) }) }))

        section(title = L("关于"), rows = listOf({ LabeledRow(label = L("\u7248\u672c"), value = "1.0.22") }))
    }
}

/** A miniature preview of the keyboard in this skin; tapping anywhere on it
 *  selects the skin, with the title below. */
@Composable
private fun SkinSwatch(skin: KeyboardSkin, selected: Boolean, onSelect: () -> Unit) {
    // The theme is built once per composition, and four of its colours are read to paint the
    // preview.
    val t = KeyboardTheme.make(skin, false)
    Column(
        modifier = Modifier.clickable(onClick = onSelect),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 72 by 50 dp preview clipped to 10 dp corners. The 3 dp border is always drawn and is
        // only transparent when the swatch is not selected, so swatches do not change size when
        // the selection moves.
        Column(
            modifier = Modifier
                .size(72.dp, 50.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(t.background))
                .border(
                    width = 3.dp,
                    color = if (selected) brandGreen else Color.Transparent,
                    shape = RoundedCornerShape(10.dp),
                ),
            verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Letter keys, then the bottom bar.
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                // Four 12 dp keys with 3 dp gaps span 4×12 + 3×3 = 57 dp, which fits inside the 72
                // dp preview.
                repeat(4) { Box(Modifier.size(12.dp).clip(RoundedCornerShape(2.dp)).background(Color(t.keyBackground))) }
            }
            // The bottom row is 12 + 27 + 12 dp of keys plus two 3 dp gaps, which is also 57 dp,
            // so both rows have the same width and line up under the centre alignment.
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.size(12.dp).clip(RoundedCornerShape(2.dp)).background(Color(t.functionKey)))
                Box(Modifier.size(27.dp, 12.dp).clip(RoundedCornerShape(2.dp)).background(Color(t.keyBackground)))
                Box(Modifier.size(12.dp).clip(RoundedCornerShape(2.dp)).background(Color(t.accent)))
            }
        }
        // The title turns brand green with the border. Color.Unspecified lets Text fall back to
        // its default colour.
        Text(skin.title, color = if (selected) brandGreen else Color.Unspecified, fontSize = 12.sp)
    }
}

// ── Fuzzy pairs config (9 toggles; bit i of Settings.fuzzy) ───────────
@Composable
fun FuzzySettingsScreen(padding: PaddingValues) {
    // The first number in each pair is the bit position in the fuzzy mask that the toggle
    // controls, from 0 to 8.
    val labels = listOf(
        0 to "z = zh",
        1 to "c = ch",
        2 to "s = sh",
        3 to "n = l",
        4 to "h = f",
        5 to "r = l",
        6 to "an = ang",
        7 to "en = eng",
        8 to "in = ing",
    )
    Form(padding) {
        section(
            footer = L("开启后，例如打 zi 也能出「知」，打 lan 也能出「南」。适合平翘舌、前后鼻音不分的用户。"),
            rows = labels.map { (bit, label) ->
                @Composable {
                    // The mask is read at composition time, and the click handler builds the new
                    // mask from that snapshot.
                    val mask = S.fuzzy
                    // For example, with mask 5 (binary 101), bit 0 and bit 2 are on and bit 1 is
                    // off.
                    val on = (mask and (1 shl bit)) != 0
                    ToggleRow(label, on) {
                        // Setting a bit ORs it in, and clearing one ANDs with its inverse. From
                        // mask 5, turning bit 1 on gives 5 or 2 = 7, and turning bit 2 off gives 5
                        // and ~4 = 1. The other bits are left untouched.
                        Settings.fuzzy = if (it) mask or (1 shl bit) else mask and (1 shl bit).inv()
                    }
                }
            },
        )
    }
}

// ── Account (cloud clipboard) ───────────────────────────────────────
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun AccountScreen(padding: PaddingValues) {
    // Reading the tick recomposes this screen when it changes.
    AppState.settingsTick

    // The typed credentials survive recomposition but not leaving the screen.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // registering switches the form between sign-in and registration. working is true while a
    // MidooCloud request is running.
    var registering by remember { mutableStateOf(false) }
    var working by remember { mutableStateOf(false) }
    // error holds the last failure message shown in an ErrorRow, or null when there is none.
    var error by remember { mutableStateOf<String?>(null) }
    // confirmDelete controls whether the delete dialog is shown, and deletePassword holds what is
    // typed into it.
    var confirmDelete by remember { mutableStateOf(false) }
    var deletePassword by remember { mutableStateOf("") }

    // A non-null email selects the signed-in layout below, and null selects the sign-in or
    // registration form.
    val signedInEmail = if (MidooCloud.isSignedIn) MidooCloud.email else null
    val syncCopy =
        L("在手机和 Mac 的 Midoo 上登录同一个账号：在一台设备上复制文字，另一台就能直接粘贴。Mac 上复制后，打开 Midoo 键盘，顶部会出现「粘贴 Mac 复制的内容」。内容在本机加密后才上传，服务器看不到；只保留最近一条，一小时后就不再提供。")
    val passwordCopy = L("请保存好密码：暂时不能找回密码，忘了只能注册新账号。其他设备登录同一账号也要用这个密码。")
    // For example, "a@b" with the password "12345" gives false because only five characters were
    // typed. In registration mode the confirmation only has to be non-empty here; whether it
    // matches is checked in submit.
    val canSubmit = !working && email.contains("@") && password.length >= 6 &&
        (!registering || confirm.isNotEmpty())

    // Sign in, or register when in register mode, with the typed credentials.
    fun submit() {
        // Checked again here so a call made while a request is running cannot start a second one.
        // working is read afresh: canSubmit holds its value from the last composition.
        if (working || !canSubmit) return
        // A mismatch is reported locally and nothing is sent to the server.
        if (registering && password != confirm) {
            error = L("两次输入的密码不一样")
            return
        }
        // working is set before the request, which disables the fields and buttons and shows the
        // spinner. Clearing error hides any old message.
        working = true
        error = null
        // Shared by login and register. On failure it shows failure.message and keeps everything
        // that was typed. On success it clears both password fields but keeps the email, and
        // refreshes membership for the new account.
        val done: (MidooCloud.Failure?) -> Unit = { failure ->
            working = false
            if (failure != null) {
                error = failure.message
            } else {
                password = ""
                confirm = ""
                Membership.refresh()
            }
        }
        if (registering) {
            MidooCloud.register(email, password, done)
        } else {
            MidooCloud.login(email, password, done)
        }
    }

    Form(padding) {
        // Two sections are shown while signed in, and the form sections are shown otherwise.
        if (signedInEmail != null) {
            section(
                title = L("账号"),
                rows = buildList<@Composable () -> Unit> {
                    add { LabeledRow(L("已登录"), signedInEmail) }
                    add {
                        // Clears the remembered password, so the form shown after signing out does
                        // not still hold it.
                        ButtonRow(L("退出登录")) {
                            MidooCloud.logout()
                            password = ""
                            // Refresh membership once the sign-out has settled.
                            Handler(Looper.getMainLooper()).postDelayed({ Membership.refresh() }, 2000L)
                        }
                    }
                    add {
                        // Disabled while a request is running. It opens the dialog with an empty
                        // password field and clears any old error.
                        ButtonRow(L("删除账号…"), !working, true) {
                            deletePassword = ""
                            error = null
                            confirmDelete = true
                        }
                    }
                    // error is copied into a local first, so the added row captures a non-null
                    // String from this composition.
                    val message = error
                    if (message != null) {
                        add { ErrorRow(message) }
                    }
                },
            )
            section(
                footer = syncCopy,
                rows = listOf({ InfoRow(L("删除会退出所有设备上的 Midoo，同时永久删除账号资料和云端剪贴板内容，本机词库不受影响。")) }),
            )
        } else {
            // The title and footer change with the mode. In registration mode the footer shows the
            // password warning instead of the sync explanation.
            section(
                title = if (registering) L("注册账号") else L("登录账号"),
                footer = if (registering) passwordCopy else syncCopy,
                rows = buildList<@Composable () -> Unit> {
                    add {
                        PlainField(
                            email,
                            { email = it },
                            L("邮箱"),
                            !working,
                            KeyboardType.Email,
                            autofillType = AutofillType.EmailAddress,
                        )
                    }
                    // The autofill type is NewPassword when registering and Password when signing
                    // in, so the system can offer to generate or fill a password as fits.
                    add {
                        PlainField(
                            password,
                            { password = it },
                            L("密码（至少 6 位）"),
                            !working,
                            KeyboardType.Password,
                            true,
                            if (registering) AutofillType.NewPassword else AutofillType.Password,
                        )
                    }
                    // The confirmation field exists only in registration mode, and it is cleared
                    // whenever the mode switches.
                    if (registering) {
                        add {
                            PlainField(
                                confirm,
                                { confirm = it },
                                L("再输入一次密码"),
                                !working,
                                KeyboardType.Password,
                                true,
                                AutofillType.NewPassword,
                            )
                        }
                    }
                },
            )
            section(
                rows = buildList<@Composable () -> Unit> {
                    // Enabled by canSubmit. The spinner shows only while a request is running.
                    add {
                        ButtonRow(
                            if (registering) L("注册") else L("登录"),
                            canSubmit,
                            trailing = {
                                if (working) {
                                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = brandGreen, strokeWidth = 2.dp)
                                }
                            },
                        ) { submit() }
                    }
                    // Switching mode clears the confirmation and the error but keeps the typed
                    // email and password.
                    add {
                        ButtonRow(
                            if (registering) L("已有账号？去登录") else L("没有账号？注册新账号"),
                            !working,
                        ) {
                            registering = !registering
                            confirm = ""
                            error = null
                        }
                    }
                    val message = error
                    if (message != null) {
                        add { ErrorRow(message) }
                    }
                },
            )
        }
    }

    // Deleting the account asks for the password first.
    if (confirmDelete) {
        // Confirming closes the dialog first, then sends whatever deletePassword holds. The
        // callback clears deletePassword on both success and failure, and on success it clears the
        // password and refreshes membership, in the same way as the sign-in path.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    working = true
                    error = null
                    MidooCloud.deleteAccount(deletePassword) { failure ->
                        working = false
                        deletePassword = ""
                        if (failure != null) {
                            error = failure.message
                        } else {
                            password = ""
                            Membership.refresh()
                        }
                    }
                }) { Text(L("删除"), color = Palette.destructive) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text(L("取消")) } },
            title = { Text(L("删除账号")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                    Text(L("账号会被删除，所有设备上的登录都会退出，不能恢复。请输入密码确认。"))
                    OutlinedTextField(
                        value = deletePassword,
                        onValueChange = { deletePassword = it },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        label = { Text(L("密码")) },
                    )
                }
            },
        )
    }
}

// Borderless text field; when an autofill type is given it registers itself with the system autofill.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun PlainField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    enabled: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
    secure: Boolean = false,
    autofillType: AutofillType? = null,
) {
    // An autofill node is only set up when a type is given. Otherwise the field gets a plain
    // Modifier.
    val autofillModifier = if (autofillType != null) {
        // The node's onFill lambda is created once for each autofillType, so it calls through this
        // updated state to reach the latest onValueChange, not the one from the first composition.
        val currentOnValueChange by rememberUpdatedState(onValueChange)
        // Keyed on autofillType, so switching the password field between Password and NewPassword
        // creates a new node. The DisposableEffect then removes the old node from the tree and
        // adds the new one.
        val node = remember(autofillType) {
            AutofillNode(autofillTypes = listOf(autofillType), onFill = { currentOnValueChange(it) })
        }
        val tree = LocalAutofillTree.current
        val autofill = LocalAutofill.current
        // The node is added to the tree while the field is in composition and removed by its id
        // when it leaves or when the node is replaced.
        DisposableEffect(node) {
            tree += node
            onDispose { tree.children.remove(node.id) }
        }
        // The bounding box is refreshed on every layout pass, so the autofill service anchors to
        // where the field is now. Autofill is requested when the field gains focus and cancelled
        // when it loses focus, and both calls are skipped when no Autofill is available.
        Modifier
            .onGloballyPositioned { node.boundingBox = it.boundsInWindow() }
            .onFocusChanged { f ->
                if (f.isFocused) {
                    autofill?.requestAutofillForNode(node)
                } else {
                    autofill?.cancelAutofillForNode(node)
                }
            }
    } else {
        Modifier
    }
    // A single-line field with autocorrect off, transparent containers and no indicator line, so
    // it blends into the form row. secure masks the text with dots.
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().then(autofillModifier),
        enabled = enabled,
        placeholder = { Text(placeholder, color = Palette.tertiary) },
        visualTransformation = if (secure) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = keyboardType),
        singleLine = true,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            disabledContainerColor = Color.Transparent,
            cursorColor = brandGreen,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent,
        ),
    )
}

// ── Prompt editors (translate / reply) ───────────
@Composable
fun TranslatePromptEditor(padding: PaddingValues) {
    Form(padding) {
        section(
            footer = L("译成什么语言由设置里的「我的母语」「我在学」决定，会自动补在提示词末尾，不用写进提示词。"),
        )
        // The footer shows TranslateEditor.note, which is expected to carry the message from the
        // last save.
        section(
            footer = TranslateEditor.note,
            rows = listOf(
                { EditorField(TranslateEditor.text, { TranslateEditor.text = it }, 220, 16) },
                // Saves the editor's current text as it is at the time of the click.
                { ButtonRow(label = L("\u4fdd\u5b58"), onClick = { TranslateEditor.save(TranslateEditor.text) }) },
                // Saves an empty string instead of the current text, which restores the default.
                { ButtonRow(label = L("\u6062\u590d\u9ed8\u8ba4"), destructive = true, onClick = { TranslateEditor.save("") }) },
            ),
        )
    }
}

/** Saves the edited translation prompt. */
@Composable
fun TranslatePromptActions() {
    // The same call as the Save row in TranslatePromptEditor, so both ways of saving store the
    // text exactly as it stands at the moment of the tap.
    TextButton(onClick = { TranslateEditor.save(TranslateEditor.text) }) { Text(L("保存"), color = brandGreen) }
}

@Composable
fun ReplyPromptEditor(padding: PaddingValues) {
    // Starts from the stored prompt, or from the built-in default style when the stored prompt is
    // empty, so the editor never opens blank.
    var text by remember {
        mutableStateOf(Settings.replyPrompt.ifEmpty { NativeApp.replyDefaultStyle() })
    }
    // Stays null until the first save, then holds the confirmation message shown as the footer.
    var note by remember { mutableStateOf<String?>(null) }

    // A prompt without a usable style, or equal to the default, is stored as empty (= default).
    fun save(value: String) {
        // stored starts as the raw text, so what gets saved is either the unchanged text or an
        // empty string, never the derived style.
        var stored = value
        val style = NativeAI.replyStyleFromEditable(stored)
        // The comparison is made on the style derived by replyStyleFromEditable against the
        // trimmed default, so text whose derived style equals the default is saved as empty even
        // when its raw text differs.
        if (style == null || style == NativeApp.replyDefaultStyle().trim()) {
            stored = ""
        }
        Settings.replyPrompt = stored
        // An empty stored value selects the reset message, and anything else selects the saved
        // message. Both describe a change that takes effect on the next reply request.
        note = if (stored.isEmpty()) L("已恢复默认，下次帮我回复生效") else L("已保存，下次帮我回复生效")
    }

    Form(padding) {
        section(
            footer = L("以 # 开头的行是说明，不会发给 AI。语气（高情商、幽默、婉拒…）在键盘的帮我回复面板里切换；回复的输出格式是内置的，不用写。"),
            rows = listOf({ EditorField(text, { text = it }, 220, 16) }),
        )
        section(
            footer = note,
            rows = listOf(
                { ButtonRow(L("保存")) { save(text) } },
                {
                    ButtonRow(L("恢复默认"), destructive = true) {
                        // The editor text is reset to the default first, so the field shows what
                        // will be used. save("") then always stores an empty string, because
                        // stored starts as the empty value and can only be set to empty again.
                        text = NativeApp.replyDefaultStyle()
                        save("")
                    }
                },
            ),
        )
    }
}

/**
 * A multi-line editor with a minimum height and a font size, both given as plain numbers and
 * converted to dp and sp here.
 */
@Composable
private fun EditorField(text: String, onText: (String) -> Unit, minHeight: Int, fontSize: Int) {
    // Line height is 1.35 times the font size; for example, 16 gives 21.6 sp. The field grows
    // beyond minHeight as the text gets longer.
    TextField(
        value = text,
        onValueChange = onText,
        modifier = Modifier.fillMaxWidth().heightIn(min = minHeight.dp),
        textStyle = TextStyle(fontSize = fontSize.sp, lineHeight = (fontSize * 1.35).sp),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            cursorColor = brandGreen,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
        ),
    )
}
