package com.qualavia.midoo.keyboard

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.PersistableBundle

import com.qualavia.midoo.MidooApp
import com.qualavia.midoo.core.Settings

/// Clipboard access + paste-once bookkeeping.
///
/// "Don't re-paste old content" is a clipboard timestamp bookmark: the
/// ClipDescription timestamp is recorded by [markHandled], and [isNew] reports
/// only clips whose timestamp differs from it.
object ClipWatcher {

    private fun cm(ctx: Context) =
        ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    fun hasText(ctx: Context): Boolean =
        try {
            // Any exception reads as "no text" instead of propagating.
            cm(ctx).primaryClipDescription?.let {
                it.hasMimeType("text/*") ||
                    it.hasMimeType(ClipDescription.MIMETYPE_TEXT_URILIST)
            } ?: false
        } catch (e: Exception) { false }

    fun currentText(ctx: Context): String? = try {
        // Only the first clip item is read, coerced to text.
        cm(ctx).primaryClip
            ?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)
            ?.coerceToText(ctx)
            ?.toString()
    } catch (e: Exception) { null }

    /// The clipboard's change timestamp (ms); 0 when empty.
    fun stamp(ctx: Context): Long = try {
        cm(ctx).primaryClipDescription?.timestamp ?: 0L
    } catch (e: Exception) { 0L }

    /// True when the copying app flagged the clip as sensitive.
    fun isSensitive(ctx: Context): Boolean = try {
        // A missing description or extras also yields false.
        cm(ctx).primaryClipDescription?.extras?.getBoolean("android.content.extra.IS_SENSITIVE") == true
    } catch (e: Exception) { false }

    /// True when the clipboard holds a clip that hasn't been marked handled yet.
    fun isNew(ctx: Context): Boolean {
        val s = stamp(ctx)
        // An empty clipboard (0) never counts as new, and any stamp differing from the bookmark,
        // not only a later one, does.
        return s != 0L && s != Settings.prefs.getLong("lastPasteStamp", 0L)
    }

    /// Records the current clipboard timestamp as handled.
    fun markHandled() {
        // The stamp is read now, so a clip copied after the check but before this call is marked
        // as well.
        Settings.prefs.edit().putLong("lastPasteStamp", stamp(MidooApp.instance)).apply()
    }

    // ── cloudPushedStamp ──────────────────────────────────────────────────

    var pushedStamp: Long
        get() = Settings.prefs.getLong("cloudPushedStamp", 0L)
        set(v) {
            Settings.prefs.edit().putLong("cloudPushedStamp", v).apply()
        }

    /// Put `text` on the clipboard as plain text.
    fun setText(ctx: Context, text: String) {
        val clip = ClipData.newPlainText("midoo", text)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ clips get an empty extras bundle, so isSensitive reports false for text
            // set here.
            clip.description.extras = PersistableBundle()
        }
        cm(ctx).setPrimaryClip(clip)
    }
}
