package com.qualavia.midoo.keyboard

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import com.qualavia.midoo.core.L
import com.qualavia.midoo.core.Lang
import com.qualavia.midoo.core.Membership
import com.qualavia.midoo.core.ReplyLanguage
import com.qualavia.midoo.core.Settings
import com.qualavia.midoo.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The AI parts driven from the keyboard: AI panel, smart reply, sentence translation strip, speaking. */
@RunWith(RobolectricTestRunner::class)
class AIKeyboardTest {
    private val polish = "[把用户的文字润色得更通顺自然] "

    private fun kbd(imeOptions: Int = 0) = Kbd(imeOptions = imeOptions)


    private fun shown(v: View): List<View> = if (v.visibility != View.VISIBLE) emptyList()
        else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shown(g.getChildAt(it)) } } ?: emptyList())
    private fun Kbd.find(desc: String): View? { idle(); return shown(kb).firstOrNull { it.contentDescription?.toString() == desc } }
    private fun Kbd.tapOn(desc: String) { idleUntil { find(desc) != null }; click(find(desc)!!) }
    private val Kbd.strip: LearnStripView get() = Kbd.all(kb, LearnStripView::class.java).first()

    private fun Kbd.field(text: String, start: Int = text.length, end: Int = start) { edit.setText(text); edit.setSelection(start, end) }

    @Test fun aiPanelReplacesTheFieldOrTheSelectionAndInsertsThePolishedClipboard() {
        val k = kbd()
        k.field("今天下雨")
        k.tapOn(L("AI帮写")); k.tapOn(L("润色")); k.tapOn(L("替换原文"))
        assertEquals(polish + "今天下雨", k.text)
        k.field("晚上见，明天见", 0, 3)
        k.tapOn(L("AI帮写")); k.tapOn(L("润色")); k.tapOn(L("替换原文"))
        assertEquals(polish + "晚上见，明天见", k.text)
        // A copied text: the paste chip polishes it, and the result can only be inserted at the cursor.
        ClipWatcher.setText(RuntimeEnvironment.getApplication(), "好的")
        k.field("收到")
        k.start()
        k.tapOn(L("润色刚复制的内容")); k.tapOn(L("插入结果"))
        assertEquals("收到${polish}好的", k.text)
    }

    @Test fun smartReplyFillsTheFieldAndSwitchesWithToneLanguageAndPick() {
        val k = kbd()
        k.field("明天一起吃饭吗？")
        k.tapOn(L("AI帮写")); k.tapOn(L("帮我回复"))
        // Their words came from the field: the first reply takes their place.
        idleUntil { k.text == "[eq 0.1] 明天一起吃饭吗？" }
        k.tapOn(L("%@回复", ReplyTone.FUNNY.title))
        idleUntil { k.text == "[funny 0.1] 明天一起吃饭吗？" }
        k.tapOn(L("回复语言，点按切换") + "，" + L("自动，跟对方的语言一样"))
        assertEquals(ReplyLanguage.ZH, Settings.replyLanguage)
        idleUntil { Kbd.all(k.kb, ReplyCardView::class.java).size == 3 }
        k.click(Kbd.all(k.kb, ReplyCardView::class.java)[1])
        assertEquals("[funny 0.2] 明天一起吃饭吗？", k.text)
        assertEquals(emptyList<SmartReplyPanel>(), Kbd.all(k.kb, SmartReplyPanel::class.java))
    }

    @Test fun sentenceTranslationAfterCommitWithSearchedTargetThenSend() {
        val k = kbd(EditorInfo.IME_ACTION_SEND)
        Settings.autoSentenceTranslation = true
        var sent = 0
        k.edit.setOnEditorActionListener { _, action, _ -> sent = action; true }
        // Target language searched by typing on the keyboard: the letters go to the search, not the field.
        k.tapOn(L("更换翻译语言")); k.tapOn(L("更多语言"))
        k.type("jap"); k.tap(KeyAction.ReturnKey)
        assertEquals("ja" to "", Settings.translateTarget to k.text)
        k.type("ni"); k.tap(KeyAction.Space)
        idleUntil { k.strip.state is LearnStripView.State.Result }
        assertEquals(LearnStripView.State.Result("ni", "[→ja] ni"), k.strip.state)
        k.tapOn(L("换成%@并发送", Lang.name("ja")))
        assertEquals("[→ja] ni" to EditorInfo.IME_ACTION_SEND, k.text to sent)
        // Free translations spent: the strip says so.
        Settings.prefs.edit().putInt("member.pendingUse.translate", 1000).commit()
        k.type("hao"); k.tap(KeyAction.Space)
        idleUntil { k.strip.state is LearnStripView.State.Unavailable }
        assertEquals(LearnStripView.State.Unavailable(MemberGate.short(Membership.Feature.TRANSLATE)), k.strip.state)
        // Twenty-one sentences replaced in one session: the last one can still be restored.
        repeat(21) { k.strip.markReplaced("句$it") }
        assertTrue(k.strip.isReplaced("句20"))
    }

    @Test fun lookedUpCandidateIsSpokenAndReplacesThePinyin() {
        val k = kbd()
        k.type("ni")
        // Long press on the candidate: its translation shows in the strip.
        val cell = Kbd.all(k.top, TopBarView.CandidateCell::class.java).first()
        val t = SystemClock.uptimeMillis()
        cell.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
        cell.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 5f, 5f, 0))
        idleUntil { k.strip.state is LearnStripView.State.Result }
        val english = (k.strip.state as LearnStripView.State.Result).english
        // Speaking it synthesises the audio once, spending one free use.
        val left = Membership.left(Membership.Usage.SPEAK)!!
        k.tapOn(L("朗读%@", Lang.name(k.strip.targetLang)))
        idleUntil { MiniMaxTTS.shared.cachedFile(english, k.strip.targetLang) != null }
        assertEquals(left - 1, Membership.left(Membership.Usage.SPEAK))
        // Replacing drops the pinyin and commits the translation.
        k.tapOn(L("把刚输入的%@替换成%@", Lang.name(k.strip.sourceLang), Lang.name(k.strip.targetLang)))
        assertEquals(english, k.text)
        assertEquals(emptyList<String>(), k.top.candidates.map { it.text })
    }
}
