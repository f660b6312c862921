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
import android.view.ViewGroup
import android.widget.TextView
import com.qualavia.midoo.core.KeyboardSkin
import com.qualavia.midoo.core.L
import java.io.FileInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class VoicePanelTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end && !done()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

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
        val panel = VoicePanel(app, KeyboardTheme.make(KeyboardSkin.SYSTEM, false), "zh-CN", false, "转译")
        val inserted = ArrayList<String>()
        panel.onInsert = { inserted += it }

        panel.spaceHoldBegan()
        waitFor { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        val platform = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertTrue(texts(panel).toString(), L("豆包识别不可用，已改用本机识别") in texts(panel))
        platform.triggerOnPartialResults(results("你"))
        assertTrue(texts(panel).contains("你"))
        panel.spaceHoldEnded(500f, 500f)
        // The platform recogniser was fed the audio the cloud session had recorded, and the rest.
        val audio = platform.lastRecognizerIntent.getParcelableExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, ParcelFileDescriptor::class.java)!!
        Thread.sleep(300)
        assertTrue(FileInputStream(audio.fileDescriptor).readBytes().size > 16_000)
        platform.triggerOnResults(results("你好"))
        assertEquals(listOf("你好"), inserted)

        // Within the cooldown after a cloud failure the platform recogniser listens to the mic at
        // once; codes 6 and 7 read as "not heard", the others as "unavailable".
        for ((code, message) in listOf(7 to "没听清，请再说一次", 2 to "语音识别暂时不可用，请检查网络后再试")) {
            panel.spaceHoldBegan()
            val mic = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            assertTrue(mic !== platform && !mic.lastRecognizerIntent.hasExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE))
            panel.spaceHoldEnded(500f, 500f)
            mic.triggerOnError(code)
            assertTrue(texts(panel).toString(), L(message) in texts(panel))
        }
        assertEquals(listOf("你好"), inserted)
    }
}
