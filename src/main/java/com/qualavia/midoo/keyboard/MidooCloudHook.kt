/*
 * Forwards the keyboard's clipboard sync to MidooCloud. active needs both the cloud channel and
 * CLIP membership; pull wraps each record in a Clip that keeps the raw record, and markSeen hands
 * that raw record back once the clip is consumed.
 */
package com.qualavia.midoo.keyboard

import com.qualavia.midoo.core.Membership
import com.qualavia.midoo.net.MidooCloud

/**
 * IME 侧对 MidooCloud 的**窄接口**。
 *
 * IME 只通过这里碰 MidooCloud。
 */
object MidooCloudHook {

    /** 云端通道可用，且会员权益允许使用剪贴板功能。 */
    val active: Boolean get() = MidooCloud.active && Membership.canUse(Membership.Feature.CLIP)

    /**
     * The callback gets the cloud push result unchanged.
     */
    fun push(text: String, done: (Boolean) -> Unit) = MidooCloud.push(text) { done(it) }

    /**
     * 收一次；没有内容时回调 null。
     */
    fun pull(wait: Int, after: Long, done: (Clip?) -> Unit) =
        MidooCloud.pull(wait, after) { r -> done(r?.let { Clip(it.seq, it.text, it.deviceName, it.platform, it) }) }

    /** 消费完了才调：把原始记录原样回传给 MidooCloud。 */
    fun markSeen(clip: Clip) = MidooCloud.markSeen(clip.raw)

    /**
     * 四个展示字段（seq/text/deviceName/platform）+ 原始记录。
     * raw 留着是为了 markSeen 能原样回传。
     */
    data class Clip(val seq: Long, val text: String, val deviceName: String, val platform: String,
                    internal val raw: MidooCloud.Clip)
}
