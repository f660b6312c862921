package com.qualavia.midoo.app

import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.qualavia.midoo.core.L10n
import com.qualavia.midoo.core.Settings

/** 壳层的页面状态，各页面从这里读取。 */
object AppState {

    enum class Tab { HOME, SETTINGS, LEXICON }

    var tab by mutableStateOf(Tab.HOME)

    /** 每个 tab 一个返回栈；切 tab 不清栈。 */
    val stacks: Map<Tab, SnapshotStateList<Route>> =
        Tab.entries.associateWith { mutableStateListOf() }
    /**
     * This resolves against the current tab on every read, so push and pop follow tab switches;
     * getValue cannot fail because every Tab entry gets a stack.
     */
    val currentStack get() = stacks.getValue(tab)

    /** 设置变化计数：任何设置键变化都 +1，高频写入的键除外。 */
    var settingsTick by mutableIntStateOf(0)
        private set
    var langTick by mutableIntStateOf(0)
        private set
    private val noisyKeys = setOf(
        "typedCharacters", "keyboardLastSeen", "lastPasteStamp",
        "cloudPushedStamp", "cloud.clipSeen", "recentEmojis",
        "cloudLexicon.lastCheck", "cloudLexicon.interval")
    /**
     * The listener is kept in a field because SharedPreferences holds registered listeners only
     * weakly.
     */
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key != null && key in noisyKeys) return@OnSharedPreferenceChangeListener
        if (key == "uiLanguage") L10n.sync()
        settingsTick++
    }
    private var installed = false

    fun install() {
        // The guard keeps the listener from being registered twice, since MainActivity calls
        // install() on every onCreate.
        if (installed) return
        installed = true
        Settings.prefs.registerOnSharedPreferenceChangeListener(prefListener)
        // 界面语言变化时 +1。
        L10n.addListener { langTick++ }
    }

    /** 界面回到前台时 +1。 */
    var resumeTick by mutableIntStateOf(0)
        private set

    /** 输入法状态可能变化时 +1。 */
    var imeTick by mutableIntStateOf(0)
        private set
    fun bumpIme() { imeTick++ }
    /**
     * Returning to the foreground also bumps imeTick, because the keyboard may have been enabled
     * or chosen in system settings meanwhile.
     */
    fun bumpResume() { resumeTick++; imeTick++ }

    fun push(r: Route) { currentStack.add(r) }

    /** 退一层，返回是否真的退了。 */
    fun pop(): Boolean {
        val s = currentStack
        if (s.isEmpty()) return false
        s.removeAt(s.lastIndex)
        return true
    }

    /** 处理 midoo:// 深链：切到目标 tab 并重置该 tab 的栈。 */
    fun handle(uri: Uri?) {
        if (uri?.scheme != "midoo") return
        when (uri.host) {
            "member" -> { tab = Tab.HOME; stacks.getValue(Tab.HOME).apply { clear(); add(Route.MEMBER) } }
            "account" -> { tab = Tab.SETTINGS; stacks.getValue(Tab.SETTINGS).apply { clear(); add(Route.ACCOUNT) } }
            "settings" -> { tab = Tab.SETTINGS; stacks.getValue(Tab.SETTINGS).clear() }
            else -> { tab = Tab.HOME; stacks.getValue(Tab.HOME).clear() }
        }
    }
}

/** 读取前先订阅设置计数，设置变化时调用方随之重组。 */
inline fun <T> live(read: () -> T): T { AppState.settingsTick; return read() }

/**
 * Reading settingsTick inside the getter subscribes the caller, so reading liveSettings in a
 * composable recomposes it on any non-noisy settings change.
 */
val liveSettings get() = run { AppState.settingsTick; Settings }
