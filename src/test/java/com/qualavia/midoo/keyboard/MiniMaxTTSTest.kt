/*
 * Checks that text-to-speech synthesis writes an audio file beginning with the RIFF tag and caches
 * it per text and language, that blank text is refused, and that speaking charges the SPEAK free
 * quota only for clips not yet cached. The synthesize helper turns the callback API into a return
 * value. The test then drives Speaker.shared and reads Membership.left and the pending-use
 * preference to see what each call spent.
 */
package com.qualavia.midoo.keyboard

import com.qualavia.midoo.core.Membership
import com.qualavia.midoo.core.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MiniMaxTTSTest {
    private fun synthesize(text: String): File? {
        var out: File? = null
        // Completion is tracked by done rather than out, because a refusal calls back with null;
        // takeIf turns false into null, so the wait ends only after the callback has run.
        var done = false
        MiniMaxTTS.shared.synthesize(text, "en") { out = it; done = true }
        awaitMain { done.takeIf { it } }
        return out
    }

    @Test fun synthesisCachesAudioAndSpeakingSpendsTheFreeQuota() {
        val file = synthesize("good morning")!!
        // Only the first four bytes are compared, which hold the RIFF chunk tag at the start of
        // the file.
        assertEquals("RIFF", String(file.readBytes().copyOf(4)))
        assertEquals(file, MiniMaxTTS.shared.cachedFile("good morning", "en"))
        // Refused (no text): no file, nothing cached.
        assertNull(synthesize(" "))
        assertNull(MiniMaxTTS.shared.cachedFile(" ", "en"))
        // Speaking: a cached clip is free; a new one spends one of the free uses; none left, none sent.
        val left = Membership.left(Membership.Usage.SPEAK)!!
        Speaker.shared.speak("good morning", "en")
        assertEquals(left, Membership.left(Membership.Usage.SPEAK))
        Speaker.shared.speak("see you", "en")
        // speak returns before synthesis ends, so the test waits until the new clip is cached
        // before reading the quota.
        awaitMain { MiniMaxTTS.shared.cachedFile("see you", "en") }
        assertEquals(left - 1, Membership.left(Membership.Usage.SPEAK))
        // A pending count of 1000 uses up the quota; the manual call and the auto call must both
        // leave it at 1000.
        Settings.prefs.edit().putInt("member.pendingUse.speak", 1000).commit()
        Speaker.shared.speak("thank you", "en")
        Speaker.shared.speak("thank you", "en", auto = true)
        assertEquals(1000, Settings.prefs.getInt("member.pendingUse.speak", 0))
    }
}
