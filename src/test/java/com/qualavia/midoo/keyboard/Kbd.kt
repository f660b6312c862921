package com.qualavia.midoo.keyboard

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.LinearLayout
import com.qualavia.midoo.core.Settings
import com.qualavia.midoo.engine.EngineThread
import com.qualavia.midoo.ime.MidooIME
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Test harness: MidooIME created and started on an EditText's connection; its input view sits in
 * a window under the field (an activity stands in for the IME window, which needs a system token).
 */
class Kbd(inputType: Int = InputType.TYPE_CLASS_TEXT, imeOptions: Int = 0) {
    // Settings keeps the first test's preferences object for the whole class: start from defaults.
    private val fresh = Settings.prefs.edit().clear().commit()
    val ime: MidooIME = Robolectric.buildService(MidooIME::class.java).create().get()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val edit = EditText(activity).apply { this.inputType = inputType; this.imeOptions = imeOptions }
    val root = ime.onCreateInputView() as ViewGroup
    lateinit var ic: InputConnection

    init {
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(edit); addView(View(activity), LinearLayout.LayoutParams(-1, 0, 1f)); addView(root)
        })
        start()
    }

    /** The field gets focus (again): the IME starts input on its connection and shows the keyboard. */
    fun start(restarting: Boolean = false) {
        val info = EditorInfo()
        ic = edit.onCreateInputConnection(info)
        info.packageName = "com.example.chat"
        startInput.invoke(ime, ic, info, restarting)
        ime.onStartInputView(info, restarting)
        idle()
    }

    val kb: KeyboardView get() = root.getChildAt(0) as KeyboardView
    val pad: KeyPadView get() = all(kb, KeyPadView::class.java).first()
    val top: TopBarView get() = all(kb, TopBarView::class.java).first()
    val text: String get() = edit.text.toString()

    /** Engine work done, then the main thread's due work and a frame. */
    fun idle(ms: Long = 20) { EngineThread.drain(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)) }

    fun cap(match: (KeyCapView) -> Boolean): KeyCapView = pad.caps.first(match)
    fun cap(action: KeyAction): KeyCapView = cap { it.def.action == action }
    fun cap(label: String): KeyCapView = cap { it.def.label == label }

    /** A finger down on the key, held [holdMs], moved by ([dx], [dy]) in four steps, then up. */
    fun touch(cap: KeyCapView, holdMs: Long = 0, dx: Float = 0f, dy: Float = 0f) {
        val x = cap.frame.centerX(); val y = cap.frame.centerY()
        val t = SystemClock.uptimeMillis()
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        if (holdMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
        if (dx != 0f || dy != 0f) for (i in 1..4) pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0))
        idle()
    }

    fun tap(action: KeyAction) = touch(cap(action))
    fun type(s: String) = s.forEach { c -> touch(cap { it.def.action == KeyAction.Char(c.toString()) || it.def.action == KeyAction.T9(c) }) }

    /** Taps a view (button, candidate cell, grid) at its centre, or at ([x], [y]). */
    fun click(v: View, x: Float = v.width / 2f, y: Float = v.height / 2f) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    /** The keyboard's host calls, recorded by name on their way to MidooIME. */
    fun recordHost(): MutableList<String> {
        val calls = mutableListOf<String>()
        val field = KeyboardView::class.java.getDeclaredField("host").apply { isAccessible = true }
        field.set(kb, java.lang.reflect.Proxy.newProxyInstance(KeyboardHost::class.java.classLoader, arrayOf(KeyboardHost::class.java)) { _, m, args ->
            calls += m.name; m.invoke(ime, *(args ?: emptyArray()))
        })
        return calls
    }

    companion object {
        /** InputMethodService's own start of input: the system calls it with the field's connection. */
        private val startInput = android.inputmethodservice.InputMethodService::class.java.getDeclaredMethod(
            "doStartInput", InputConnection::class.java, EditorInfo::class.java, Boolean::class.javaPrimitiveType).apply { isAccessible = true }

        /** Visible views of [type] under [v]. */
        fun <T : View> all(v: View, type: Class<T>): List<T> {
            val out = ArrayList<T>()
            fun walk(x: View) { if (type.isInstance(x) && x.visibility == View.VISIBLE) out += type.cast(x); if (x is ViewGroup) for (i in 0 until x.childCount) walk(x.getChildAt(i)) }
            walk(v); return out
        }
    }
}
