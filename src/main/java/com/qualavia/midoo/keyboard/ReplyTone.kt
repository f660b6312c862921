/*
 * Lists the AI reply tones, each with the raw key sent in the request and a localized title. next
 * steps through the tones in declaration order.
 */
package com.qualavia.midoo.keyboard

import com.qualavia.midoo.core.L

/** AI reply tones. */
enum class ReplyTone(val raw: String) {
    EQ("eq"), COMFORT("comfort"), FUNNY("funny"), DECLINE("decline"), FORMAL("formal");

    val title: String get() = when (this) {
        EQ -> L("高情商")
        COMFORT -> L("共情安慰")
        FUNNY -> L("幽默")
        DECLINE -> L("婉拒")
        FORMAL -> L("正式")
    }

    /**
     * Wraps around, so FORMAL.next is EQ.
     */
    val next: ReplyTone get() = entries[(ordinal + 1) % entries.size]
}
