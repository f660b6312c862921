package com.qualavia.midoo.keyboard

import com.qualavia.midoo.core.ReplyLanguage
import com.qualavia.midoo.engine.Codec
import com.qualavia.midoo.engine.NativeAI

/**
 * `ReplyWriter` — builds AI reply requests and decodes the returned rows into suggestions.
 */
object ReplyWriter {
    /** Extra user text folded into the system prompt. */
    var promptEditable: String = ""
    var language: ReplyLanguage = ReplyLanguage.AUTO

    /** Non-streaming: request replies in one go and parse the result. */
    fun suggest(
        conversation: String,
        tone: ReplyTone,
        wantEnglish: Boolean,
        nonce: Int,
        completion: (Result<List<ReplySuggestion>>) -> Unit,
    ) {
        AIClient.chat(
            NativeAI.replySystem(
                tone.raw, wantEnglish, nonce,
                promptEditable, language.raw,
            ),
            NativeAI.replyUser(conversation, language.raw, /* stream */ false),
            NativeAI.replyTemperature(nonce), "reply",
        ) { r ->
            completion(r.map { NativeAI.replyParse(it).decodeSuggestions() })
        }
    }

    private fun String.decodeSuggestions(): List<ReplySuggestion> =
        Codec.rows(this)
            .map {
                ReplySuggestion(
                    tag = it.getOrElse(0) { "" },
                    text = it.getOrElse(1) { "" },
                    english = it.getOrElse(2) { "" },
                )
            }
            .filter { it.text.isNotEmpty() }

    /**
     * Streaming: reveals suggestions as each row completes and passes the in-progress preview
     * text to [onPartial]. Never calls [onUpdate] with fewer replies than already shown.
     */
    fun stream(
        conversation: String,
        tone: ReplyTone,
        nonce: Int,
        onPartial: ((String) -> Unit)? = null,
        onUpdate: (List<ReplySuggestion>) -> Unit,
        completion: (Result<List<ReplySuggestion>>) -> Unit,
    ): AITask {
        // best only grows, so onUpdate fires only when more rows are complete than before.
        var best = 0
        var lastPartial: String? = null
        return AIClient.streamChat(
            NativeAI.replySystem(
                tone.raw, false, nonce,
                promptEditable, language.raw,
            ),
            NativeAI.replyUser(conversation, language.raw, /* stream */ true),
            NativeAI.replyTemperature(nonce), "reply",
            { raw ->
                val current = NativeAI.replyCompleted(raw).decodeSuggestions()
                if (current.size > best) {
                    best = current.size
                    // Cleared so the preview for the next row is sent even if it matches an
                    // earlier one.
                    lastPartial = null
                    onUpdate(current)
                } else if (onPartial != null) {
                    // The cards have caught up; stream the growing preview text so it appears live.
                    NativeAI.replyPartial(raw)?.let { p ->
                        if (p != lastPartial) {
                            lastPartial = p
                            onPartial(p)
                        }
                    }
                }
            },
        ) { r ->
            completion(r.map {
                // Final result prefers completed rows and falls back to parsing the whole text
                // when none are complete.
                NativeAI.replyCompleted(it).decodeSuggestions().ifEmpty {
                    NativeAI.replyParse(it).decodeSuggestions()
                }
            })
        }
    }
}
