package com.qualavia.midoo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.LibraryBooks
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import com.qualavia.midoo.app.AppState.Tab
import com.qualavia.midoo.core.L

/**
 * 自定义 push 导航：每个 tab 各有一个路由栈，按 (tab, 栈顶 route) 条件渲染页面。
 */
@Composable
fun RootView() {
    val tab = AppState.tab
    val stack = AppState.currentStack
    // A null route means the tab is at its root with nothing pushed.
    val route = stack.lastOrNull()
    // Back is intercepted only while there is something to pop or the user is off HOME. On HOME
    // with an empty stack, the system back passes through.
    BackHandler(enabled = stack.isNotEmpty() || tab != Tab.HOME) {
        // When pop() returns false, fall back to the HOME tab. Back from a non-home tab root
        // therefore lands on HOME first.
        if (!AppState.pop()) AppState.tab = Tab.HOME
    }
    // The title comes from the same (tab, route) pair as Screen, so the bar and the page stay in
    // step.
    val (title, actions) = titleAndActions(tab, route)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    if (route != null) {
                        // remember has no keys because the lambda captures nothing; it only calls
                        // AppState.pop().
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
                listOf(
                    Triple(Tab.HOME, L("首页"), Icons.Outlined.Keyboard),
                    Triple(Tab.SETTINGS, L("设置"), Icons.Outlined.Settings),
                    Triple(Tab.LEXICON, L("词库"), Icons.AutoMirrored.Outlined.LibraryBooks),
                ).forEach { (t, label, icon) ->
                    NavigationBarItem(
                        selected = tab == t,
                        onClick = remember(tab, t) {{
                            // getValue throws if a tab has no entry, so stacks must hold a stack
                            // for every Tab.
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
    // Every Route needs a case here and a matching title in titleAndActions, or the two whens stop
    // compiling.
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
        Tab.HOME -> L("Midoo翻译输入法") to {}
        Tab.SETTINGS -> L("设置") to {}
        Tab.LEXICON -> L("词库") to {}
    }
    Route.ACCOUNT -> L("账号") to {}
    Route.MEMBER -> L("会员与邀请") to {}
    Route.TIPS -> L("使用技巧") to {}
    Route.FUZZY -> L("模糊音") to {}
    Route.TRANSLATE_PROMPT -> L("翻译提示词") to {}
    Route.REPLY_PROMPT -> L("帮我回复提示词") to {}
    Route.USER_WORDS -> L("我的词库") to {}
    Route.CLIPBOARD -> L("剪贴板历史") to {}
}
