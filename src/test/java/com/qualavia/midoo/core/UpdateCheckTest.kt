/*
 * Checks that UpdateCheck refuses releases it must not offer: a plain-http URL, a zero build, and
 * a stored release that is not newer than the running build.
 */
package com.qualavia.midoo.core

import org.json.JSONObject
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    /** Settings keeps one preferences file for the whole run: each test starts and leaves it empty. */
    @Before @After fun clearSettings() { Settings.prefs.edit().clear().commit() }

    @Test fun releasesWithoutHttpsOrBuildOrNotNewerAreDropped() {
        val release = JSONObject().put("build", 200001010001).put("url", "https://updates.example/f")
        assertNotNull(UpdateCheck.parse(release))
        // Each case re-parses a copy of the valid release, so only the named field differs and the
        // original stays unchanged.
        assertNull(UpdateCheck.parse(JSONObject(release.toString()).put("url", "http://updates.example/f")))
        assertNull(UpdateCheck.parse(JSONObject(release.toString()).put("build", 0)))
        // The running build is overridden to equal the stored release's build, so an equal build
        // counts as not newer.
        Settings.prefs.edit().putLong("update.debugBuild", 200001010001).putString("update.available", release.toString()).commit()
        assertNull(UpdateCheck.available())
    }
}
