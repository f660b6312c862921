package com.qualavia.midoo.keyboard

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.qualavia.midoo.app.VoicePermissionActivity
import com.qualavia.midoo.core.L
import com.qualavia.midoo.core.Membership
import com.qualavia.midoo.core.Settings
import com.qualavia.midoo.idleUntil
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord

/** A finger held on space until the keyboard hands it to the voice panel, then moved and lifted. */
internal class SpaceFinger(private val k: Kbd) {
    private val t = SystemClock.uptimeMillis()
    private val space = k.cap(KeyAction.Space).frame
    init {
        send(MotionEvent.ACTION_DOWN, space.centerX(), space.centerY())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        k.idle()
    }
    private fun send(action: Int, x: Float, y: Float) { k.pad.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0)) }
    /** Lifts the finger, after sliding onto [to] (the voice panel lies where the key pad does). */
    fun up(to: View? = null) {
        val x = to?.let { it.left + it.width / 2f } ?: space.centerX()
        val y = to?.let { it.top + it.height / 2f } ?: space.centerY()
        send(MotionEvent.ACTION_MOVE, x, y); send(MotionEvent.ACTION_UP, x, y); k.idle()
    }
    fun cancel() { send(MotionEvent.ACTION_CANCEL, 0f, 0f); k.idle() }
}

internal fun shown(k: Kbd) = Kbd.all(k.kb, TextView::class.java).map { it.text.toString() }
internal fun voicePanel(k: Kbd) = Kbd.all(k.kb, VoicePanel::class.java).singleOrNull()

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The microphone: a loud tone, ten times faster than real time. */
    private fun speak() = ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
            Thread.sleep(size / 320L)
            for (i in off until off + size step 2) { b[i] = 0; b[i + 1] = 0x20 }
            return size
        }
    } }

    private fun allowed(): Kbd {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.getSharedPreferences("voice.security", 0).edit().putBoolean("cloudConsent", true).commit()
        speak()
        return Kbd()
    }

    private fun partialShown(k: Kbd) = shown(k).any { it.endsWith(" ms") }

    @Test fun holdSpaceSpeakReleaseInsertsTheCloudText() {
        val k = allowed()
        val finger = SpaceFinger(k)
        idleUntil { partialShown(k) }
        finger.up()
        idleUntil { k.text.isNotEmpty() }
        assertTrue(k.text, Regex("\\d+ ms").matches(k.text))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(null, voicePanel(k))
        // The keyboard's window goes and comes back, while space is held, then just after the
        // panel's button is released: the hold ends, then the panel is ready again.
        val window = k.root.parent as ViewGroup
        fun reattach() { window.removeView(k.root); window.addView(k.root) }
        SpaceFinger(k)
        idleUntil { partialShown(k) }
        reattach(); k.idle()
        assertEquals(null, voicePanel(k))
        Kbd.all(k.top, PanelButton::class.java).first { it.contentDescription == L("语音输入") }.performClick(); k.idle()
        val hold = Kbd.all(k.kb, View::class.java).first { it.contentDescription == L("按住 说话") }
        val t = SystemClock.uptimeMillis()
        hold.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, hold.width / 2f, hold.height - 1f, 0))
        idleUntil { partialShown(k) }
        hold.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, hold.width / 2f, hold.height - 1f, 0))
        reattach()
        assertTrue(shown(k).toString(), L("按住 说话") in shown(k))
    }

    @Test fun slideToCancelDropsTheTextAndSlideToTranslateHandsItOn() {
        val k = allowed()
        var finger = SpaceFinger(k)
        idleUntil { partialShown(k) }
        finger.up(to = Kbd.all(k.kb, ZoneView::class.java)[0])
        assertEquals(null, voicePanel(k))
        Thread.sleep(600); k.idle()
        assertEquals("", k.text)

        finger = SpaceFinger(k)
        idleUntil { partialShown(k) }
        finger.up(to = Kbd.all(k.kb, ZoneView::class.java)[1])
        idleUntil { k.text.isNotEmpty() }
        // The stand-in model answers a translation as its source behind a marker.
        assertTrue(k.text, Regex("\\[→\\w+] \\d+ ms").matches(k.text))
        // Free translations spent: the panel says so, not that the network failed.
        Settings.prefs.edit().putInt("member.pendingUse.translate", 1000).commit()
        finger = SpaceFinger(k)
        idleUntil { partialShown(k) }
        finger.up(to = Kbd.all(k.kb, ZoneView::class.java)[1])
        idleUntil { MemberGate.short(Membership.Feature.TRANSLATE) in shown(k) }
    }

    @Test fun withoutPermissionThePanelOpensTheAppAndGrantLetsItRecord() {
        val k = Kbd()
        Kbd.all(k.top, PanelButton::class.java).first { it.contentDescription == L("语音输入") }.performClick()
        k.idle()
        assertTrue(shown(k).toString(), L("首次使用需到 Midoo App 同意豆包语音识别并开启麦克风") in shown(k))
        k.click(Kbd.all(k.kb, View::class.java).first { it.contentDescription == L("开启语音输入") })
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(VoicePermissionActivity::class.java.name, intent.component?.className)

        // The app asks for consent, then for the microphone.
        val activity = Robolectric.buildActivity(VoicePermissionActivity::class.java, intent).setup().get()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(7302, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(activity.isFinishing)

        // Back in the field, holding space records and sends.
        speak()
        k.start()
        val finger = SpaceFinger(k)
        idleUntil { partialShown(k) }
        finger.cancel()
        assertEquals("", k.text)
    }
}
