package com.qualavia.midoo.keyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SSETest {
    @Test fun streamLinesAndBlockingAnswers() {
        // Relay: a delta is text, completed ends well, a cut-short response ends with its reason.
        assertEquals("Hi", (SSE.relay("""data: {"type":"response.output_text.delta","delta":"Hi"}""") as SSE.Text).text)
        assertNull((SSE.relay("""data: {"type":"response.completed"}""") as SSE.Finished).error)
        assertEquals("max_output_tokens", (SSE.relay(
            """data: {"type":"response.incomplete","response":{"incomplete_details":{"reason":"max_output_tokens"}}}""") as SSE.Finished).error)
        // Event names, blank lines and a broken line are nothing.
        for (line in listOf("event: response.output_text.delta", "", """data: {"type":"response.output_te""")) {
            assertSame(SSE.Other, SSE.relay(line))
            assertSame(SSE.Other, SSE.dify(line))
        }
        // Dify: chunks are text; a failed run and an error event end with their message.
        assertEquals("好", (SSE.dify("""data: {"event":"text_chunk","data":{"text":"好"}}""") as SSE.Text).text)
        assertNull((SSE.dify("""data: {"event":"workflow_finished","data":{"status":"succeeded","error":null}}""") as SSE.Finished).error)
        assertEquals("boom", (SSE.dify("""data: {"event":"workflow_finished","data":{"status":"failed","error":"boom"}}""") as SSE.Finished).error)
        assertEquals("quota", (SSE.dify("""data: {"event":"error","message":"quota"}""") as SSE.Finished).error)
        // Blocking: the text output, trimmed; a failed run, a blank answer or a broken body is no answer.
        assertEquals("ok", SSE.difyOutput("""{"data":{"status":"succeeded","outputs":{"text":" ok\n"}}}"""))
        assertNull(SSE.difyOutput("""{"data":{"status":"failed","outputs":{"text":"x"},"error":"e"}}"""))
        assertNull(SSE.difyOutput("""{"data":{"status":"succeeded","outputs":{"text":"  "}}}"""))
        assertNull(SSE.difyOutput("<html>502</html>"))
    }
}
