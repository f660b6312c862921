package com.qualavia.midoo.net

import com.qualavia.midoo.answerOf
import com.qualavia.midoo.core.Settings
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
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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

    @Test fun clipCopiedOnOneDeviceIsPulledOnTheOther() {
        assertNull(register("clip@example.com", "secret1"))
        val key = CloudCrypto.deriveKey("clip@example.com", "secret1")
        val tablet = tablet("/v1/account/login", JSONObject().put("email", "clip@example.com").put("password", "secret1")).getString("token")
        // This device waits (long poll) while the tablet pushes a sealed copy.
        var got: MidooCloud.Clip? = null
        MidooCloud.pull(10) { got = it }
        tablet("/v1/clip/push", JSONObject().put("token", tablet).put("body", CloudCrypto.seal("来自平板", key)))
        idleUntil { got != null }
        assertEquals("来自平板" to "Tablet", got!!.text to got!!.deviceName)
        // This device copies; the tablet pulls the sealed copy and opens it.
        assertTrue(answerOf { done -> MidooCloud.push("晚上七点见", done) })
        val clip = tablet("/v1/clip/pull", JSONObject().put("token", tablet).put("since", 0).put("wait", 0)).getJSONObject("clip")
        assertEquals("晚上七点见", CloudCrypto.open(clip.getString("body"), key))
    }

    @Test fun clipSyncOffOrSignedOutSendsNothing() {
        assertNull(register("quiet@example.com", "secret1"))
        val tablet = tablet("/v1/account/login", JSONObject().put("email", "quiet@example.com").put("password", "secret1")).getString("token")
        MidooCloud.syncEnabled = false
        assertFalse(MidooCloud.active)
        assertFalse(answerOf { done -> MidooCloud.push("关掉了", done) })
        MidooCloud.syncEnabled = true
        MidooCloud.logout()
        assertFalse(answerOf { done -> MidooCloud.push("退出了", done) })
        assertNull(MidooCloud.pull {})
        assertTrue(tablet("/v1/clip/pull", JSONObject().put("token", tablet).put("since", 0).put("wait", 0)).isNull("clip"))
    }
}
