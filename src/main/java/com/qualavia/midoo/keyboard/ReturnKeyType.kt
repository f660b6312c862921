package com.qualavia.midoo.keyboard

/** The editor's requested return-key type. */
enum class ReturnKeyType { DEFAULT, SEND, SEARCH, GO, DONE, NEXT }
