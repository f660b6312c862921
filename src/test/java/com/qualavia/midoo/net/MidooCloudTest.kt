package com.qualavia.midoo.net

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.os.SystemClock
import android.view.View
import com.qualavia.midoo.answerOf
import com.qualavia.midoo.core.L
import com.qualavia.midoo.core.Settings
import com.qualavia.midoo.keyboard.ClipWatcher
import com.qualavia.midoo.keyboard.Kbd
import com.qualavia.midoo.idleUntil
import com.qualavia.midoo.net.MidooCloud.Failure
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MidooCloudTest {
    /** Settings keeps one preferences file for the whole run: each test starts and leaves it empty. */
    @Before @After fun clearSettings() { Settings.prefs.edit().clear().commit() }

    private fun register(email: String, pw: String) = answerOf<Failure?> { MidooCloud.register(email, pw, it) }
    private fun login(email: String, pw: String) = answerOf<Failure?> { MidooCloud.login(email, pw, it) }

    /** A second device on the same account, talking to the server directly. */
    private fun tablet(path: String, body: JSONObject): JSONObject {
        body.put("device_id", "tablet-1").put("device_name", "Tablet").put("platform", "android")
        val req = Request.Builder().url("https://api.example$path")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        return OkHttpClient().newCall(req).execute().use { JSONObject(it.body!!.string()) }
    }

    @Test fun accountErrorsAreMapped() {
        assertEquals(Failure.BAD_EMAIL, register("bo.example.com", "secret1"))
        assertEquals(Failure.WEAK_PASSWORD, register("bo@example.com", "12345"))
        assertNull(register(" Bo@Example.com", "secret1"))
        assertEquals("bo@example.com", MidooCloud.email)
        MidooCloud.logout()
        assertEquals(Failure.EMAIL_TAKEN, register("BO@example.com", "secret1"))
        repeat(5) { assertEquals(Failure.WRONG, login("bo@example.com", "secret9")) }
        assertEquals(Failure.TOO_MANY, login("bo@example.com", "secret1"))
        assertFalse(MidooCloud.isSignedIn)
    }

    /** A copy here as the system makes it: stamped, which tells a new copy from a handled one. */
    private fun copy(text: String) {
        val clip = ClipData.newPlainText("", text)
        ClipDescription::class.java.getMethod("setTimestamp", Long::class.javaPrimitiveType).invoke(clip.description, SystemClock.uptimeMillis() + text.length)
        RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(clip)
    }

    @Test fun clipRoamsThroughTheKeyboardOnlyWhenSignedInWithClipSync() {
        val k = Kbd()
        assertNull(register("clip@example.com", "secret1"))
        val key = CloudCrypto.deriveKey("clip@example.com", "secret1")
        fun tabletLogin(password: String) = tablet("/v1/account/login", JSONObject().put("email", "clip@example.com").put("password", password))
        // The server never got the password, only the login secret derived from the key.
        assertEquals("wrong", tabletLogin("secret1").optString("error"))
        val tablet = tabletLogin(CloudCrypto.loginSecret(key)).getString("token")
        fun tabletPull(since: Int) = tablet("/v1/clip/pull", JSONObject().put("token", tablet).put("since", since).put("wait", 1)).optJSONObject("clip")
        // The keyboard appears and waits (long poll) while the tablet pushes a sealed copy: the paste chip offers it.
        k.start()
        tablet("/v1/clip/push", JSONObject().put("token", tablet).put("body", CloudCrypto.seal("来自平板", key)))
        idleUntil { k.top.isShowingPaste }
        k.click(Kbd.all(k.kb, View::class.java).first { it.contentDescription == L("粘贴刚复制的内容") })
        assertEquals("来自平板", k.text)
        // A copy here is pushed when the keyboard notices it; the tablet opens it.
        copy("晚上七点见"); k.start()
        assertEquals("晚上七点见", CloudCrypto.open(tabletPull(1)!!.getString("body"), key))
        // clipSync off, then signed out: nothing is pushed, nothing pulled.
        k.ime.onFinishInputView(true)
        MidooCloud.syncEnabled = false
        tablet("/v1/clip/push", JSONObject().put("token", tablet).put("body", CloudCrypto.seal("关掉了", key)))
        copy("不上云"); k.start()
        assertNull(tabletPull(2)); k.idle()
        assertEquals("不上云", ClipWatcher.currentText(k.ime))
        MidooCloud.syncEnabled = true
        MidooCloud.logout()
        copy("退出了"); k.start()
        assertNull(tabletPull(2)); k.idle()
        assertEquals("退出了", ClipWatcher.currentText(k.ime))
    }
}
