package com.qualavia.midoo.core

import com.qualavia.midoo.answerOf
import java.security.MessageDigest
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    /** Settings keeps one preferences file for the whole run: each test starts and leaves it empty. */
    @Before @After fun clearSettings() { Settings.prefs.edit().clear().commit() }

    @Test fun updateCheckOffersTheNewerReleaseTheServerServes() {
        // An old running build (the debug override), so the server's release is newer whatever the clock says.
        Settings.prefs.edit().putLong("update.debugBuild", 200001010000).commit()
        val outcome = answerOf<UpdateCheck.Outcome> { UpdateCheck.refresh(force = true, completion = it) }
        val release = UpdateCheck.available()!!
        assertEquals(UpdateCheck.Outcome.Answered(release, 14400.0), outcome)
        assertTrue(release.build > 200001010000 && release.url.startsWith("https://updates.example/"))
        assertFalse(UpdateCheck.isDue())
        val file = UpdateCheck.http.newCall(Request.Builder().url(release.url).build()).execute().use { it.body!!.bytes() }
        assertEquals(release.size, file.size.toLong())
        assertEquals(release.sha256, MessageDigest.getInstance("SHA-256").digest(file).joinToString("") { "%02x".format(it) })
    }

    @Test fun releasesWithoutHttpsOrBuildOrNotNewerAreDropped() {
        val release = JSONObject().put("build", 200001010001).put("url", "https://updates.example/f")
        assertNotNull(UpdateCheck.parse(release))
        assertNull(UpdateCheck.parse(JSONObject(release.toString()).put("url", "http://updates.example/f")))
        assertNull(UpdateCheck.parse(JSONObject(release.toString()).put("build", 0)))
        Settings.prefs.edit().putLong("update.debugBuild", 200001010001).putString("update.available", release.toString()).commit()
        assertNull(UpdateCheck.available())
    }

    @Test fun lexiconUpdateEndsOnTheEngineFailurePath() {
        // The engine never loads here (blank names in EngineLoader.files), so the check is not even asked.
        assertEquals(CloudLexiconSync.Outcome.FAILED, answerOf<CloudLexiconSync.Outcome> { CloudLexiconSync.refresh(true, it) })
        assertNull(CloudLexiconSync.lastCheck)
        assertEquals(0L, CloudLexiconSync.installedVersion)
    }
}
