package com.qualavia.midoo.app

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.LibraryBooks
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import com.qualavia.midoo.app.AppState.Tab
import com.qualavia.midoo.core.Analytics
import com.qualavia.midoo.core.CloudLexiconSync
import com.qualavia.midoo.core.L
import com.qualavia.midoo.core.L10n
import com.qualavia.midoo.core.MidooAnalytics
import com.qualavia.midoo.core.Membership
import com.qualavia.midoo.core.Updater

class MainActivity : ComponentActivity() {

    /** 监听默认输入法与已启用输入法列表的变化。 */
    private val main = Handler(Looper.getMainLooper())
    /**
     * One observer instance is registered for both URIs, so the single unregister call in
     * onDestroy removes both registrations.
     */
    private val imeObserver = ImeObserver(main)

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // install() returns early after its first run, so recreating the activity adds no second
        // preferences listener.
        AppState.install()
        L10n.sync(true)
        MidooAnalytics.start()
        if (savedInstanceState == null) handleLink(intent?.data)   // 恢复时不重复处理启动深链
        // With notifyForDescendants set to false, only changes to these exact keys reach bumpIme.
        contentResolver.registerContentObserver(
            Settings.Secure.getUriFor(Settings.Secure.DEFAULT_INPUT_METHOD), false, imeObserver)
        contentResolver.registerContentObserver(
            Settings.Secure.getUriFor(Settings.Secure.ENABLED_INPUT_METHODS), false, imeObserver)
        setContent { App() }
    }

    /** 已在运行时收到新的深链。 */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent pointing at the latest link instead of the launch intent.
        setIntent(intent)
        handleLink(intent.data)
    }

    /** midoo://voice 请求麦克风权限，其余深链交给 AppState。 */
    private fun handleLink(uri: Uri?) {
        // Voice links leave tabs untouched; every other uri, including null, goes to
        // AppState.handle, which ignores non-midoo schemes.
        if (uri?.scheme == "midoo" && uri.host == "voice") { requestMicrophone(); return }
        AppState.handle(uri)
    }

    private fun requestMicrophone() {
        // Consent is persisted in the voice.security preferences, so once it is true the dialog is
        // skipped on later voice links.
        val sec = getSharedPreferences("voice.security", MODE_PRIVATE)
        // 先征得云端语音识别的同意，同意后再请求权限。
        if (!sec.getBoolean("cloudConsent", false)) {
            // Agreeing stores consent and calls requestMicrophone again, which then reaches the
            // permission check. Cancelling leaves consent false, so the dialog shows again next
            // time.
            AlertDialog.Builder(this)
                .setTitle(L("豆包语音识别"))
                .setMessage(L("按住说话的音频会经国内服务器发送至豆包进行识别，不保存录音。豆包不可用时，将使用手机自带的语音识别，可能由系统服务商在线处理。松手或取消后停止录音。"))
                .setPositiveButton(L("同意并开启")) { _, _ -> sec.edit().putBoolean("cloudConsent", true).apply(); requestMicrophone() }
                .setNegativeButton(L("取消"), null)
                .show()
            return
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, L("麦克风权限已开启，回到输入框长按空格就能说话"), Toast.LENGTH_LONG).show()
            // 已有权限：提示后退到后台，回到原来的应用。
            moveTaskToBack(true)
            return
        }
        // The user's answer arrives in onRequestPermissionsResult under REQ_MIC.
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
    }

    @Deprecated("ComponentActivity 的新写法要 ActivityResult，这里只有一个权限，用老接口就够")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for any other request code are ignored.
        if (requestCode != REQ_MIC) return
        // An empty grantResults, as when the request is interrupted, yields null here and is
        // treated as not granted.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, L("麦克风权限已开启，回到输入框长按空格就能说话"), Toast.LENGTH_LONG).show()
            moveTaskToBack(true)
        }
        // 被永久拒绝时才带用户去应用详情页手动开启。
        else if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
            // After a first plain denial the rationale check is true, so nothing is shown; the
            // user can retry through the voice link.
            Toast.makeText(this, L("请在「权限」里允许 Midoo 使用麦克风"), Toast.LENGTH_LONG).show()
            // Any exception from startActivity is swallowed, leaving the toast as the only
            // feedback.
            try { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null))) } catch (e: Exception) {}
        }
    }

    /**
     * This runs on every start, including returns from the background, not only on cold launches.
     */
    override fun onStart() { super.onStart(); MidooAnalytics.noteAppOpen() }

    override fun onResume() {
        super.onResume()
        // After the counters are bumped, each resume re-checks pending update installs, cloud
        // lexicon notices and membership.
        AppState.bumpResume()
        Updater.resumeAfterPermission(this)
        CloudLexiconSync.checkNotice(); CloudLexiconSync.refresh()
        Membership.refreshIfDue()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining focus, for example after a system input-method picker closes, signals a
        // possible keyboard change.
        if (hasFocus) AppState.bumpIme()
    }

    override fun onStop() {
        super.onStop()
        // Analytics is flushed each time the activity stops.
        Analytics.flush(true)
    }

    override fun onDestroy() {
        // The observer is removed before super.onDestroy; a recreated activity registers its own
        // new observer in onCreate.
        contentResolver.unregisterContentObserver(imeObserver)
        super.onDestroy()
    }

    /**
     * Request code sent with the microphone request and checked in onRequestPermissionsResult.
     */
    private companion object { const val REQ_MIC = 7301 }
}

/** 应用外壳：跟随系统深浅色的 MaterialTheme，里面是 [RootView]。 */
@Composable
fun App() {
    // Only primary is overridden to brandGreen; all other colors come from the Material defaults
    // for the current system theme.
    val scheme = if (isSystemInDarkTheme()) darkColorScheme(primary = brandGreen) else lightColorScheme(primary = brandGreen)
    MaterialTheme(colorScheme = scheme) { RootView() }
}

/**
 * 自定义 push 导航：每个 tab 各有一个路由栈，按 (tab, 栈顶 route) 条件渲染页面。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RootView() {
    // Reading langTick here makes RootView recompose on a language change, so titleAndActions
    // recomputes the localized title.
    AppState.langTick // 界面语言变化时标题随之重组
    val tab = AppState.tab
    val stack = AppState.currentStack
    // A null route means the tab shows its root screen.
    val route = stack.lastOrNull()
    // Back is intercepted while the stack has entries or a non-home tab is shown. On SETTINGS with
    // [ACCOUNT], the first back pops to the settings root and the second returns to HOME; on an
    // empty HOME stack the system handles back.
    BackHandler(enabled = stack.isNotEmpty() || tab != Tab.HOME) {
        if (!AppState.pop()) AppState.tab = Tab.HOME
    }
    // The title and action slot come from the same tab and route pair that Screen renders, so the
    // top bar always matches the page.
    val (title, actions) = titleAndActions(tab, route)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    if (route != null) {
                        // remember keeps one lambda instance across recompositions; the Boolean
                        // result of pop is discarded.
                        IconButton(onClick = remember { { AppState.pop() } }) {
                            Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null)
                        }
                    }
                },
                actions = actions,
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Palette.groupedBackground),
            )
        },
        bottomBar = {
            NavigationBar(containerColor = Palette.card) {
                AppState.langTick // tab 名也跟随界面语言
                // The list is rebuilt on each recomposition, so the labels pick up the current
                // language.
                listOf(
                    Triple(Tab.HOME, L("首页"), Icons.Outlined.Keyboard),
                    Triple(Tab.SETTINGS, L("设置"), Icons.Outlined.Settings),
                    Triple(Tab.LEXICON, L("词库"), Icons.AutoMirrored.Outlined.LibraryBooks),
                ).forEach { (t, label, icon) ->
                    NavigationBarItem(
                        selected = tab == t,
                        onClick = remember(tab, t) {{
                            // The lambda captures tab from this composition, which is why remember
                            // is keyed on it; switching tabs keeps the other tab's stack intact.
                            if (tab == t) AppState.stacks.getValue(t).clear()   // 同 tab 再点：回根
                            else AppState.tab = t
                        }},
                        icon = { Icon(icon, null) },
                        label = { Text(label) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = brandGreen,
                            selectedTextColor = brandGreen,
                            indicatorColor = brandGreen.copy(alpha = 0.14f),
                        ),
                    )
                }
            }
        },
        containerColor = Palette.groupedBackground,
    ) { pad ->
        Screen(tab, route, pad)
    }
}

@Composable
private fun Screen(tab: Tab, route: Route?, pad: PaddingValues) {
    // A new Route needs a branch here and in titleAndActions, whose when must be exhaustive
    // because it returns a value.
    when (route) {
        null -> when (tab) { // root（无 push route）
            Tab.HOME -> HomeScreen(pad)
            Tab.SETTINGS -> SettingsScreen(pad)
            Tab.LEXICON -> LexiconScreen(pad)
        }
        Route.ACCOUNT -> AccountScreen(pad)
        Route.MEMBER -> MemberScreen(pad)
        Route.TIPS -> TipsScreen(pad)
        Route.FUZZY -> FuzzySettingsScreen(pad)
        Route.TRANSLATE_PROMPT -> TranslatePromptEditor(pad)
        Route.REPLY_PROMPT -> ReplyPromptEditor(pad)
        Route.USER_WORDS -> UserWordsScreen(pad)
        Route.CLIPBOARD -> ClipboardHistoryScreen(pad)
    }
}

@Composable
private fun titleAndActions(tab: Tab, route: Route?): Pair<String, @Composable RowScope.() -> Unit> = when (route) {
    null -> when (tab) { // root（无 push route）
        Tab.HOME -> L("Midoo翻译输入法") to { HomeActions() }
        Tab.SETTINGS -> L("设置") to {}
        Tab.LEXICON -> L("词库") to {}
    }
    Route.ACCOUNT -> L("账号") to {}
    Route.MEMBER -> L("会员与邀请") to {}
    Route.TIPS -> L("使用技巧") to {}
    Route.FUZZY -> L("模糊音") to {}
    Route.TRANSLATE_PROMPT -> L("翻译提示词") to { TranslatePromptActions() }
    Route.REPLY_PROMPT -> L("帮我回复提示词") to {}
    Route.USER_WORDS -> L("我的词库") to { UserWordsActions() }
    Route.CLIPBOARD -> L("剪贴板历史") to { ClipboardActions() }
}
