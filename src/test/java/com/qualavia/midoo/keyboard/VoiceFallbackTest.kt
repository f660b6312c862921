package com.qualavia.midoo.keyboard

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import com.qualavia.midoo.core.L
import com.qualavia.midoo.idleUntil
import java.io.FileInputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer

/** In a class (a JVM) of its own: a cloud failure makes every later round start on the platform recogniser. */
@RunWith(RobolectricTestRunner::class)
class VoiceFallbackTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun results(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

    @Test fun cloudErrorFallsBackToThePlatformRecogniserAndItsErrorCodes() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.getSharedPreferences("voice.security", 0).edit().putBoolean("cloudConsent", true).commit()
        val service = ComponentName("com.example.speech", "com.example.speech.Recogniser")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        // A microphone whose first read has an odd byte count: the recogniser answers the
        // malformed audio with an error while the finger is still down.
        var first = true
        ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(10); b.fill(0x20, off, off + size)
                return if (first) { first = false; size - 1 } else size
            }
        } }
        val k = Kbd()
        val finger = SpaceFinger(k)
        idleUntil { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        val platform = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertTrue(shown(k).toString(), L("豆包识别不可用，已改用本机识别") in shown(k))
        platform.triggerOnPartialResults(results("你"))
        assertTrue("你" in shown(k))
        finger.up()
        // The platform recogniser was fed the audio the cloud session had recorded, and the rest.
        val audio = platform.lastRecognizerIntent.getParcelableExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, ParcelFileDescriptor::class.java)!!
        Thread.sleep(300)
        assertTrue(FileInputStream(audio.fileDescriptor).readBytes().size > 16_000)
        platform.triggerOnResults(results("你好"))
        assertEquals("你好", k.text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

        // Within the cooldown after a cloud failure the platform recogniser listens to the mic at
        // once (from space, then from the panel's button); codes 6 and 7 read as "not heard", the
        // others as "unavailable".
        for ((code, message) in listOf(7 to "没听清，请再说一次", 2 to "语音识别暂时不可用，请检查网络后再试")) {
            if (voicePanel(k) == null) SpaceFinger(k).up()
            else k.click(Kbd.all(k.kb, View::class.java).first { it.contentDescription == L("按住 说话") })
            val mic = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            assertTrue(mic !== platform && !mic.lastRecognizerIntent.hasExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE))
            mic.triggerOnError(code)
            assertTrue(shown(k).toString(), L(message) in shown(k))
        }
        assertEquals("你好", k.text)
    }
}
