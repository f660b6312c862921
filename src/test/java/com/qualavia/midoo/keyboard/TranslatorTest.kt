package com.qualavia.midoo.keyboard

import com.qualavia.midoo.core.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TranslatorTest {
    private fun translate(text: String, partials: MutableList<String>? = null): String? {
        var out: String? = null
        var done = false
        Translator.shared.translate(text, "en", { partials?.add(it) }) { out = it; done = true }
        awaitMain { done.takeIf { it } }
        return out
    }

    @Test fun cachesUntilThePromptChangesAndNeverCachesFailures() {
        val partials = mutableListOf<String>()
        assertEquals("[→en] 下午开会", translate("下午开会", partials))
        assertTrue(partials.isNotEmpty())
        // Quota spent: a new sentence fails, a translated one still comes from the cache.
        Settings.prefs.edit().putInt("member.pendingUse.translate", 1000).commit()
        assertNull(translate("晚上见"))
        assertEquals("[→en] 下午开会", translate("下午开会"))
        // A new translate prompt empties the cache.
        Settings.translatePrompt = "译得口语一些。"
        assertNull(translate("下午开会"))
        // The failure was not cached: with quota again, it is translated.
        Settings.prefs.edit().putInt("member.pendingUse.translate", 0).commit()
        assertEquals("[→en] 晚上见", translate("晚上见"))
    }
}
