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
        // Settings keeps the preferences of the first app of the run (Settings.init), so start clean.
        Settings.prefs.edit().clear().commit()
        // The pair is resolved by the engine library and written back on first read.
        val pair = Settings.learningPair
        assertEquals(pair.native, Settings.prefs.getString("nativeLanguage", null))
        assertTrue(pair.learning.isNotEmpty() && pair.learning != pair.native)
        // A pair set through Settings is stored and read back as set.
        val swapped = pair.copy(learning = pair.native, native = pair.learning)
        Settings.learningPair = swapped
        assertEquals(swapped, Settings.learningPair)
    }
}
