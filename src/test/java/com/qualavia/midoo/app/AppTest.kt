package com.qualavia.midoo.app

import android.Manifest
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.allViews
import com.qualavia.midoo.core.ClipboardStore
import com.qualavia.midoo.core.CloudLexiconSync
import com.qualavia.midoo.core.KeyboardSkin
import com.qualavia.midoo.core.L10n
import com.qualavia.midoo.core.Membership
import com.qualavia.midoo.core.Settings
import com.qualavia.midoo.core.UpdateCheck
import com.qualavia.midoo.core.Updater
import com.qualavia.midoo.engine.NativeApp
import com.qualavia.midoo.net.MidooCloud
import java.security.MessageDigest
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The companion app's jobs, each started as a user starts it: MainActivity launched or opened by a link. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN")
class AppTest {
    // AppState lives as long as the process; each test starts from a fresh launch.
    @Before fun reset() {
        AppState.tab = AppState.Tab.HOME; AppState.stacks.values.forEach { it.clear() }
        Settings.prefs.edit().clear().commit()
    }

    private var controller: ActivityController<MainActivity>? = null
    private fun launch(link: String? = null) = Robolectric.buildActivity(MainActivity::class.java,
        link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }).setup().also { controller = it }

    // Compose's main-thread dispatcher outlives the test; it must not be left waiting on a frame
    // that the next test's fresh looper would drop.
    @After fun close() {
        controller?.pause()?.stop()?.destroy()
        Ui(controller?.get() ?: return).idle()
    }

    @Test fun threeTabsAndBack() {
        val activity = launch().get()
        val ui = Ui(activity)
        ui.idle()
        assertTrue(ui.texts().containsAll(listOf("Midoo翻译输入法", "首页", "设置", "词库")))
        ui.click("设置")
        ui.click("使用技巧")
        assertEquals(listOf(Route.TIPS), AppState.currentStack.toList())
        assertTrue("整句输入" in ui.texts())
        activity.onBackPressedDispatcher.onBackPressed(); ui.idle()
        assertEquals(AppState.Tab.SETTINGS, AppState.tab)
        assertTrue(AppState.currentStack.isEmpty())
        // Back from a tab root lands on Home, and back from Home leaves the app.
        activity.onBackPressedDispatcher.onBackPressed(); ui.idle()
        assertEquals(AppState.Tab.HOME, AppState.tab)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed(); ui.idle()
        assertTrue(activity.isFinishing)
    }

    @Test fun home() {
        // A newer release is already known, so the update card shows without asking the server.
        Settings.prefs.edit().putString("update.available", UpdateCheck.Release("2.0", 300001010000, "", "https://downloads.invalid/midoo.apk", 10, "0".repeat(64), false).toJSON().toString())
            .putLong("update.lastCheck", System.currentTimeMillis() / 1000).apply()
        val controller = launch()
        val activity = controller.get()
        val ui = Ui(activity)
        ui.idle()
        // Setup: not enabled yet, so the button opens the system's input method settings.
        ui.click("前往系统设置")
        assertEquals("android.settings.INPUT_METHOD_SETTINGS", shadowOf(activity).nextStartedActivity.action)
        val imm = activity.getSystemService(InputMethodManager::class.java)
        shadowOf(imm).setEnabledInputMethodInfoList(listOf(InputMethodInfo(activity.packageName, "com.qualavia.midoo.ime.MidooIME", "Midoo", null)))
        android.provider.Settings.Secure.putString(activity.contentResolver, android.provider.Settings.Secure.DEFAULT_INPUT_METHOD, "${activity.packageName}/.ime.MidooIME")
        activity.onWindowFocusChanged(true); ui.idle()
        assertTrue("已就绪" in ui.texts())
        // Try typing, features.
        ui.type("nihao")
        assertTrue("nihao" in ui.texts() && "功能亮点" in ui.texts())
        // Update: the download fails (a host nobody answers for) and the card says so.
        ui.find("有新版本 2.0")
        ui.click("更新")
        ui.idle { Updater.state is Updater.State.Failed }
        assertTrue("下载失败，请稍后再试" in ui.texts())
    }

    @Test fun update() {
        // An old running build (the debug override), so the server's release is newer whatever the clock says.
        Settings.prefs.edit().putLong("update.debugBuild", 200001010000).commit()
        val controller = launch()
        val activity = controller.get()
        val ui = Ui(activity)
        // Home asks the server; the card shows its newer release.
        ui.idle { UpdateCheck.available() != null }
        val release = UpdateCheck.available()!!
        ui.find("有新版本 ${release.version}")
        ui.click("更新")
        // Downloaded and checked; without the install permission the system's page for it opens first.
        ui.idle { Updater.state is Updater.State.Ready }
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        // Back with the permission granted: the installer gets the file the server served.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals("content://com.qualavia.midoo.fileprovider/updates/midoo-${release.build}.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        val apk = activity.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }
        assertEquals(release.sha256, MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
        // A release whose stated size or hash differs from the served file is refused.
        listOf(release.copy(size = release.size + 1), release.copy(sha256 = "0".repeat(64))).forEach {
            Updater.start(activity, it)
            ui.idle { Updater.state is Updater.State.Failed }
            assertTrue("安装包校验失败，请稍后再试" in ui.texts())
        }
    }

    @Test fun settings() {
        val ui = Ui(launch("midoo://settings").get())
        ui.idle()
        ui.toggle("智能联想")
        assertFalse(Settings.associations)
        ui.click("海盐")
        assertEquals(KeyboardSkin.OCEAN, Settings.skin)
        ui.click("模糊音")
        ui.toggle("n = l")
        assertEquals(1 shl 3, Settings.fuzzy)
        AppState.pop(); ui.idle()
        // The translate prompt opens on the stored prompt and saves from the title bar.
        ui.click("翻译提示词")
        assertEquals(NativeApp.translateDefaultPrompt(), TranslateEditor.text)
        ui.type("只译成英文")
        ui.click("保存")
        assertEquals(NativeApp.translateNormalized("只译成英文").orEmpty(), Settings.translatePrompt)
        assertTrue(TranslateEditor.note in ui.texts())
        AppState.pop(); ui.idle()
        ui.click("编辑提示词")
        ui.click("恢复默认")
        assertEquals("", Settings.replyPrompt)
        assertTrue("已恢复默认，下次帮我回复生效" in ui.texts())
        AppState.pop(); ui.idle()
        // The lexicon update waits for the engine, which does not load here: the server is not even asked.
        ui.click("立即更新")
        ui.idle { "没连上，稍后再试" in ui.texts() }
        assertTrue("App 自带的" in ui.texts())
        assertNull(CloudLexiconSync.lastCheck)
        // Display language: titles and tab labels follow it.
        Settings.uiLanguage = "en"; ui.idle()
        assertTrue(ui.texts().containsAll(listOf("Settings", "Home", "Lexicon")))
        ui.find("English")
        Settings.uiLanguage = ""
    }

    @Test fun settingsInEnglish() {
        Settings.uiLanguage = "en"
        val ui = Ui(launch("midoo://settings").get())
        ui.idle()
        // Scrolled to its end, the screen shows no Chinese, Japanese or Korean but the display
        // languages' names in their own script.
        val shown = ui.texts().toMutableSet()
        val list = ui.nodes().first { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
        repeat(40) { list.config[SemanticsActions.ScrollBy].action!!(0f, 300f); ui.idle(); shown += ui.texts() }
        assertTrue(shown.containsAll(listOf("Keyboard", "Skin", "Version")))
        val cjk = Regex("[\\p{IsHan}\\p{IsHangul}\\p{IsHiragana}\\p{IsKatakana}]")
        assertEquals(emptyList<String>(), shown.filter { cjk.containsMatchIn(it) } - L10n.supported.map { it.second }.toSet())
        Settings.uiLanguage = ""
    }

    @Test fun account() {
        val ui = Ui(launch().get())
        ui.idle()
        ui.click("设置")
        ui.click("登录 / 注册")
        ui.type("me@example.com", 0); ui.type("12345", 1)
        // Five characters are too short: the sign-in row does nothing.
        assertTrue(generateSequence(ui.find("登录")) { it.parent }.none { it.config.getOrNull(SemanticsActions.OnClick) != null })
        ui.click("没有账号？注册新账号")
        ui.type("123456", 1); ui.type("654321", 2)
        ui.click("注册")
        assertTrue("两次输入的密码不一样" in ui.texts())
        // Registered on the server: signed in, then signed out.
        ui.type("123456", 2)
        ui.click("注册")
        ui.idle { "退出登录" in ui.texts() }
        assertTrue(MidooCloud.isSignedIn && "me@example.com" in ui.texts())
        ui.click("退出登录")
        assertFalse(MidooCloud.isSignedIn)
        // The server's answers: the email is taken, then a wrong password, then signed in.
        ui.type("123456", 1); ui.type("123456", 2)
        ui.click("注册")
        ui.idle { "这个邮箱已经注册过了，请直接登录" in ui.texts() }
        ui.click("已有账号？去登录")
        fun login(password: String, shows: String) { ui.type(password, 1); ui.click("登录"); ui.idle { shows in ui.texts() } }
        login("654321", "邮箱或密码不对")
        login("123456", "退出登录")
        // Deleting asks for the password in a dialog; a wrong one is refused.
        fun delete(password: String) { ui.click("删除账号…"); ui.type(password); ui.click("删除") }
        delete("654321")
        ui.idle { "密码不对" in ui.texts() }
        assertTrue(MidooCloud.isSignedIn)
        delete("123456")
        ui.idle { !MidooCloud.isSignedIn }
        // The account is gone from the server.
        login("123456", "邮箱或密码不对")
    }

    @Test fun lexicon() {
        val ui = Ui(launch().get())
        ui.idle()
        ui.click("词库")
        assertTrue("系统词库" in ui.texts())
        // User words come from the engine; it does not load here, so the screen says it failed.
        ui.click("用户词库")
        ui.idle { "加载失败，请重试" in ui.texts() }
        AppState.pop(); ui.idle()
        ClipboardStore.add("pinned"); ClipboardStore.add("loose"); ClipboardStore.togglePin("pinned")
        ui.click("剪贴板记录")
        assertTrue(ui.texts().containsAll(listOf("pinned", "loose")))
        // The title bar's action clears what is not pinned.
        ui.click("清空非置顶")
        assertEquals(listOf("pinned"), ClipboardStore.items.map { it.text })
        ui.click("删除")
        assertTrue("暂无剪贴板记录" in ui.texts())
    }

    @Test fun memberCentre() {
        val activity = launch().get()
        val ui = Ui(activity)
        ui.idle()
        // Unpaid: the Home card shows the free quota and opens the member centre.
        assertTrue(ui.texts().containsAll(listOf("剩 100 / 100 次", "剩 5 / 5 次")))
        ui.click("免费额度")
        assertTrue("会员与邀请" in ui.texts())
        // The centre asks the server for a ticket and the WebView loads that page.
        fun web() = activity.window.decorView.allViews.filterIsInstance<WebView>().firstOrNull()
        ui.idle { web() != null }
        val url = shadowOf(web()).lastLoadedUrl
        assertTrue(url, url.startsWith("https://app.service.example/member/?ticket=") && url.endsWith("&theme=light"))
        // Robolectric's WebView neither fetches nor runs script: the page is read here, its buttons pressed through its bridge.
        val page = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }
        assertTrue(page, page.contains("翻译剩 100 次"))
        val code = Regex("我的邀请码 (\\w+)").find(page)!!.groupValues[1]
        val bridge = shadowOf(web()).getJavascriptInterface("MidooNative") as MemberBridge
        fun post(action: String, value: String = "") { bridge.post("""{"action":"$action","value":"$value"}"""); ui.idle() }
        post("copy", code)
        assertEquals(code, activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        post("open", "http://plain.example/")
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        post("open", "https://app.service.example/help")
        assertEquals("https://app.service.example/help", shadowOf(activity).nextStartedActivity.dataString)
        post("share", code)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        // Reload: a new ticket, a new page.
        post("reload")
        ui.idle { web()?.let { shadowOf(it).lastLoadedUrl }.let { it != null && it != url } }
        post("changed")
        post("account")
        assertEquals(listOf(Route.MEMBER, Route.ACCOUNT), AppState.currentStack.toList())
        assertFalse(Membership.isMember)
    }

    @Test fun deepLinksAndMicrophone() {
        val controller = launch("midoo://member")
        val activity = controller.get()
        assertEquals(listOf(Route.MEMBER), AppState.currentStack.toList())
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("midoo://account")))
        assertEquals(AppState.Tab.SETTINGS to listOf(Route.ACCOUNT), AppState.tab to AppState.currentStack.toList())
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("midoo://settings")))
        assertTrue(AppState.currentStack.isEmpty())
        // Voice: consent first, then the microphone permission; the tab stays where it was.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("midoo://voice")))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(7301, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("麦克风权限已开启，回到输入框长按空格就能说话", ShadowToast.getTextOfLatestToast())
        assertEquals(AppState.Tab.SETTINGS, AppState.tab)
    }

    @Test fun voicePermissionActivityDeniedForGood() {
        val activity = Robolectric.buildActivity(VoicePermissionActivity::class.java).setup().get()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // Denied with "don't ask again": the app's details screen opens and the page closes.
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(7302, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertTrue(activity.isFinishing)
    }
}
