package com.qualavia.midoo.keyboard

/** One AI-composed reply candidate. */
data class ReplySuggestion(val tag: String, val text: String, val english: String)
