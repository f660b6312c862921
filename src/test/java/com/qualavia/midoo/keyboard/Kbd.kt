package com.qualavia.midoo.keyboard

import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import com.qualavia.midoo.engine.EngineThread
import com.qualavia.midoo.ime.MidooIME
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test harness: MidooIME created, its input view laid out and attached to an EditText's connection. */
class Kbd(inputType: Int = InputType.TYPE_CLASS_TEXT, imeOptions: Int = 0) {
    val ime: MidooIME = Robolectric.buildService(MidooIME::class.java).create().get()
    val edit = EditText(RuntimeEnvironment.getApplication()).apply { this.inputType = inputType; this.imeOptions = imeOptions }
    val root = ime.onCreateInputView() as ViewGroup
    lateinit var ic: InputConnection

    init { start() }

    /** The field gets focus again: the IME starts input on it and shows its keyboard. */
    fun start(restarting: Boolean = false) {
        val info = EditorInfo()
        ic = edit.onCreateInputConnection(info)
        info.packageName = "com.example.chat"
        InputMethodServiceStart.invoke(ime, ic, info, restarting)
        ime.onStartInputView(info, restarting)
        layout()
    }

    val kb: KeyboardView get() = root.getChildAt(0) as KeyboardView
    val pad: KeyPadView get() = all(kb, KeyPadView::class.java).first()
    val top: TopBarView get() = all(kb, TopBarView::class.java).first()
    val text: String get() = edit.text.toString()

    fun layout(w: Int = 1080, h: Int = 2000) {
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST))
        root.layout(0, 0, w, root.measuredHeight)
        idle()
    }

    fun idle() { EngineThread.drain(); shadowOf(Looper.getMainLooper()).idle() }

    fun cap(match: (KeyCapView) -> Boolean): KeyCapView = pad.caps.first(match)
    fun cap(action: KeyAction): KeyCapView = cap { it.def.action == action }
    fun cap(label: String): KeyCapView = cap { it.def.label == label }

    /** A finger down on the key, held [holdMs], moved by [dx], then up. */
    fun touch(cap: KeyCapView, holdMs: Long = 0, dx: Float = 0f, dy: Float = 0f) {
        val x = cap.frame.centerX(); val y = cap.frame.centerY()
        val t = SystemClock.uptimeMillis()
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        if (holdMs > 0) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(holdMs))
        if (dx != 0f || dy != 0f) for (i in 1..4) pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0))
        idle()
    }

    fun tap(action: KeyAction) = touch(cap(action))
    fun type(s: String) = s.forEach { c -> touch(cap { it.def.action == KeyAction.Char(c.toString()) || it.def.action == KeyAction.T9(c) }) }

    /** Taps a plain view (PanelButton, candidate cell) at its centre. */
    fun click(v: View) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.width / 2f, v.height / 2f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, v.width / 2f, v.height / 2f, 0))
        idle()
    }

    companion object {
        fun <T : View> all(v: View, type: Class<T>): List<T> {
            val out = ArrayList<T>()
            fun walk(x: View) { if (type.isInstance(x) && x.visibility == View.VISIBLE) out += type.cast(x); if (x is ViewGroup) for (i in 0 until x.childCount) walk(x.getChildAt(i)) }
            walk(v); return out
        }
    }
}

/** InputMethodService's own start of input (the system calls it with the field's connection). */
object InputMethodServiceStart {
    private val m = android.inputmethodservice.InputMethodService::class.java.getDeclaredMethod(
        "doStartInput", InputConnection::class.java, EditorInfo::class.java, Boolean::class.javaPrimitiveType).apply { isAccessible = true }
    fun invoke(ime: MidooIME, ic: InputConnection, info: EditorInfo, restarting: Boolean) { m.invoke(ime, ic, info, restarting) }
}
