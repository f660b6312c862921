/*
 * Checks ReplyWriter's streamed and blocking suggestions against the expected tagged rows, and
 * that a blank conversation ends with the empty error. Results arrive through callbacks into
 * Result variables, which awaitMain is handed until they are set.
 */
package com.qualavia.midoo.keyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReplyWriterTest {
    @Test fun streamedAndBlockingSuggestions() {
        // Streaming workflow: rows are revealed as each completes, never fewer than shown.
        val sizes = mutableListOf<Int>()
        var streamed: Result<List<ReplySuggestion>>? = null
        // The progress lambda logs each partial row count; equality with its sorted, distinct copy
        // means the counts strictly grew, so [1, 2, 3] passes while [1, 1, 2] fails.
        ReplyWriter.stream("在吗\n明天一起吃饭吗？", ReplyTone.FUNNY, 1, null, { sizes += it.size }) { streamed = it }
        val rows = awaitMain { streamed }.getOrThrow()
        assertEquals(listOf("funny 1", "funny 2", "funny 3"), rows.map { it.tag })
        assertEquals("[funny 1.1] 明天一起吃饭吗？", rows[0].text)
        assertEquals(sizes.sorted().distinct(), sizes)
        // Blocking workflow gives the same rows; a blank conversation is an empty answer.
        var blocking: Result<List<ReplySuggestion>>? = null
        ReplyWriter.suggest("明天一起吃饭吗？", ReplyTone.EQ, false, 0) { blocking = it }
        assertEquals("[eq 0.2] 明天一起吃饭吗？", awaitMain { blocking }.getOrThrow()[1].text)
        // streamed is reset so the next wait cannot end on the earlier result.
        streamed = null
        ReplyWriter.stream(" ", ReplyTone.EQ, 0, null, { }) { streamed = it }
        // The errors are compared by message, since a new AIError instance is built for the
        // expected value.
        assertEquals(AIClient.AIError.empty().message, awaitMain { streamed }.exceptionOrNull()!!.message)
        assertTrue(sizes.isNotEmpty())
    }
}
