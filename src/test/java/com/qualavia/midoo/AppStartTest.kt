package com.qualavia.midoo

import org.robolectric.RuntimeEnvironment
import com.qualavia.midoo.core.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test fun appStartsWithEngineAndSettings() {
        val app = RuntimeEnvironment.getApplication() as MidooApp
        assertTrue(MidooApp.instance === app)
        // The pair is resolved by the engine library and written back on first read.
        val pair = Settings.learningPair
        assertEquals(pair.native, Settings.prefs.getString("nativeLanguage", null))
        assertTrue(pair.learning.isNotEmpty() && pair.learning != pair.native)
        // A setting written through Settings is read back from the same preferences file.
        val other = app.getSharedPreferences("midoo_settings", 0)
        Settings.learningPair = pair.copy(learning = pair.native, native = pair.learning)
        assertEquals(pair.learning, other.getString("nativeLanguage", null))
    }
}
