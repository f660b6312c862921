/*
 * Hosts one KeyboardView inside a FrameLayout and rebuilds it whenever the resolved language
 * differs from the one it was built with. Keyboard edits flow through TrackingOutput, which stamps
 * lastOwnEdit before delegating to the shared InputConnectionOutput. onUpdateSelection combines
 * that stamp (250 ms window) with cursor and composing checks into one flag for the keyboard. A
 * runtime-registered broadcast receiver replays key chords on the main thread or returns a
 * candidate snapshot. The KeyboardHost actions switch input methods, hide the keyboard and open
 * app pages.
 */
package com.qualavia.midoo.ime

import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.inputmethodservice.InputMethodService
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout

import com.qualavia.midoo.app.VoicePermissionActivity
import com.qualavia.midoo.core.L10n
import com.qualavia.midoo.engine.EngineLoader
import com.qualavia.midoo.keyboard.InputConnectionOutput
import com.qualavia.midoo.keyboard.KeyboardHost
import com.qualavia.midoo.keyboard.KeyboardTextOutput
import com.qualavia.midoo.keyboard.KeyboardView

/**
 * 输入法服务：Android 侧的外壳。
 *
 * 只做平台职责：生命周期、接线、展示键盘。按键与候选逻辑在 [com.qualavia.midoo.keyboard.KeyboardView]。
 */
class MidooIME : InputMethodService(), KeyboardHost {

    /**
     * Set in onCreateInputView; installKeyboard does nothing while it is null.
     */
    private var container: FrameLayout? = null
    private var keyboard: KeyboardView? = null
    /**
     * Main-looper handler used to schedule script steps.
     */
    private val main = Handler(Looper.getMainLooper())
    private var builtLanguage = ""   // 上次按什么语言建的——语言变了才重建

    /**
     * The lambdas read the connection and editor info at call time, so output always targets the
     * currently bound field.
     */
    private val output = InputConnectionOutput({ currentInputConnection }, { currentInputEditorInfo })

    /** `onUpdateSelection` 会因我们自己编辑光标而自触发；拦掉，免得重置引擎误提交。 */
    private var lastOwnEdit = 0L

    override fun onCreate() {
        super.onCreate()
        EngineLoader.loadAsync(this)
        registerScriptReceiver()
    }

    /** 脚本回放：adb broadcast -a com.qualavia.midoo.SCRIPT --es s "ba||de||lei" */
    private val scriptReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // 取快照：adb broadcast ... --ez snapshot true，结果入 setResultData。
            if (intent.getBooleanExtra("snapshot", false)) {
                // The reply goes into the broadcast result data; if no keyboard exists, nothing is
                // set.
                keyboard?.let { setResultData(it.debugCandidateSnapshot) }
                return
            }
            val script = intent.getStringExtra("s") ?: return
            // 两段之间的间隔（毫秒），默认 600。
            val stepMs = intent.getIntExtra("step", 600).toLong()
            // "ba||de||lei" gives three chords, run at 0, 600 and 1200 ms with the default step.
            val parts = script.split("||"); val kb = keyboard
            if (kb == null) { Log.i("MidooAuto", "键盘还没出来"); return }
            // The flag stays set until the last step runs. Steps use this captured instance even
            // if the keyboard is rebuilt in the meantime.
            kb.scriptRunning = true
            parts.forEachIndexed { i, chord ->
                main.postDelayed({
                    kb.runScript(chord)
                    Log.i("MidooAuto", "[$i] $chord → ${kb.debugState}")
                    // The final step clears the flag and logs up to 200 characters before the
                    // cursor.
                    if (i == parts.lastIndex) { kb.scriptRunning = false
                        Log.i("MidooAuto", "done ctx=${currentInputConnection?.getTextBeforeCursor(200, 0)}") }
                }, i * stepMs)
            }
        }
    }

    private fun registerScriptReceiver() {
        val filter = IntentFilter("com.qualavia.midoo.SCRIPT")
        // On API 33 and later, the export flag is passed explicitly; older releases use the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(scriptReceiver, filter, Context.RECEIVER_EXPORTED)
            return
        }
        registerReceiver(scriptReceiver, filter)
    }

    override fun onDestroy() {
        keyboard?.keyboardWillDisappear()
        unregisterReceiver(scriptReceiver)
        super.onDestroy()
    }

    override fun onCreateInputView(): View {
        val root = FrameLayout(this)
        // 把导航栏的高度交给键盘自己托起，别让系统在键盘下垫黑块；左右避开导航栏与刘海。
        root.setOnApplyWindowInsetsListener { v, insets ->
            val (bottom, left, right) = if (Build.VERSION.SDK_INT >= 30) {
                // The bottom padding takes the larger of the visible and the visibility-ignoring
                // navigation inset, so a hidden bar still reserves space: 0 and 48 give 48.
                val nav = WindowInsets.Type.navigationBars() or WindowInsets.Type.tappableElement()
                val side = insets.getInsets(
                    WindowInsets.Type.navigationBars() or WindowInsets.Type.displayCutout())
                Triple(
                    maxOf(insets.getInsets(nav).bottom,
                          insets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars()).bottom),
                    side.left, side.right)
            } else {
                // Before API 30, only the bottom inset is used, with no side padding.
                @Suppress("DEPRECATION")
                Triple(insets.systemWindowInsetBottom, 0, 0)
            }
            // Padding goes on the root, and the insets are returned unconsumed.
            v.setPadding(left, 0, right, bottom)
            insets   // 顶上不垫
        }
        container = root
        installKeyboard()
        return root
    }

    /** 由当前语言重建键盘。 */
    private fun installKeyboard() {
        val root = container ?: return
        keyboard?.keyboardWillDisappear()   // 换掉前收干净旧实例
        root.removeAllViews()
        // The keyboard gets TrackingOutput instead of the raw output, so all its edits stamp
        // lastOwnEdit.
        val kb = KeyboardView(TrackingContext(this), TrackingOutput(), this)
        keyboard = kb
        builtLanguage = L10n.resolved
        root.addView(kb, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
    }

    /** 展示：语言变了就重建键盘，再把当前输入框的信息交给键盘。不重置引擎会话。 */
    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // Language is synced before comparing, so a change made while hidden triggers a rebuild
        // here.
        L10n.sync()
        if (L10n.resolved != builtLanguage) installKeyboard()
        // A null editor info makes this false.
        keyboard?.inApp = info?.packageName == packageName
        // For example, "com.example:3"; a null editor info gives "null:null".
        keyboard?.fieldKey = "${info?.packageName}:${info?.fieldId}"
        // -1 when there is no editor info.
        output.selectionStart = info?.initialSelStart ?: -1
        // A restart keeps the blocked state; only a fresh start clears it.
        if (!restarting) output.inlineBlocked = false
        keyboard?.keyboardWillAppear(restarting)
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        // 收键盘时复位键盘状态。
        keyboard?.keyboardWillDisappear()
        super.onFinishInputView(finishingInput)
    }

    override fun onUpdateSelection(
        oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int,
        candidatesStart: Int, candidatesEnd: Int,
    ) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        output.selectionStart = newSelStart
        // True when a composing region exists and the caret sits collapsed at its end: candidates
        // 5..8 with selection 8..8 qualifies.
        val movedCursor = candidatesStart >= 0 &&
            newSelStart == newSelEnd && newSelEnd == candidatesEnd
        val ourEdit = SystemClock.uptimeMillis() - lastOwnEdit < 250
        // handleComposingLost is only called when there is no composing region. A true result
        // restamps the clock, so updates within the next 250 ms also count as own edits.
        val composingLost = candidatesStart < 0 && output.handleComposingLost()
        if (composingLost) lastOwnEdit = SystemClock.uptimeMillis()
        // Passes true if any one of the three conditions holds.
        keyboard?.textDidChange(
            movedCursor || ourEdit || composingLost)
    }

    private class TrackingContext(base: Context) : ContextWrapper(base)

    /**
     * Every interface member delegates to output. The ones overridden here stamp the time first;
     * any others pass through unstamped.
     */
    private inner class TrackingOutput : KeyboardTextOutput by output {
        private fun mark() { lastOwnEdit = SystemClock.uptimeMillis() }
        override fun insertText(text: String) { mark(); output.insertText(text) }
        override fun deleteBackward() { mark(); output.deleteBackward() }
        override fun adjustTextPosition(offset: Int) { mark(); output.adjustTextPosition(offset) }
        override fun setMarkedText(text: String) { mark(); output.setMarkedText(text) }
        override fun clearMarkedText() { mark(); output.clearMarkedText() }
        override fun unmarkText() { mark(); output.unmarkText() }
        override fun performEditorAction(): Boolean { mark(); return output.performEditorAction() }
        override fun deleteBefore(text: String) { mark(); output.deleteBefore(text) }
        override fun deleteAllBefore() { mark(); output.deleteAllBefore() }
        override fun deleteAfter(text: String) { mark(); output.deleteAfter(text) }
        /**
         * Stamps before and after, so the 250 ms window counts from the end of the batch.
         */
        override fun batch(block: () -> Unit) { mark(); output.batch(block); mark() }
    }

    // ---- 宿主给按钮的事 ----

    override fun switchToNextInputMethod() {
        // On API 28 and later, it switches directly; older releases show the picker instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            switchToNextInputMethod(false)
        } else {
            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker()
        }
    }

    override fun showInputMethodPicker() { (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker() }

    override fun dismissKeyboard() { requestHideSelf(0) }

    override fun onEvaluateFullscreenMode(): Boolean = false   // 横屏不进全屏模式

    override fun openApp(page: String?) {
        // The voice page tries the permission activity first; if it throws, control falls through
        // to the generic link.
        if (page == "voice") {
            // 语音页先打开授权页；失败则退回下面的通用跳转。
            val intent = Intent(this, VoicePermissionActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            try { startActivity(intent); return } catch (e: Exception) { Log.e("Midoo", "打开语音授权页失败", e) }
        }
        val uri = Uri.parse("midoo://${page.orEmpty()}")
        // setPackage keeps resolution within this app. NEW_TASK is needed because the start comes
        // from a service context.
        val intent = Intent(Intent.ACTION_VIEW, uri).setPackage(packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        try {
            startActivity(intent)
        } catch (e: Exception) {
            // Failures are only logged; the caller gets no signal.
            Log.e("Midoo", "打开 App 失败", e)
        }
    }

    /** 内容高度变了 → 重新布局键盘。 */
    override fun keyboardHeightDidChange() { keyboard?.requestLayout() }

}
