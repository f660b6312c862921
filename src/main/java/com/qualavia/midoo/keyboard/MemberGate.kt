/*
 * Gates keyboard features behind membership entitlements. take maps a kind string to a
 * Membership.Feature, checks it, and consumes one use only for REPLY-usage features. allow checks
 * without consuming and hands refusals to notify. notify counts every block in Analytics, but
 * shows a toast and refreshes Membership only once per feature per 10 seconds, using lastShown.
 * allowAutoSpeak has its own toast and refresh with no such window.
 */
package com.qualavia.midoo.keyboard

import android.widget.Toast
import com.qualavia.midoo.MidooApp
import com.qualavia.midoo.core.Analytics
import com.qualavia.midoo.core.L
import com.qualavia.midoo.core.Membership

/**
 * 会员门禁：各入口调 [allow]；被拦 → [notify] 一条轻提示。
 *
 * 10s 去抖：用户在门外反复点同一个按钮不至于炸一脸 toast。
 */
object MemberGate {

    /** 各功能对应的权益。 */
    fun featureOf(kind: String): Membership.Feature = when (kind) {
        "reply" -> Membership.Feature.REPLY
        "chat", "write" -> Membership.Feature.ASK
        else -> Membership.Feature.TRANSLATE   // translate + 其他走翻译
    }

    /**
     * 取权益：有权限返 true（回复类会扣 1 次）；没权限返 false 让调用方提示。
     */
    fun take(kind: String): Boolean {
        // Any unrecognised kind falls through to TRANSLATE, so "foo" is gated as translation.
        val f = featureOf(kind)
        if (!Membership.canUse(f)) return false
        // Only REPLY-usage features are decremented here; the others pass without using a count.
        if (f.usage == Membership.Usage.REPLY) {
            Membership.consume(f)
        }
        return true
    }

    /**
     * Last toast time per feature, in epoch ms. A missing entry reads as 0, so the first block of
     * a feature always shows.
     */
    private val lastShown = mutableMapOf<Membership.Feature, Long>()

    /** 各功能被拦时的轻提示——会把"每位邀请好友多得多少额度"带出来。 */
    fun message(feature: Membership.Feature): String {
        val info = Membership.info
        return when (feature.usage) {
            // The SPEAK count falls back to 5 when info.total has no SPEAK entry.
            Membership.Usage.SPEAK ->
                L("免费的 %@ 次朗读已用完。开通 Midoo Pro 不限次数（Midoo App ›「会员与邀请」）", info.total[Membership.Usage.SPEAK] ?: 5)
            Membership.Usage.REPLY ->
                L("免费的帮我回复已用完。每邀请 1 位好友多得 %@ 次，%@（Midoo App ›「会员与邀请」）", info.bonusReply, Membership.rewardText)
            else ->
                L("免费翻译已用完。每邀请 1 位好友多得 %@ 次，%@（Midoo App ›「会员与邀请」）", info.bonusTranslate, Membership.rewardText)
        }
    }

    /** 短版提示。 */
    fun short(feature: Membership.Feature): String =
        L("免费%@已用完 · 邀请好友得更多次数", feature.title)

    /**
     * 自动朗读是整块会员功能。非会员调 → 拦 + 提示，并刷新一次权益状态。
     */
    fun allowAutoSpeak(): Boolean {
        if (Membership.canAutoSpeak) return true
        Analytics.count("member.blocked_autospeak")
        Toast.makeText(
            MidooApp.instance,
            L("自动朗读是会员功能。开通 Midoo Pro 后可开启（Midoo App ›「会员与邀请」）"),
            Toast.LENGTH_LONG
        ).show()
        // There is no debounce here, so every blocked call shows a toast and refreshes.
        Membership.refresh()
        return false
    }

    /** 有权限返 true；没权限 → [notify] 并返 false。 */
    fun allow(feature: Membership.Feature): Boolean {
        if (Membership.canUse(feature)) return true
        notify(feature)
        return false
    }

    /** 被拦 → 记一次埋点；10s 内未提示过则轻提示 + 顺手刷一次权益状态。 */
    fun notify(feature: Membership.Feature) {
        Analytics.count("member.blocked_${feature.name.lowercase()}")
        val now = System.currentTimeMillis()
        // The window is per feature. For example, a toast at t=1000 followed by a block at t=9000
        // gives 8000 < 10000, so nothing shows, but the analytics count above still ran.
        if (now - (lastShown[feature] ?: 0L) < 10_000) return
        // Only shown toasts update the time, so the 10 s window runs from the last toast, not from
        // the last block.
        lastShown[feature] = now
        Toast.makeText(MidooApp.instance, message(feature), Toast.LENGTH_LONG).show()
        Membership.refresh()
    }
}
