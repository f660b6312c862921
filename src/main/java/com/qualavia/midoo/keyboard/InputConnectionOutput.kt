/*
 * Adapts the keyboard's text output calls to an Android InputConnection and EditorInfo, fetching
 * both through the provider lambdas on each call. Composing text is tracked in marked, together
 * with a snapshot of the text before the composition began in beforeMarked, so that after a commit
 * or clear the code can find and delete a partial preview the editor left behind. Deletions prefer
 * deleteSurroundingText and fall back to DEL key events; whether the former works is probed per
 * editor package, cached in deleteWorks, and rechecked after a delay on the main looper. The
 * cleanup only applies when setMarkedText ran before insertText, clearMarkedText or
 * handleComposingLost, because only setMarkedText records the snapshot.
 */
package com.qualavia.midoo.keyboard

import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import kotlin.math.abs
import kotlin.math.min

class InputConnectionOutput(
    private val icProvider: () -> InputConnection?,
    private val infoProvider: () -> EditorInfo?,
) : KeyboardTextOutput {

    /**
     * Only handleComposingLost sets this, to true, within this class; while it is true
     * setMarkedText does nothing, so no inline composition is shown.
     */
    var inlineBlocked: Boolean = false
    /**
     * Cursor offset in UTF-16 units as known to the caller, or -1 when unknown; adjustTextPosition
     * moves it with setSelection and stores the new offset, and uses arrow keys while it is
     * negative.
     */
    var selectionStart: Int = -1
    /**
     * Composing text as last passed to setComposingText; empty means no composition is active.
     */
    private var marked = ""
    /**
     * Text before the cursor, read with a 1024-character cap when the composition started; null
     * when nothing was read or the composition ended.
     */
    private var beforeMarked: String? = null
    // Per editor package: whether deleteSurroundingText actually takes effect (null = not yet probed).
    private val deleteWorks = HashMap<String?, Boolean>()
    /**
     * Delayed delete rechecks run on the main looper and capture the InputConnection that was
     * current when they were posted.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun getIc(): InputConnection? = icProvider()

    private fun getInfo(): EditorInfo? = infoProvider()

    /**
     * Commits text; if a composition was active, the editor may have appended the text after the
     * preview instead of replacing it. Example: before "ab", marked "ni", text "hi": if the editor
     * now shows "abnihi", 4 units are deleted, the result is checked to be "ab", and "hi" is
     * committed again.
     */
    override fun insertText(text: String) {
        val ic = getIc() ?: return
        val m = marked
        val before = beforeMarked
        val ok = ic.commitText(text, 1)
        marked = ""
        beforeMarked = null
        // A snapshot of 1024 or more characters may be capped, so it cannot be compared with the
        // whole text before the cursor.
        if (!ok || m.isEmpty() || text.isEmpty() ||
            before == null || before.length >= 1024
        ) {
            return
        }
        val expected = before + m + text
        if (expected.length >= 1024) {
            return
        }
        // One character more than expected is read, so any extra leading text makes the comparison
        // fail.
        val now = ic.getTextBeforeCursor(expected.length + 1, 0)?.toString()
        if (now == expected) {
            ic.beginBatchEdit()
            try {
                if (ic.deleteSurroundingText(m.length + text.length, 0)) {
                    val check = ic.getTextBeforeCursor(before.length + 1, 0)?.toString()
                    // Text is committed again only when the delete left exactly the original base.
                    if (check == before) {
                        ic.commitText(text, 1)
                    }
                }
            } finally {
                ic.endBatchEdit()
            }
        } else if (now != null) {
            if (removeTruncatedPreview(ic, before, m, now, text)) {
                ic.commitText(text, 1)
            }
        }
    }

    /**
     * Called when the editor dropped the composition; returns true only when a partial preview
     * leftover was found and deleted, after which the state is reset and inline composing is
     * blocked.
     */
    fun handleComposingLost(): Boolean {
        val ic = getIc() ?: return false
        val before = beforeMarked ?: return false
        val m = marked
        if (m.isEmpty() || before.length >= 1024) {
            return false
        }
        val now = ic.getTextBeforeCursor(before.length + m.length + 1, 0)?.toString()
            ?: return false
        if (!removeTruncatedPreview(ic, before, m, now)) {
            return false
        }
        ic.finishComposingText()
        marked = ""
        beforeMarked = null
        inlineBlocked = true
        return true
    }

    private fun removeTruncatedPreview(
        c: InputConnection,
        base: String,
        preview: String,
        now: String,
        after: String = "",
    ): Boolean {
        // Succeeds only when the text between base and the just committed [after] is a non-empty
        // strict prefix of the preview, i.e. a partial leftover; it is deleted together with
        // [after]. Example: base "ab", preview "nihao", now "abni" deletes 2 characters.
        if (!now.startsWith(base) || !now.endsWith(after) || now.length < base.length + after.length) return false
        val remaining = now.substring(base.length, now.length - after.length)
        if (remaining.isEmpty() || remaining.length >= preview.length ||
            !preview.startsWith(remaining)
        ) {
            return false
        }
        // The result is deleteSurroundingText's own, so false when the editor rejects the delete.
        return c.deleteSurroundingText(remaining.length + after.length, 0)
    }

    /**
     * Handles one backspace in priority order: cancel the whole composition, delete a selection by
     * committing empty text, then remove the last grapheme cluster. When the text cannot be read,
     * the package is known not to honour deletes, or the delete is refused, a DEL key event is
     * sent instead.
     */
    override fun deleteBackward() {
        val ic = getIc() ?: return
        if (marked.isNotEmpty()) {
            clearMarkedText()
            return
        }
        val sel = ic.getSelectedText(0)
        if (!sel.isNullOrEmpty()) {
            ic.commitText("", 1)
            return
        }
        val before = ic.getTextBeforeCursor(1024, 0)?.toString().orEmpty()
        if (before.isEmpty()) {
            sendDeleteKey(ic)
            return
        }
        val pkg = getInfo()?.packageName
        if (deleteWorks[pkg] == false) {
            sendDeleteKey(ic)
            return
        }
        // The delete length is the UTF-16 distance from lastGraphemeStart's offset to the end of
        // the snapshot.
        val ok = ic.deleteSurroundingText(before.length - lastGraphemeStart(before), 0)
        if (!ok) {
            sendDeleteKey(ic)
            return
        }
        // The package is probed only while its result is unknown, and only when the snapshot was
        // not capped, because only an uncapped snapshot can be compared with the text after the
        // delete.
        if (deleteWorks[pkg] == null && before.length < 1024) {
            val now = ic.getTextBeforeCursor(1024, 0)?.toString()
            if (now == before) {
                // Text unchanged so far: re-check later and fall back to key events if the delete was ignored.
                mainHandler.postDelayed({
                    // Another call may have marked the package as failing during the delay; the
                    // key event is then sent without rereading the text.
                    if (deleteWorks[pkg] == false) {
                        sendDeleteKey(ic)
                    } else {
                        val again = ic.getTextBeforeCursor(1024, 0)?.toString()
                        if (again == before) {
                            deleteWorks[pkg] = false
                            sendDeleteKey(ic)
                        } else {
                            deleteWorks[pkg] = true
                        }
                    }
                }, DELETE_CHECK_DELAY_MS)
            } else {
                // The text changed at once, so the package is recorded as honouring
                // deleteSurroundingText.
                deleteWorks[pkg] = true
            }
        }
    }

    /**
     * Sends one key press as a down event followed by an up event.
     */
    private fun sendDeleteKey(c: InputConnection) {
        c.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        c.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
    }

    /**
     * Deletes text.length UTF-16 units before the cursor, with no key fallback; any composition is
     * cleared first so the count applies to committed text.
     */
    override fun deleteBefore(text: String) {
        if (text.isEmpty()) return
        if (marked.isNotEmpty()) {
            clearMarkedText()
        }
        getIc()?.deleteSurroundingText(text.length, 0)
    }

    /**
     * Mirrors deleteBefore for the text after the cursor.
     */
    override fun deleteAfter(text: String) {
        if (text.isEmpty()) return
        if (marked.isNotEmpty()) {
            clearMarkedText()
        }
        getIc()?.deleteSurroundingText(0, text.length)
    }

    /**
     * Deletes a selection first, then everything before the cursor up to a 100,000-character read.
     * When the text cannot be read, 100 DEL events are sent; key fallbacks send one event per
     * grapheme cluster, capped at MAX_FALLBACK_DELETE_CLUSTERS.
     */
    override fun deleteAllBefore() {
        val ic = getIc() ?: return
        if (marked.isNotEmpty()) {
            clearMarkedText()
        }
        val sel = ic.getSelectedText(0)
        if (!sel.isNullOrEmpty()) {
            ic.commitText("", 1)
        }
        val before = ic.getTextBeforeCursor(100_000, 0)?.toString()
        if (before == null) {
            repeat(100) { sendDeleteKey(ic) }
            return
        }
        if (before.isEmpty()) {
            return
        }
        val pkg = getInfo()?.packageName
        val clusters = min(graphemeCountOf(before), MAX_FALLBACK_DELETE_CLUSTERS)
        if (deleteWorks[pkg] == false) {
            repeat(clusters) { sendDeleteKey(ic) }
            return
        }
        val ok = ic.deleteSurroundingText(before.length, 0)
        if (!ok) {
            repeat(clusters) { sendDeleteKey(ic) }
            return
        }
        if (deleteWorks[pkg] == null) {
            val now = ic.getTextBeforeCursor(before.length + 1, 0)?.toString()
            if (now == before) {
                // Unlike deleteBackward, this recheck does not consult a verdict another call may
                // have cached during the delay.
                mainHandler.postDelayed({
                    val again = ic.getTextBeforeCursor(before.length + 1, 0)?.toString()
                    if (again == before) {
                        deleteWorks[pkg] = false
                        repeat(clusters) { sendDeleteKey(ic) }
                    } else {
                        deleteWorks[pkg] = true
                    }
                }, DELETE_CHECK_DELAY_MS)
            } else {
                deleteWorks[pkg] = true
            }
        }
    }

    /**
     * Groups the block's edits into one batch; the block still runs when there is no connection,
     * and begin and end go to the same captured connection.
     */
    override fun batch(block: () -> Unit) {
        val ic = getIc()
        ic?.beginBatchEdit()
        try {
            block()
        } finally {
            ic?.endBatchEdit()
        }
    }

    /**
     * Moves the cursor by offset grapheme clusters. With a known selectionStart, clusters are
     * converted to UTF-16 units using a 64-character context window, and counting stops when the
     * window runs out. An offset of 0 sends no keys.
     */
    override fun adjustTextPosition(offset: Int) {
        val ic = getIc() ?: return
        val s = selectionStart
        if (s < 0 || offset == 0) {
            val k = if (offset < 0) KeyEvent.KEYCODE_DPAD_LEFT else KeyEvent.KEYCODE_DPAD_RIGHT
            repeat(abs(offset)) {
                ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, k))
                ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, k))
            }
            return
        }
        if (offset < 0) {
            var ctx = ic.getTextBeforeCursor(64, 0)?.toString().orEmpty()
            var units = 0
            repeat(-offset) {
                if (ctx.isNotEmpty()) {
                    val start = lastGraphemeStart(ctx)
                    units += ctx.length - start
                    ctx = ctx.substring(0, start)
                }
            }
            // Moving back is clamped at 0, so with s = 3 and units = 5 the cursor goes to 0.
            val n = (s - units).coerceAtLeast(0)
            ic.setSelection(n, n)
            selectionStart = n
        } else {
            var ctx = ic.getTextAfterCursor(64, 0)?.toString().orEmpty()
            var units = 0
            repeat(offset) {
                if (ctx.isNotEmpty()) {
                    val len = firstGraphemeLength(ctx)
                    units += len
                    ctx = ctx.substring(len)
                }
            }
            // Moving forward has no upper bound here; the editor receives s + units as given.
            val n = s + units
            ic.setSelection(n, n)
            selectionStart = n
        }
    }

    /**
     * The snapshot is taken only for the first piece of a composition, so later updates keep the
     * text from before the whole composition as the base.
     */
    override fun setMarkedText(text: String) {
        if (inlineBlocked) return
        val ic = getIc() ?: return
        if (marked.isEmpty()) {
            beforeMarked = ic.getTextBeforeCursor(1024, 0)?.toString()
        }
        ic.setComposingText(text, 1)
        marked = text
    }

    /**
     * Empties and finishes the composing region, then removes any partial preview the editor left
     * behind, comparing against the snapshot when it was uncapped.
     */
    override fun clearMarkedText() {
        if (marked.isEmpty()) return
        val ic = getIc() ?: return
        val m = marked
        val before = beforeMarked
        ic.setComposingText("", 1)
        ic.finishComposingText()
        marked = ""
        beforeMarked = null
        if (before != null && before.length < 1024) {
            val now = ic.getTextBeforeCursor(before.length + m.length + 1, 0)?.toString()
            if (now != null && now != before) {
                removeTruncatedPreview(ic, before, m, now)
            }
        }
    }

    /**
     * Keeps whatever is shown as committed text and forgets the snapshot, so no leftover cleanup
     * happens afterwards.
     */
    override fun unmarkText() {
        getIc()?.finishComposingText()
        marked = ""
        beforeMarked = null
    }

    /**
     * Returns false when Enter should be handled as a plain key: the no-enter flag is set, there
     * is no real action, or the field is multiline and the action is not GO, SEARCH or SEND.
     * Otherwise returns whether the connection accepted the action.
     */
    override fun performEditorAction(): Boolean {
        val info = getInfo() ?: return false
        if ((info.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            return false
        }
        val action = info.imeOptions and EditorInfo.IME_MASK_ACTION
        if (action == EditorInfo.IME_ACTION_UNSPECIFIED
            || action == EditorInfo.IME_ACTION_NONE
        ) {
            return false
        }
        val multiline = (info.inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0
        if (multiline && action != EditorInfo.IME_ACTION_GO &&
            action != EditorInfo.IME_ACTION_SEARCH &&
            action != EditorInfo.IME_ACTION_SEND
        ) {
            return false
        }
        return getIc()?.performEditorAction(action) == true
    }

    /**
     * Both context properties read at most 1000 characters and are null without a connection.
     */
    override val documentContextBeforeInput: String?
        get() = getIc()?.getTextBeforeCursor(1000, 0)?.toString()

    override val documentContextAfterInput: String?
        get() = getIc()?.getTextAfterCursor(1000, 0)?.toString()

    /**
     * An empty selection is reported as null, the same as having no selection.
     */
    override val selectedText: String? get() {
        val ic = getIc() ?: return null
        val t = ic.getSelectedText(0) ?: return null
        val s = t.toString()
        return s.ifEmpty { null }
    }

    override val returnKeyType: ReturnKeyType
        get() {
            val info = getInfo() ?: return ReturnKeyType.DEFAULT
            if ((info.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
                return ReturnKeyType.DEFAULT
            }
            val multiline = (info.inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0
            return when (info.imeOptions and EditorInfo.IME_MASK_ACTION) {
                EditorInfo.IME_ACTION_GO -> ReturnKeyType.GO
                EditorInfo.IME_ACTION_SEARCH -> ReturnKeyType.SEARCH
                EditorInfo.IME_ACTION_SEND -> ReturnKeyType.SEND
                // In multiline fields NEXT and DONE show the default key, matching
                // performEditorAction, which returns false for them there.
                EditorInfo.IME_ACTION_NEXT -> if (multiline) ReturnKeyType.DEFAULT
                    else ReturnKeyType.NEXT
                EditorInfo.IME_ACTION_DONE -> if (multiline) ReturnKeyType.DEFAULT
                    else ReturnKeyType.DONE
                else -> ReturnKeyType.DEFAULT
            }
        }

    override val keyboardType: KeyboardType
        get() {
            val info = getInfo() ?: return KeyboardType.DEFAULT
            val inputType = info.inputType
            // Datetime fields share the number keyboard; only email and URI variations of text
            // fields get their own types.
            return when (inputType and InputType.TYPE_MASK_CLASS) {
                InputType.TYPE_CLASS_NUMBER,
                InputType.TYPE_CLASS_DATETIME -> KeyboardType.NUMBER
                InputType.TYPE_CLASS_PHONE -> KeyboardType.PHONE
                InputType.TYPE_CLASS_TEXT -> when (inputType and InputType.TYPE_MASK_VARIATION) {
                    InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                    InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS -> KeyboardType.EMAIL
                    InputType.TYPE_TEXT_VARIATION_URI -> KeyboardType.URL
                    else -> KeyboardType.DEFAULT
                }
                else -> KeyboardType.DEFAULT
            }
        }

    override val autocapitalization: AutoCap
        get() {
            val info = getInfo() ?: return AutoCap.NONE
            val inputType = info.inputType
            // When several cap flags are set, characters win over words and words over sentences.
            return when {
                (inputType and InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) != 0 -> AutoCap.ALL
                (inputType and InputType.TYPE_TEXT_FLAG_CAP_WORDS) != 0 -> AutoCap.WORDS
                (inputType and InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) != 0 -> AutoCap.SENTENCES
                else -> AutoCap.NONE
            }
        }

    override val isSensitive: Boolean
        get() {
            val info = getInfo() ?: return false
            val inputType = info.inputType
            val clazz = inputType and InputType.TYPE_MASK_CLASS
            val variation = inputType and InputType.TYPE_MASK_VARIATION

            if (clazz == InputType.TYPE_CLASS_TEXT && variation in listOf(
                    InputType.TYPE_TEXT_VARIATION_PASSWORD,
                    InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                )
            ) {
                return true
            }
            if (clazz == InputType.TYPE_CLASS_NUMBER &&
                variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
            ) {
                return true
            }

            // Hint text and privateImeOptions are joined with a space and lowercased, so keyword
            // matches ignore case across both.
            val hay = (info.hintText?.toString().orEmpty() + " " +
                (info.privateImeOptions ?: "")).lowercase()
            val sensitive = listOf(
                "验证码", "校验码", "动态码", "一次性",
                "密码", "卡号",
                "otp", "cvv", "cvc",
                "password", "passcode", "verification",
                "card number",
            )
            if (sensitive.any { hay.contains(it) }) return true
            // The short words "code" and "pin" count only for number fields, so a text field
            // hinted "zip code" is not flagged; a number field hinted "Enter PIN" is.
            if (clazz == InputType.TYPE_CLASS_NUMBER) {
                if (listOf("code", "pin").any { hay.contains(it) }) return true
            }
            return false
        }

    /**
     * Without editor info the flags are treated as 0, which gives false.
     */
    override val noLearning: Boolean
        get() = ((getInfo()?.imeOptions ?: 0) and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0

    private companion object {
        /**
         * Time the editor gets to apply a deleteSurroundingText before the text is read again.
         */
        const val DELETE_CHECK_DELAY_MS = 150L
        /**
         * Caps the DEL events sent by deleteAllBefore's fallback.
         */
        const val MAX_FALLBACK_DELETE_CLUSTERS = 2_000
    }
}
