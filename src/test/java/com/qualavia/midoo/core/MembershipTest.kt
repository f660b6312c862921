package com.qualavia.midoo.core

import android.os.Looper
import android.util.Base64
import com.qualavia.midoo.answerOf
import com.qualavia.midoo.core.Membership.Feature
import com.qualavia.midoo.core.Membership.Usage
import com.qualavia.midoo.idleUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows

@RunWith(RobolectricTestRunner::class)
class MembershipTest {
    /** Settings keeps one preferences file for the whole run: each test starts and leaves it empty. */
    @Before @After fun clearSettings() { Settings.prefs.edit().clear().commit() }

    /** Waits for the requests in flight, then runs what they posted to the main looper. */
    private fun settle() {
        idleUntil { UpdateCheck.http.dispatcher.runningCallsCount() == 0 }
        Shadows.shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun unpaidDeviceRefreshesReportsUseAndRefers() {
        // A fresh device for the server (the code's own test value for the hardware ID).
        Settings.prefs.edit().putString("member.testHW", "hw-" + System.nanoTime()).commit()
        // The server holds no signing key: its token is refused by the app's own check and not kept.
        assertEquals(L("激活凭证校验没通过，请更新到最新版本后重试"), answerOf<String?> { Membership.refresh(it) })
        assertFalse(Membership.isMember)
        assertNull(Settings.prefs.getString("invite.token", null))
        // A use is counted here and reported; with no verified answer it stays pending.
        Membership.consume(Feature.TRANSLATE)
        settle()
        assertEquals(99, Membership.left(Usage.TRANSLATE))
        assertEquals(L("请输入好友的邀请码"), answerOf<String?> { Membership.refer("-", it) })
        assertEquals(L("邀请码不对，请检查后重试"), answerOf<String?> { Membership.refer("abcd-1234", it) })
    }

    @Test fun tokensThatDoNotVerifyAreRefused() {
        val now = System.currentTimeMillis() / 1000
        fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        fun token(hw: String, until: Long, sig: ByteArray) = b64(JSONObject().put("v", 1).put("hw", hw)
            .put("code", "ABCD2345").put("iat", now).put("until", until).toString().toByteArray()) + "." + b64(sig)
        val sig = ByteArray(70) { it.toByte() }
        listOf(token(Membership.hardwareID, now + 86_400, sig),   // bad signature
            token("another-device", now + 86_400, sig),           // another device's token
            token(Membership.hardwareID, now - 60, sig),           // expired
        ).forEach {
            Settings.prefs.edit().putString("invite.token", it).commit()
            Membership.reload()
            assertFalse(Membership.isMember)
            assertEquals(0L, Membership.memberUntil)
        }
    }

    @Test fun freeUsesAreCountedAgainstTheQuota() {
        repeat(5) { assertTrue(Membership.canUse(Feature.SPEAK)); Membership.consume(Feature.SPEAK) }
        assertEquals(0, Membership.left(Usage.SPEAK))
        assertFalse(Membership.canUse(Feature.SPEAK))
        Membership.consume(Feature.ASK)
        Membership.consume(Feature.REPLY)
        assertEquals(98, Membership.left(Usage.REPLY))
        assertTrue(Membership.canUse(Feature.CLIP))
        settle()
    }
}
