package com.qualavia.midoo.keyboard

import com.qualavia.midoo.core.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TypingTest {
    @Test fun chineseTyping() {
        val k = Kbd()
        k.type("ni")
        assertEquals(listOf("ni"), k.top.candidates.map { it.text })
        assertEquals("ni", k.text)   // inline preedit
        k.tap(KeyAction.Space)
        assertEquals("ni", k.text)
    }
}
