package com.qualavia.midoo.app

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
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
import com.qualavia.midoo.core.Lang
import com.qualavia.midoo.core.LearningPair
import com.qualavia.midoo.core.Membership
import com.qualavia.midoo.core.Settings
import com.qualavia.midoo.engine.NativeAI
import com.qualavia.midoo.engine.NativeApp
import com.qualavia.midoo.keyboard.KeyboardTheme
import com.qualavia.midoo.keyboard.MemberGate
import com.qualavia.midoo.net.MidooCloud

/**
 * A getter, so each use of S reads liveSettings at that moment instead of holding one snapshot.
 */
private val S: Settings get() = liveSettings

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(padding: PaddingValues) {
    // Lexicon update progress, last result and installed version.
    var syncing by remember { mutableStateOf(false) }
    var syncNote by remember { mutableStateOf("") }
    // Seeded once when the screen enters composition and updated only by the refresh callback
    // below; an install made elsewhere shows up after the screen is recreated.
    var lexiconVersion by remember { mutableStateOf(CloudLexiconSync.installedVersion) }

    Form(padding) {
        section(
            footer = L("在手机和 Mac 上登录同一个账号：一边复制，另一边直接粘贴。"),
            rows = listOf({ SignedOutSyncBody() }),
        )

        section(
            title = L("键盘"),
            rows = listOf(
                { RichSwitch(LocalIsHeld, L("自动游标下移"), { L("打完音节单手按方向键重选，不用把手移开。") }) },
                { RichSwitch(LocalAutospace, L("自动空格上屏"), { L("中文输入中，选词后自动添加空格上屏。") }) },
                { RichSwitch(LocalPunctCalibrate, L("智能标点校准"), { L("中文后打英文标点自动弹中文标点（，。？！“”）。在键盘上单独关闭用快捷菜单。") }) },
                { RichSwitch(LocalReturnReopens, L("发送后自动打开键盘"), { L("从聊天应用回到消息，键盘自动弹回，不用多点一下。需允许「显示在其他应用上方」；关闭后直接回桌面。") }) },
            ),
        )

        // Read once per composition; both pickers build the new pair from this value with
        // withNative or withLearning.
        val pair = S.learningPair
        val mine = Lang.name(pair.glossLang)
        val sayIt = Lang.name(pair.learning)
        // One option per code in LearningPair.CODES, each paired with its display name; both
        // pickers share the list.
        val options = LearningPair.CODES.map { it to Lang.name(it) }
        section(
            title = L("语言学习"),
            footer = (if (pair.hasOfflinePack()) "" else L("这组语言暂无离线释义包，部分功能需联网") + "\n") +
                L("朗读是会员功能：免费用户可朗读 %@ 次，自动朗读需开通会员。", Membership.info.total[Membership.Usage.SPEAK] ?: 5) + "\n" +
                L("打中文时候选词上方显示%@小字释义，默认以打字快为主；想看大字可打开「%@显示在中文下方」，键盘快捷菜单里也能切换。上屏后键盘顶部显示整句翻译，点 🔊 朗读，点翻译查看详情。整句翻译需联网。", mine, mine),
            rows = listOf(
                {
                    PickerRow(L("我的母语"), options, pair.native) { S.learningPair = pair.withNative(it) }
                },
                {
                    PickerRow(L("我在学"), options, pair.learning) { S.learningPair = pair.withLearning(it) }
                },
                { ToggleRow(L("学习模式"), S.learningMode) { S.learningMode = it } },
                {
                    val line = L("%@显示在中文下方（%@大字，看%@选中文）", mine, mine, mine)
                    ToggleRow(line, S.glossBelow, S.learningMode) { S.glossBelow = it }
                },
                {
                    val line = L("选词上屏时自动朗读%@", sayIt)
                    // Turning auto-speak on is gated by membership; turning it off always works.
                    ToggleRow(line, S.speakOnCommit, S.learningMode) {
                        if (!it || MemberGate.allowAutoSpeak()) S.speakOnCommit = it
                    }
                },
                { ToggleRow(L("上屏后显示整句翻译"), S.translateOnCommit, S.learningMode) { S.translateOnCommit = it } },
                {
                    val line = L("翻译后自动朗读%@", sayIt)
                    ToggleRow(line, S.speakAfterTranslate, S.learningMode) {
                        // Same gate as auto-speak on commit: only switching on is checked.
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
                    RichEditNavRow(
                        label = L("翻译提示词"),
                        destination = AppRoute.TRANSLATE,
                    )
                },
            ),
        )

        section(
            title = L("帮我回复"),
            footer = L("出结果后把 AI 认为最合适的回复直接填进输入框，点发送就行；点别的回复会替换它。提示词决定回复的角色、条数、字数和风格。"),
            rows = listOf(
                {
                    RichEditNavRow(
                        label = L("回复提示词"),
                        destination = AppRoute.REPLY,
                    )
                },
                { InfoRow(L("语气在键盘的帮我回复面板里切换（高情商、幽默、婉拒…），输出格式由程序自动保证。")) },
            ),
        )

        section(
            title = L("皮肤"),
            rows = listOf(
                {
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        for (skin in KeyboardSkin.entries) {
                            SkinSwatch(skin, LocalSelectedSkin == skin) {
                                LocalSelectedSkin = skin
                                // Called after the assignment, so it runs with the new skin
                                // already set.
                                KeyboardState.invalidateSettings()
                            }
                        }
                    }
                },
            ),
        )

        section(
            title = L("输入"),
            footer = L("中英混输：拼音输入时直接给出英文单词候选，如打 hello 出 hello。"),
            rows = listOf(
                { RichSwitch(LocalRolloverMode, L("自动上屏慢打"), { L("选中或打完音节后自动上屏") }) },
                { RichSwitch(LocalFuzzy, L("模糊音"), { L("打平翘舌（z~zh 等）对应的拼音也能出字，打出的过程里能省按一下 shift。") }) },
                { FuzzyExpandRow(LocalNumberFuzzy, L("数字键模糊按键"), LocalNumberFuzzyPair, LocalNumberFuzzyTriple) },
                { RichSwitch(LocalConfusable, L("容错拼音"), { L("zhi 认成 zi、shei 认成 shui 这种拼反音也能出字，不用刻意纠正。") }) },
                { RichSwitch(L("容错输入（实验）"), S.tolerant, S.tolerantExperimental, onChange = { S.tolerant = it }, info = L("容错输入拆分拼音时加入候选排序信号，帮助纠正拼写。")) },
                { RichSwitch(L("联想"), S.suggest, onChange = { S.suggest = it }, info = L("中文选词时，联想接下去可能要打的词。")) },
                { RichSwitch(L("笔画过滤"), LocalStroke, onChange = { S.stroke = it }, info = L("已输入笔画后，候选只保留与这些笔画一致的字。")) },
            ),
        )

        section(
            title = L("英文"),
            rows = listOf(
                { RichSwitch(L("英文写作建议"), S.englishFeedback, onChange = { S.englishFeedback = it }, info = L("在可修改文本里选中英文后显示，和微信输入法保持一致，可在这里总关。")) },
                { RichEditNavRow(L("反馈提示词"), destination = AppRoute.ENGLISH_FEEDBACK) },
            ),
        )

        section(
            title = L("反馈"),
            rows = listOf(
                { FeedbackRow("lightbulb.fill", L("功能建议"), L("告诉我们你还想要什么")) { PlanFeedback.ask("suggest") } },
                { RichSwitch(BuildConfig.VERSION_NAME + "（${BuildConfig.VERSION_CODE}）", S.debug, onChange = { S.debug = it }) },
            ),
        )

        section(
            title = L("智能与隐私"),
            footer = L("AI 帮写仅在你主动点击时，把选中的文字发送给 AI 服务处理。词库只保存在本机。匿名使用统计用来改进输入法，会上报两样东西：使用次数（比如打了多少字、某个功能用了几次）；以及第一个候选不对、你改选了别的词时，这一次的拼音和这两个候选词。其他输入内容不会上报。关掉这个开关就都不上报。"),
            rows = listOf(
                { RichSwitch(LocalPredict, L("预测下一个词"), { L("空格后学你的搭配提前出候选，连打更顺") }) },
                { RichSwitch(LocalAI, L("AI 帮写"), { L("选中文字，让 AI 改写或应答") }) },
                { RichSwitch(LocalTelemetry, L("匿名使用统计"), { L("匿名上报使用情况，帮改进输入法") }) },
            ),
        )

        // A version of 0 means the lexicon bundled with the app is in use.
        section(
            title = L("词库"),
            footer = L("新词、热词和常用短语的译文会不定期从服务器更新，在后台自动完成，不用更新 App。只下载词库文件，不上传你打的任何内容。"),
            rows = listOf(
                { InfoRow(L("自动更新")) },
                {
                    LabeledRow(
                        L("词库版本"),
                        if (lexiconVersion > 0L) CloudLexiconSync.versionText(lexiconVersion) else L("App 自带的"),
                    )
                },
                {
                    ButtonRow(
                        L("立即更新"),
                        !syncing,
                        trailing = {
                            if (syncing) {
                                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = BrandGreen, strokeWidth = 2.dp)
                            } else {
                                Text(syncNote, color = Palette.secondary, fontSize = 13.sp)
                            }
                        },
                    ) {
                        syncing = true
                        syncNote = ""
                        // The button is disabled while syncing is true, so a second refresh cannot
                        // start before this callback runs. The note is cleared first so an old
                        // result is not shown next to the new spinner.
                        CloudLexiconSync.refresh(true) { outcome ->
                            syncing = false
                            // Re-read on every outcome; after FAILED this simply shows whatever
                            // version is still installed.
                            lexiconVersion = CloudLexiconSync.installedVersion
                            // Used as an expression, this when must cover every Outcome, so adding
                            // an outcome will not compile until it gets a message here.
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
            rows = listOf({ DisplayLanguageRow() }),
        )

        section(title = L("帮助"), rows = listOf({ HelpSection() }))

        section(title = L("关于"), rows = listOf({ AboutSection() }))
    }
}

/** A miniature preview of the keyboard in this skin; tapping anywhere on it
 *  selects the skin, with the title below. */
@Composable
private fun SkinSwatch(skin: KeyboardSkin, selected: Boolean, onSelect: () -> Unit) {
    val t = KeyboardTheme.make(skin, false)
    Column(
        modifier = Modifier.clickable(onClick = onSelect),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            modifier = Modifier
                .size(72.dp, 50.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(t.background))
                .border(
                    width = 3.dp,
                    color = if (selected) BrandGreen else Color.Transparent,
                    shape = RoundedCornerShape(10.dp),
                ),
            verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Letter keys, then the bottom bar.
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                // Four 12dp keys with three 3dp gaps make 57dp. The bottom row is 12 + 27 + 12
                // plus two 3dp gaps, also 57dp, so both rows line up inside the 72dp swatch.
                repeat(4) { Box(Modifier.size(12.dp).clip(RoundedCornerShape(2.dp)).background(Color(t.keyBackground))) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.size(12.dp).clip(RoundedCornerShape(2.dp)).background(Color(t.functionKey)))
                Box(Modifier.size(27.dp, 12.dp).clip(RoundedCornerShape(2.dp)).background(Color(t.keyBackground)))
                Box(Modifier.size(12.dp).clip(RoundedCornerShape(2.dp)).background(Color(t.accent)))
            }
        }
        Text(skin.title, color = if (selected) BrandGreen else Color.Unspecified, fontSize = 12.sp)
    }
}

// ── Fuzzy pairs config (9 toggles; bit i of Settings.fuzzy) ───────────
@Composable
fun FuzzySettingsScreen(padding: PaddingValues) {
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
                    // The mask is read at composition. A toggle writes a value built from that
                    // read, not from a fresh one.
                    val mask = S.fuzzy
                    // Bit i of the mask is the pair labelled i above, 0 through 8.
                    val on = (mask and (1 shl bit)) != 0
                    ToggleRow(label, on) {
                        // Only this bit changes. Setting ORs it in and clearing ANDs with its
                        // inverse, so bits 9 and up are kept. Example: mask 0b101 (z=zh, s=sh)
                        // with s=sh switched off gives 0b001.
                        Settings.fuzzy = if (it) mask or (1 shl bit) else mask and (1 shl bit).inv()
                    }
                }
            },
        )
    }
}

// ── Account (cloud clipboard) ───────────────────────────────────────
@Composable
fun AccountScreen(padding: PaddingValues) {
    // Reading the tick recomposes this screen when it changes.
    AppState.settingsTick

    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var registering by remember { mutableStateOf(false) }
    var working by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    var deletePassword by remember { mutableStateOf("") }

    val signedInEmail = if (MidooCloud.isSignedIn) MidooCloud.email else null
    val syncCopy =
        L("在手机和 Mac 的 Midoo 上登录同一个账号：在一台设备上复制文字，另一台就能直接粘贴。Mac 上复制后，打开 Midoo 键盘，顶部会出现「粘贴 Mac 复制的内容」。内容在本机加密后才上传，服务器看不到；只保留最近一条，一小时后就不再提供。")
    val passwordCopy = L("请保存好密码：暂时不能找回密码，忘了只能注册新账号。其他设备登录同一账号也要用这个密码。")
    // Register mode also needs a non-empty confirmation. A mismatch does not disable the button;
    // submit reports it as an error instead. Example: a 5-character password keeps the button
    // disabled.
    val canSubmit = !working && email.contains("@") && password.length >= 6 &&
        (!registering || confirm.isNotEmpty())

    // Sign in, or register when in register mode, with the typed credentials.
    fun submit() {
        // Checked again here so a call made while a request is running cannot start a second one.
        if (!canSubmit) return
        // The mismatch is caught before working is set, so no request is sent and the fields stay
        // enabled.
        if (registering && password != confirm) {
            error = L("两次输入的密码不一样")
            return
        }
        working = true
        error = null
        // Shared by login and register. On success the passwords are cleared but the email is
        // kept; on failure every field keeps its text so the user can retry.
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
        if (signedInEmail != null) {
            section(
                title = L("账号"),
                rows = buildList<@Composable () -> Unit> {
                    add { LabeledRow(L("已登录"), signedInEmail) }
                    add {
                        ButtonRow(L("退出登录")) {
                            MidooCloud.logout()
                            password = ""
                            // Refresh membership once the sign-out has settled.
                            Handler(Looper.getMainLooper()).postDelayed({ Membership.refresh() }, 2000L)
                        }
                    }
                    add {
                        ButtonRow(L("删除账号…"), !working, true) {
                            // Cleared before the dialog opens so a previous attempt's password or
                            // error is not shown again.
                            deletePassword = ""
                            error = null
                            confirmDelete = true
                        }
                    }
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
                    add {
                        ButtonRow(
                            if (registering) L("注册") else L("登录"),
                            canSubmit,
                            trailing = {
                                if (working) {
                                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = BrandGreen, strokeWidth = 2.dp)
                                }
                            },
                        ) { submit() }
                    }
                    add {
                        ButtonRow(
                            if (registering) L("已有账号？去登录") else L("没有账号？注册新账号"),
                            !working,
                        ) {
                            // Switching modes keeps the email and password but drops the
                            // confirmation and any error from the other mode.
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
        // The dialog closes before the request starts; while it runs, working disables the delete
        // row, and any failure appears as the error row in the signed-in section.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    working = true
                    error = null
                    MidooCloud.deleteAccount(deletePassword) { failure ->
                        working = false
                        // Cleared whether or not the deletion succeeded, so the typed password
                        // does not outlive the request.
                        deletePassword = ""
                        if (failure != null) {
                            error = failure.message
                        } else {
                            password = ""
                            Membership.refresh()
                        }
                    }
                }) { Text(L("删除")) }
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
    val autofillModifier = if (autofillType != null) {
        // The node is remembered across recompositions, so onFill reads the latest onValueChange
        // through this state. Capturing the parameter directly would keep calling the callback
        // from the first composition.
        val currentOnValueChange by rememberUpdatedState(onValueChange)
        // Keyed on autofillType. Switching between login and register changes the password field
        // from Password to NewPassword, which builds a new node; the DisposableEffect below then
        // removes the old one from the tree.
        val node = remember(autofillType) {
            AutofillNode(autofillTypes = listOf(autofillType), onFill = { currentOnValueChange(it) })
        }
        val tree = LocalAutofillTree.current
        val autofill = LocalAutofill.current
        DisposableEffect(node) {
            tree += node
            // Removal is by id, and the effect is keyed on the node, so a replaced node is taken
            // out before its successor is added and the tree never holds both.
            onDispose { tree.children.remove(node.id) }
        }
        Modifier
            .onGloballyPositioned { node.boundingBox = it.boundsInWindow() }
            .onFocusChanged { f ->
                if (f.isFocused) {
                    // LocalAutofill can be null when no autofill is available, so both calls are
                    // skipped then; focus loss cancels any pending request for this node.
                    autofill?.requestAutofillForNode(node)
                } else {
                    autofill?.cancelAutofillForNode(node)
                }
            }
    } else {
        Modifier
    }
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
            cursorColor = BrandGreen,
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
            rows = listOf({ TranslateEditor.SystemLead() }),
        )
        section(
            footer = TranslateEditor.note,
            rows = listOf(
                { EditorField(TranslateEditor.text, { TranslateEditor.text = it }, 220, 16) },
                { TranslateEditor.ActionRow() },
            ),
        )
    }
}

/** Saves the edited translation prompt. */
@Composable
fun TranslatePromptActions() {
    // Saves the text currently in TranslateEditor.text, edited or not.
    TextButton(onClick = { TranslateEditor.save(TranslateEditor.text) }) { Text(L("保存")) }
}

@Composable
fun ReplyPromptEditor(padding: PaddingValues) {
    var text by remember {
        // An empty stored prompt means the default, so the editor opens on the default text rather
        // than a blank field.
        mutableStateOf(Settings.replyPrompt.ifEmpty { NativeApp.replyDefaultStyle() })
    }
    var note by remember { mutableStateOf<String?>(null) }

    // A prompt without a usable style, or equal to the default, is stored as empty (= default).
    fun save(value: String) {
        var stored = value
        val style = NativeAI.replyStyleFromEditable(stored)
        // The parsed style is compared with the trimmed default. A prompt with no usable style, or
        // one whose style matches the default, is stored as "" so it keeps following the default
        // rather than a frozen copy of it.
        if (style == null || style == NativeApp.replyDefaultStyle().trim()) {
            stored = ""
        }
        Settings.replyPrompt = stored
        // The note follows what was actually stored, so a save that falls back to the default says
        // the default was restored.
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
                        text = NativeApp.replyDefaultStyle()
                        // save("") always stores an empty prompt, because stored starts as the
                        // empty value and is only ever reset to empty, so this button restores the
                        // default whatever replyStyleFromEditable returns for "".
                        save("")
                    }
                },
            ),
        )
    }
}

@Composable
private fun EditorField(text: String, onText: (String) -> Unit, minHeight: Int, fontSize: Int) {
    TextField(
        value = text,
        onValueChange = onText,
        modifier = Modifier.fillMaxWidth().heightIn(min = minHeight.dp),
        textStyle = TextStyle(fontSize = fontSize.sp, lineHeight = (fontSize * 1.35).sp),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            cursorColor = BrandGreen,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
        ),
    )
}
