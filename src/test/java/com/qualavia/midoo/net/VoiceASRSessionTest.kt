package com.qualavia.midoo.net

import android.Manifest
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class VoiceASRSessionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val captured = AtomicInteger()
    private val results = ArrayList<Triple<String, Boolean, VoiceASRSession.Failure?>>()

    /** The microphone: a loud tone, ten times faster than real time. */
    private fun speak() = ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
            Thread.sleep(size / 320L)
            for (i in off until off + size step 2) { b[i] = 0; b[i + 1] = 0x20 }
            captured.addAndGet(size)
            return size
        }
    } }

    private fun session() = VoiceASRSession(app, "zh-CN") { text, final, error -> results += Triple(text, final, error) }

    private fun waitFor(ms: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    @Test fun partialTextWhileHoldingThenTheFinalTextOfAllTheAudio() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        speak()
        val s = session()
        s.start()
        waitFor { results.isNotEmpty() }
        assertEquals(false, results[0].second)
        assertTrue(results[0].first, results[0].first.endsWith(" ms"))
        s.finish()
        waitFor { results.any { it.second } }
        // The stand-in measures what it received: the final post carries every byte recorded.
        assertEquals(Triple("${captured.get() / 32} ms", true, null), results.last())
    }

    @Test fun noPermissionFailsAndCancelDropsTheResult() {
        session().start()
        waitFor { results.isNotEmpty() }
        assertEquals(listOf(Triple("", true, VoiceASRSession.Failure.PERMISSION)), results)

        results.clear()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        speak()
        val s = session()
        s.start()
        // Partial answers arrive meanwhile; their callbacks wait on the main looper.
        while (captured.get() < 48_000) Thread.sleep(20)
        Thread.sleep(300)
        s.cancel()
        waitFor(1500) { false }
        assertTrue(results.toString(), results.isEmpty())
        assertTrue(!s.stillCapturing)
    }
}
