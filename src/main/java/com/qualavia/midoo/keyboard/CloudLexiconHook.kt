package com.qualavia.midoo.keyboard

import android.content.Context

import com.qualavia.midoo.core.CloudLexiconSync
import com.qualavia.midoo.core.Settings

object CloudLexiconHook {
    /// Opportunistic lexicon refresh gate. No-op unless `cloudLexiconAuto`
    /// is on; throttling and dedup are CloudLexiconSync's job.
    fun refresh(ctx: Context) {
        // Only the setting is checked; ctx is unused.
        if (Settings.cloudLexiconAuto) CloudLexiconSync.refresh()
    }
}
