package com.qualavia.midoo.keyboard

import android.os.Looper
import com.qualavia.midoo.core.Membership
import com.qualavia.midoo.core.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [get] gives a value: the clients answer through it. */
internal fun <T> awaitMain(get: () -> T?): T {
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        get()?.let { return it }
        check(System.currentTimeMillis() < end) { "no answer in time" }
        Thread.sleep(20)
    }
}

internal fun chat(user: String, stream: Boolean, feature: String = "write", translation: Boolean = false,
                  partials: MutableList<String>? = null): Result<String> {
    var out: Result<String>? = null
    AIClient.chat(AIAction.POLISH.prompt, user, feature = feature, translation = translation, stream = stream,
        onPartial = { partials?.add(it) }, onComplete = { out = it })
    return awaitMain { out }
}

@RunWith(RobolectricTestRunner::class)
class AIClientTest {
    private val polished = "[把用户的文字润色得更通顺自然] "

    @Test fun relayAndWorkflowAnswer() {
        val partials = mutableListOf<String>()
        assertEquals(polished + "今天下雨", chat("今天下雨", stream = true, partials = partials).getOrThrow())
        assertTrue(partials.isNotEmpty())
        assertEquals(polished + "今天下雨", chat(" 今天下雨", stream = false).getOrThrow())
    }

    @Test fun errorPathsAndQuota() {
        // Non-200: the workflow refuses a prompt without user text (the relay did too, silently).
        assertTrue(AIClient.describe(chat("", stream = true).exceptionOrNull()!!).contains("400"))
        // An empty answer fails as such.
        assertEquals(AIClient.AIError.empty().message, chat("   ", stream = false).exceptionOrNull()!!.message)
        // A relay stream cut short (over max_output_tokens) falls back to the workflow's full answer.
        val partials = mutableListOf<String>()
        val long = "雨".repeat(1100)
        assertEquals(polished + long, chat(long, stream = true, partials = partials).getOrThrow())
        assertTrue(partials.isNotEmpty())
        // Writing spends the reply quota; once it is spent nothing is sent, but translating still works.
        Settings.prefs.edit().putInt("member.pendingUse.reply", 1000).commit()
        assertEquals(MemberGate.message(Membership.Feature.ASK), chat("再写一次", stream = false).exceptionOrNull()!!.message)
        assertEquals(polished + "再写一次", chat("再写一次", stream = false, translation = true).getOrThrow())
    }
}
