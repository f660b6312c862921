package com.qualavia.midoo.keyboard

/** Auto-capitalization mode. */
enum class AutoCap { NONE, SENTENCES, WORDS, ALL }
