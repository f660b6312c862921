/*
 * Drives the keyboard's side panels through the Kbd harness: the menu, the emoji grid, clipboard
 * history with its paste chip, and the handwriting pad. Views are found by content description
 * passed through L, so lookups follow the active UI language. Each test clicks, then reads the
 * field's text, Settings or ClipboardStore to see the effect. copy puts a timestamped clip on the
 * system clipboard, and stroke draws one short stroke.
 */
package com.qualavia.midoo.keyboard

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.qualavia.midoo.core.ClipboardStore
import com.qualavia.midoo.core.L
import com.qualavia.midoo.core.Layout
import com.qualavia.midoo.core.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PanelsTest {
    /**
     * first throws if no visible view has that description, so a missing panel item fails at the
     * lookup; extra args fill the %@ placeholders, as in 条目 %@.
     */
    private fun Kbd.view(description: String, vararg args: Any): View = Kbd.all(kb, View::class.java).first { it.contentDescription == L(description, *args) }
    private fun Kbd.has(type: Class<out View>) = Kbd.all(kb, type).isNotEmpty()

    @Test fun menuTogglesSettingsAndOpensAppPages() {
        val k = Kbd()
        k.click(k.view("菜单"))
        assertTrue(k.has(MenuPanel::class.java))
        k.click(k.view("联想"))
        assertFalse(Settings.associations)
        k.click(k.view("九宫"))
        assertEquals(Layout.PINYIN9, Settings.layout)
        k.click(k.view("设置"))
        assertEquals(Uri.parse("midoo://settings"), shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.data)
        k.click(k.view("返回键盘"))
        assertFalse(k.has(MenuPanel::class.java))
        // Leaving the menu shows the pad for the layout picked inside it, so the T9 pad appears
        // without restarting input.
        assertEquals(KeyLayout.Kind.T9, k.pad.layout.kind)
    }

    @Test fun menuInEnglish() {
        val k = Kbd()
        // The UI language is changed before start() is called again, and only then is the menu
        // opened.
        Settings.uiLanguage = "en"; k.start()
        k.click(k.view("菜单"))
        val labels = Kbd.all(Kbd.all(k.kb, MenuPanel::class.java).single(), View::class.java).mapNotNull { it.contentDescription?.toString() }
        assertEquals(16, labels.size)                                // 15 items and the way back
        // No label may contain a Han character, so all 16 descriptions have English strings.
        assertEquals(emptyList<String>(), labels.filter { Regex("\\p{IsHan}").containsMatchIn(it) })
    }

    @Test fun emojiPanelInsertsAndRemembers() {
        val k = Kbd()
        k.click(k.view("表情"))
        // The grid is matched by its simple class name, since the type is not referenced here.
        val grid = Kbd.all(k.kb, View::class.java).first { it.javaClass.simpleName == "GridCells" }
        k.click(grid, 4.dp + 2f, 4.dp + 2f)                       // the first emoji
        assertEquals("😀", k.text)
        assertEquals(listOf("😀"), Settings.recentEmojis)
        k.click(k.view("删除"))
        assertEquals("", k.text)
        k.click(k.view("返回"))
        assertFalse(k.has(CategoryGridPanel::class.java))
    }

    @Test fun clipboardChipHistoryAndPanel() {
        val k = Kbd()
        // start() again, as on a new focus, so the top bar looks at the clipboard afresh.
        copy("hello clip"); k.start()
        k.click(k.view("粘贴刚复制的内容"))
        assertEquals("hello clip", k.text)
        copy("second"); k.start()
        k.click(k.view("关闭粘贴提示"))                          // dismissed: not offered again
        k.start()
        assertFalse(k.top.isShowingPaste)
        assertEquals(listOf("second", "hello clip"), ClipboardStore.items.map { it.text })
        k.click(k.view("剪贴板"))
        // Index 1 is the second pin button; newest entries come first, as the list above shows, so
        // it belongs to "hello clip".
        k.click(Kbd.all(k.kb, View::class.java).filter { it.contentDescription == L("置顶") }[1])
        assertTrue(ClipboardStore.items.first { it.text == "hello clip" }.pinned)
        k.click(k.view("条目 %@", "second"))
        assertEquals("hello clipsecond", k.text)
        k.click(k.view("剪贴板")); k.click(k.view("删除条目"))
        // The list that remains shows the delete removed "second", not the pinned entry.
        assertEquals(listOf("hello clip"), ClipboardStore.items.map { it.text })
        k.click(k.view("返回"))
        assertFalse(k.has(TextListPanel::class.java))
        Settings.learningMode = false                         // no strip: the top bar's own chip pastes
        copy("third"); k.start()
        k.click(k.view("粘贴刚复制的内容"))
        assertEquals("hello clipsecondthird", k.text)
    }

    @Test fun handwritingPad() {
        val k = Kbd()
        Settings.layout = Layout.HANDWRITING; k.start()
        val pad = Kbd.all(k.kb, HandwritingPad::class.java).single()
        stroke(pad); k.idle(500); k.idle()
        assertTrue(k.top.candidates.isEmpty())                  // no engine here: no candidates
        k.idle(1000); stroke(pad)                               // a new character: the old ink goes
        // strokes is private and read by reflection: after the second-long pause the new stroke
        // starts a fresh character, so exactly one stroke is left.
        assertEquals(1, (HandwritingPad::class.java.getDeclaredField("strokes").apply { isAccessible = true }.get(pad) as List<*>).size)
        pad.onResult!!(listOf("你", "好"))                      // what a loaded recogniser answers
        assertEquals(listOf("你", "好"), k.top.candidates.map { it.text })
        // Space commits the first candidate and clears the pad.
        k.tap(KeyAction.Space)
        assertEquals("你", k.text)
        assertTrue(pad.isEmpty())
    }

    private fun copy(text: String) {
        val clip = ClipData.newPlainText("", text)
        // The system stamps each new clip; the stamp is what tells a new copy from a handled one.
        ClipDescription::class.java.getMethod("setTimestamp", Long::class.javaPrimitiveType).invoke(clip.description, SystemClock.uptimeMillis() + text.length)
        // Adding the text length keeps stamps apart for copies made at the same uptime: at uptime
        // t, "hello clip" gets t+10 and "second" gets t+6.
        RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(clip)
    }

    private fun stroke(v: View) {
        val t = SystemClock.uptimeMillis()
        // Three events sharing one event time draw a single stroke from (20, 20) to (60, 40) in
        // the pad's own coordinates.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20f, 20f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 40f, 30f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 60f, 40f, 0))
    }
}
