/*
 * Drives typing end to end through the Kbd harness: pinyin composition, word learning, English
 * shift and auto-capitalisation, backspace repeat, the return key, cursor slides, the T9 and
 * number pads, the candidate grid, host calls, rebuilding, accessibility and a script broadcast.
 * Each test taps key caps or panel buttons, lets engine and main-thread work run through idle,
 * then checks the EditText, the candidate bar or Settings. Tests that change the field or Settings
 * mid-way call start() again before going on, as on a new focus.
 */
package com.qualavia.midoo.keyboard

import android.content.Intent
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnectionWrapper
import com.qualavia.midoo.core.L
import com.qualavia.midoo.core.Layout
import com.qualavia.midoo.core.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TypingTest {
    /**
     * Only PanelButton views are searched, so other views sharing a description do not match.
     */
    private fun Kbd.button(description: String) = Kbd.all(kb, PanelButton::class.java).first { it.contentDescription == L(description) }

    @Test fun chineseTyping() {
        val k = Kbd()
        k.type("ni")
        assertEquals(listOf("ni"), k.top.candidates.map { it.text })
        assertEquals("ni", k.text)                       // composing text inline
        // Picking the only candidate, the typed pinyin, commits "ni" in place of the composing
        // text and empties the bar.
        k.click(Kbd.all(k.top, TopBarView.CandidateCell::class.java).first())
        assertEquals("ni", k.text)
        assertTrue(k.top.candidates.isEmpty())
        Settings.inlinePreedit = false
        k.type("hao")
        assertEquals("ni", k.text)                       // preedit only in the bar
        k.tap(KeyAction.Space)
        assertEquals("nihao", k.text)
        k.touch(k.cap("，"))                             // punctuation goes straight in
        assertEquals("nihao，", k.text)
        Settings.inlinePreedit = true
        k.type("ma")
        // Called twice; the second call, with nothing composing, must not change the text.
        k.ime.onFinishInputView(true); k.ime.onFinishInputView(true)   // hidden: unsent letters dropped
        assertEquals("nihao，", k.text)
        assertTrue(k.top.candidates.isEmpty())
        // An editor that keeps the preview's first letters before the committed text: they go.
        var keep = true
        // On its first commit this editor ends composition and deletes three characters before the
        // cursor: "ab" plus the marked "nihao" becomes "abni". InputConnectionOutput must still
        // leave exactly "ab你好", so the leftover "ni" has to go.
        val ic = object : InputConnectionWrapper(k.ic, true) {
            override fun commitText(text: CharSequence, pos: Int): Boolean {
                if (keep) { keep = false; finishComposingText(); deleteSurroundingText(3, 0) }
                return super.commitText(text, pos)
            }
        }
        val out = InputConnectionOutput({ ic }, { null })
        k.edit.setText("ab"); k.edit.setSelection(2)
        out.setMarkedText("nihao"); out.insertText("你好")
        assertEquals("ab你好", k.text)
    }

    @Test fun chosenWordIsLearnedShownAndUndone() {
        val k = Kbd()
        val strip = Kbd.all(k.kb, LearnStripView::class.java).single()
        fun choose(pinyin: String) { k.type(pinyin); k.click(Kbd.all(k.top, TopBarView.CandidateCell::class.java).first()) }
        choose("xue")
        k.idle(1500)                                     // the engine's learning delay
        assertEquals(LearnStripView.State.Memory("xue"), strip.state)
        k.click(Kbd.all(strip, View::class.java).first { it.contentDescription == L("撤销") })
        assertEquals(LearnStripView.State.Hint, strip.state)
        choose("xue"); k.idle(1500)                      // undone: learned anew when chosen again
        assertEquals(LearnStripView.State.Memory("xue"), strip.state)
        choose("wen"); k.tap(KeyAction.Backspace); k.idle(1500)   // deleted right away: not learned
        assertFalse(strip.state is LearnStripView.State.Memory)
    }

    @Test fun englishShiftCapsAutoCapAndDoubleSpace() {
        // CAP_SENTENCES is what allows the first letter and the one after the period to be
        // capitalised.
        val k = Kbd(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        k.tap(KeyAction.ToggleLanguage)
        assertEquals(KeyLayout.Kind.QWERTY_ENGLISH, k.pad.layout.kind)
        k.type("hi")                                     // sentence start: capitalised once
        k.tap(KeyAction.Space); k.tap(KeyAction.Space)   // double space: period
        k.type("ok")
        assertEquals("Hi. Ok", k.text)
        k.tap(KeyAction.Shift); k.type("ab")             // shift: one capital
        // The pause keeps the next two Shift taps apart from the earlier one, so they read as a
        // double tap; the text then grows "Hi. Ok" + "Ab" + "CD".
        k.idle(1000)
        k.tap(KeyAction.Shift); k.tap(KeyAction.Shift)   // double tap: caps lock
        k.type("cd")
        assertEquals("Hi. OkAbCD", k.text)
        // Caps lock shows through the symbol override on the Shift cap.
        assertEquals("capslock.fill", k.cap(KeyAction.Shift).symbolOverride)
    }

    @Test fun backspaceTapRepeatAndClearAll() {
        val k = Kbd()
        // start() after setting the text, so the keyboard begins with the cursor at 11.
        k.edit.setText("hello world"); k.edit.setSelection(11); k.start()
        k.tap(KeyAction.Backspace)
        assertEquals("hello worl", k.text)
        k.touch(k.cap(KeyAction.Backspace), holdMs = 700)   // repeats while held
        // From 10 characters, holding for 700 ms must delete between 2 and 7 more, which leaves
        // room for the repeat timing.
        assertTrue(k.text.length in 3..8)
        k.touch(k.cap(KeyAction.Backspace), holdMs = 2500)  // held past the repeat: everything before the cursor
        assertEquals("", k.text)
        k.type("ni"); k.tap(KeyAction.Backspace)            // composing: the engine drops a letter
        assertEquals(listOf("n"), k.top.candidates.map { it.text })
    }

    @Test fun returnKeyFollowsTheField() {
        val k = Kbd()
        val actions = mutableListOf<Int>()
        k.edit.setOnEditorActionListener { _, id, _ -> actions += id; true }
        // Each action id is paired with the return-key label expected for it.
        val cases = listOf(EditorInfo.IME_ACTION_SEND to "发送", EditorInfo.IME_ACTION_SEARCH to "搜索",
            EditorInfo.IME_ACTION_GO to "前往", EditorInfo.IME_ACTION_DONE to "完成", EditorInfo.IME_ACTION_NEXT to "下一项")
        for ((action, label) in cases) {
            // The new imeOptions only take effect through a fresh start().
            k.edit.imeOptions = action; k.start()
            assertEquals(L(label), k.cap(KeyAction.ReturnKey).def.label)
            k.tap(KeyAction.ReturnKey)
        }
        // Every tap fired exactly the field's own action, in order.
        assertEquals(cases.map { it.first }, actions)
        k.edit.imeOptions = EditorInfo.IME_ACTION_UNSPECIFIED
        k.edit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE; k.start()
        assertEquals(L("换行"), k.cap(KeyAction.ReturnKey).def.label)
        k.type("ab"); k.tap(KeyAction.ReturnKey)         // composing: the letters go in as typed
        // The first return commits "ab", and the second adds the newline, giving "ab\n".
        k.tap(KeyAction.ReturnKey)
        assertEquals("ab\n", k.text)
    }

    @Test fun slideOnSpaceOrLetterMovesTheCursor() {
        val k = Kbd()
        k.edit.setText("hello"); k.edit.setSelection(5); k.start()
        // Sliding 60 px left on space moves the cursor from 5 to 3.
        k.touch(k.cap(KeyAction.Space), dx = -60f)
        assertEquals(3, k.edit.selectionStart)
        k.touch(k.cap(KeyAction.Char("g")), dx = 60f)
        // The slide on a letter types nothing; the cursor is already at the end, so text and
        // position stay at "hello" and 5.
        assertEquals("hello" to 5, k.text to k.edit.selectionStart)
        Settings.slideCursor = false
        k.start()
        k.touch(k.cap(KeyAction.Space), dx = -60f)       // off: a plain tap
        k.touch(k.cap(KeyAction.Char("g")), dx = 60f)
        // With sliding off, space and g are plain taps at the cursor, giving "hello g".
        assertEquals("hello g", k.text)
    }

    @Test fun t9NumberPadSymbolsAndLayoutSwitching() {
        val k = Kbd()
        val lang = k.cap(KeyAction.ToggleLanguage)
        k.touch(lang, holdMs = 500, dx = -lang.capFrame.width())   // long-press 中: 九宫
        assertEquals(Layout.PINYIN9, Settings.layout)
        assertEquals(KeyLayout.Kind.T9, k.pad.layout.kind)
        k.type("64")
        assertEquals(listOf("64"), k.top.candidates.map { it.text })
        // Space commits the T9 candidate "64".
        k.tap(KeyAction.Space)
        val two = k.cap(KeyAction.T9('2'))               // long-press: a b c A B C 2, slid to the digit
        // The slide is three alternate cells, each as wide as the smaller of 28 dp and a seventh
        // of the pad width less 8 dp.
        k.touch(two, holdMs = 500, dx = 3 * minOf(28.dp, (k.pad.width - 8.dp) / 7))
        assertEquals("642", k.text)
        k.tap(KeyAction.Numbers)
        assertEquals(KeyLayout.Kind.NUMBER_PAD, k.pad.layout.kind)
        k.type("12")
        // The "+" comes from the number pad's side list, not from a key cap.
        k.click(Kbd.all(k.kb, SideListView::class.java).first().let { Kbd.all(it, PanelButton::class.java).first { b -> b.title == "+" } })
        k.tap(KeyAction.BackToLetters)
        assertEquals(KeyLayout.Kind.T9, k.pad.layout.kind)
        Settings.layout = Layout.PINYIN26; k.start()
        val comma = k.cap("，")
        k.touch(comma, holdMs = 500, dx = comma.capFrame.width())  // alternates: the next one
        // Traced: "64" + "2" + "12" + "+" + "？", the alternate next to the comma.
        assertEquals("64212+？", k.text)
    }

    @Test fun expandedCandidateGrid() {
        val k = Kbd()
        k.type("ni")
        k.click(k.button("展开候选"))
        val grid = Kbd.all(k.kb, CandidateGridPanel::class.java).single()
        // Choosing a cell in the expanded grid commits it and closes the grid.
        k.click(Kbd.all(grid, PanelButton::class.java).first { it.title == "ni" })
        assertEquals("ni", k.text)
        assertTrue(Kbd.all(k.kb, CandidateGridPanel::class.java).isEmpty())
    }

    @Test fun globeDismissAndHostActions() {
        val k = Kbd()
        val calls = k.recordHost()
        k.tap(KeyAction.Globe)
        // Held for 600 ms, Globe is a long press: it opens the picker instead of switching.
        k.touch(k.cap(KeyAction.Globe), holdMs = 600)
        k.click(k.button("收起键盘"))
        // The proxy recorded the three host calls in the order the keys were used.
        assertEquals(listOf("switchToNextInputMethod", "showInputMethodPicker", "dismissKeyboard"), calls)
    }

    @Test fun rebuildsOnDisplayLanguageChange() {
        val k = Kbd()
        val before = k.kb
        Settings.uiLanguage = "fr"
        // start() sees the new display language and builds a new KeyboardView; typing must still
        // work on it.
        k.start()
        assertNotSame(before, k.kb)
        k.type("ni")
        assertEquals("ni", k.text)
    }

    @Test fun keysAreAccessibleAndCounted() {
        val k = Kbd()
        val am = org.robolectric.Shadows.shadowOf(k.ime.getSystemService(android.view.accessibility.AccessibilityManager::class.java))
        am.setEnabled(true); am.setTouchExplorationEnabled(true)            // a screen reader is on
        val a11y = k.pad.accessibilityNodeProvider
        val del = k.pad.caps.indexOfFirst { it.def.action == KeyAction.Backspace }
        assertEquals(L("删除"), a11y.createAccessibilityNodeInfo(del)!!.contentDescription)
        val n = k.pad.caps.indexOfFirst { it.def.action == KeyAction.Char("n") }
        // Forty accessibility clicks on n type forty letters; the key-count log line must then
        // read n=40.
        repeat(40) { a11y.performAction(n, android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK, null) }
        assertEquals("n".repeat(40), k.text)
        assertTrue(org.robolectric.shadows.ShadowLog.getLogs().any { it.msg.startsWith("按键统计 n=40") })
    }

    @Test fun scriptBroadcastDrivesTheKeyboard() {
        val k = Kbd()
        // The script "ni||hao", with a step of 100, must end as "nihao" in the field once the main
        // looper has run 300 ms.
        k.ime.sendBroadcast(Intent("com.qualavia.midoo.SCRIPT").putExtra("s", "ni||hao").putExtra("step", 100))
        k.idle(); org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300)); k.idle()
        assertEquals("nihao", k.text)
        var snapshot: String? = null
        // An ordered broadcast asking for a snapshot; the final receiver reads the result data,
        // which must equal the field's text.
        k.ime.sendOrderedBroadcast(Intent("com.qualavia.midoo.SCRIPT").putExtra("snapshot", true), null,
            object : android.content.BroadcastReceiver() {
                override fun onReceive(c: android.content.Context, i: Intent) { snapshot = resultData }
            }, null, 0, null, null)
        k.idle()
        assertEquals("nihao", snapshot)
    }
}
