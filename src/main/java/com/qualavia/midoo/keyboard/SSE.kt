package com.qualavia.midoo.keyboard

import org.json.JSONObject

/**
 * Reads the AI streams one line at a time: the relay's `data: {"type": ...}` events and Dify's
 * `data: {"event": ...}` events. [difyOutput] reads a blocking Dify answer.
 */
object SSE {
    sealed class Event
    class Text(val text: String) : Event()
    /** The end of a stream; error is null when it ended well. */
    class Finished(val error: String?) : Event()
    object Other : Event()

    /** The JSON of a `data:` line; null for event names, comments, blank lines and broken JSON. */
    private fun data(line: String): JSONObject? =
        if (!line.startsWith("data:")) null
        else try { JSONObject(line.substring(5).trim()) } catch (e: Exception) { null }

    /** Relay stream: text deltas, then `response.completed`; a failed or cut-short response carries its reason. */
    fun relay(line: String): Event {
        val o = data(line) ?: return Other
        return when (val type = o.optString("type")) {
            "response.output_text.delta" -> Text(o.optString("delta"))
            "response.completed" -> Finished(null)
            "response.failed", "response.incomplete", "error" -> Finished(
                o.optJSONObject("response")?.optJSONObject("error")?.optString("message")
                    ?: o.optJSONObject("response")?.optJSONObject("incomplete_details")?.optString("reason")
                    ?: o.optString("message").ifEmpty { type })
            else -> Other
        }
    }

    /** Dify stream: `text_chunk` pieces, then `workflow_finished` (its error when it failed) or `error`. */
    fun dify(line: String): Event {
        val o = data(line) ?: return Other
        val d = o.optJSONObject("data")
        return when (o.optString("event")) {
            "text_chunk" -> Text(d?.optString("text").orEmpty())
            "workflow_finished" -> Finished(if (d?.optString("status") == "succeeded") null else d?.optString("error") ?: "failed")
            "error" -> Finished(o.optString("message").ifEmpty { "error" })
            else -> Other
        }
    }

    /** A blocking Dify answer: the workflow's `text` output; null when it failed, is empty or unreadable. */
    fun difyOutput(raw: String): String? = try {
        val d = JSONObject(raw).getJSONObject("data")
        if (d.optString("status") != "succeeded") null
        else d.getJSONObject("outputs").optString("text").trim().ifEmpty { null }
    } catch (e: Exception) {
        null
    }
}
