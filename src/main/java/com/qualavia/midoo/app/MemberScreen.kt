/*
 * Membership UI built on the shared Membership state: a home card showing free quota and invite
 * reward, a member-center screen hosting a WebView, and helpers for opening links, copying and
 * sharing. rememberMemberTick subscribes to Membership and bumps a counter, so composables that
 * call it re-read Membership whenever it notifies. MemberScreen asks Membership.centerURL for a
 * page address, keyed on reloadTick. Both the Retry button and the JavaScript bridge increment
 * reloadTick to fetch again. Leaving the screen triggers Membership.refresh so the card reflects
 * any change made on the page.
 */
package com.qualavia.midoo.app

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.qualavia.midoo.core.Analytics
import com.qualavia.midoo.core.L
import com.qualavia.midoo.core.Membership

/** 订阅会员态变化的重组计数 */
@Composable
fun rememberMemberTick(): Int {
    // Counter owned by this composition. Its value has no meaning beyond changing.
    val tick = remember { mutableIntStateOf(0) }
    DisposableEffect(Unit) {
        // The listener is held in one lambda instance so the same reference goes to observe and
        // unobserve.
        val l: () -> Unit = { tick.intValue++ }
        Membership.observe(l)
        onDispose { Membership.unobserve(l) }
    }
    // Reading intValue here makes the caller's scope depend on the state, so each notification
    // recomposes it.
    return tick.intValue
}

/** 首页转化入口卡：展示额度与奖励，点击进会员中心 */
@Composable
fun MemberHomeCard() {
    // The result is discarded. The call only subscribes, so the Membership reads below rerun on
    // every change.
    rememberMemberTick()
    val info = Membership.info
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Palette.card)
            .clickable { AppState.push(Route.MEMBER) }.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (Membership.isMember) Membership.summary else L("免费额度"),
                color = if (Membership.isMember) brandGreen else Color.Unspecified,
                fontSize = 16.sp, fontWeight = FontWeight.SemiBold, softWrap = false, maxLines = 1
            )
            Spacer(Modifier.width(12.dp))
            // Reward text appears only for non-lifetime users still under the invite goal.
            // Otherwise a weighted spacer keeps the arrow at the end.
            if (!info.lifetime && info.invited < info.goal) {
                Text(
                    Membership.rewardText, color = Palette.secondary, fontSize = 13.sp,
                    textAlign = TextAlign.End, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
            } else Spacer(Modifier.weight(1f))
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = Palette.tertiary
            )
        }
        // Per-feature quota rows and the invite prompt are shown only to non-members.
        if (!Membership.isMember) {
            QuotaRow(L("翻译"), Membership.Usage.TRANSLATE)
            QuotaRow(L("帮我回复"), Membership.Usage.REPLY)
            QuotaRow(L("朗读"), Membership.Usage.SPEAK)
            Text(
                L("邀请好友，免费用到底"), color = brandGreen, fontSize = 14.sp, fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
private fun QuotaRow(label: String, usage: Membership.Usage) {
    // Clamped to at least 1, so the bar fraction never divides by zero. A missing entry gives
    // total 1.
    val total = maxOf(1, Membership.info.total[usage] ?: 0)
    // Unknown remaining count is treated as a full quota. For example, total 5 with left null
    // shows 5 / 5 and a full bar.
    val left = Membership.left(usage) ?: total
    // The count text and the bar turn red only when nothing is left.
    val color = if (left == 0) Color(0xFFE5484D) else brandGreen
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row {
            Text(label, color = Palette.secondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
            Text(
                L("剩 %@ / %@ 次", left, total), color = if (left == 0) color else Palette.secondary, fontSize = 13.sp
            )
        }
        Box(
            Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(Palette.separator)
        ) {
            // Width is left over total. For example, 2 of 5 fills 0.4 of the track.
            Box(
                Modifier.fillMaxWidth(left.toFloat() / total).height(6.dp)
                    .clip(RoundedCornerShape(3.dp)).background(color)
            )
        }
    }
}

/** 会员中心：WebView 加载网页版，注入 MidooNative（地址按暗色模式获取） */
@Composable
fun MemberScreen(padding: PaddingValues) {
    val ctx = LocalContext.current
    val dark = isSystemInDarkTheme()
    var url by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val reloadTick = remember { mutableIntStateOf(0) }
    // Each reloadTick change cancels and restarts this effect. Clearing url and error first shows
    // the spinner until centerURL's callback sets one of them.
    LaunchedEffect(reloadTick.intValue) {
        url = null; error = null
        Membership.centerURL(dark) { u, err -> url = u; error = err }
    }
    // 离开页面时刷新会员信息
    DisposableEffect(Unit) { onDispose { Membership.refresh() } }
    Box(
        Modifier.fillMaxSize().background(Palette.groupedBackground)
            .padding(top = padding.calculateTopPadding(), bottom = padding.calculateBottomPadding()),
        contentAlignment = Alignment.Center
    ) {
        // Local copy lets the delegated var be smart-cast to non-null.
        val u = url
        if (u != null) {
            // The factory runs once per view, so host and the loaded address are fixed at
            // creation. A reload sets url to null, which removes this view (onRelease destroys it)
            // and builds a fresh one for the new address.
            AndroidView(
                factory = {
                    WebView(it).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        setBackgroundColor(android.graphics.Color.TRANSPARENT)
                        // The page can call into MemberBridge, whose callback bumps reloadTick to
                        // request a new address.
                        addJavascriptInterface(MemberBridge(ctx) { reloadTick.intValue++ }, "MidooNative")
                        val host = Uri.parse(u).host
                        webViewClient = object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(
                                view: WebView, request: WebResourceRequest
                            ): Boolean {
                                if (request.url.host == host) return false // 同站内留在 WebView
                                // Links to other hosts go to openLink. Returning true stops the
                                // WebView from loading them itself.
                                openLink(ctx, request.url.toString())
                                return true
                            }
                        }
                        loadUrl(u)
                    }
                },
                modifier = Modifier.fillMaxSize(),
                onRelease = { it.destroy() }
            )
        } else if (error != null) {
            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                Text(error ?: "", color = Palette.secondary)
                // Retry restarts the LaunchedEffect the same way the bridge callback does.
                Button(
                    onClick = { reloadTick.intValue++ },
                    colors = ButtonDefaults.buttonColors(containerColor = brandGreen)
                ) { Text(L("重试")) }
            }
        } else {
            // Shown while neither an address nor an error has arrived.
            CircularProgressIndicator(color = brandGreen)
        }
    }
}

internal fun openLink(ctx: Context, url: String) {
    // Only https links are handed to other apps. Anything else is dropped silently.
    if (!url.startsWith("https://")) return
    try {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context. If no app can handle
        // the link, the catch ignores it.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {}
}

/**
 * Puts the text on the clipboard as plain text, then counts the copy event.
 */
internal fun copy(ctx: Context, text: String) {
    (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText("Midoo", text))
    Analytics.count("member.share_copy")
}

/**
 * Counts the share before launching a chooser around a plain-text send intent. Unlike openLink, a
 * failed start is not caught here.
 */
internal fun share(ctx: Context, text: String) {
    Analytics.count("member.share")
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    ctx.startActivity(
        Intent.createChooser(send, L("分享邀请码")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}
