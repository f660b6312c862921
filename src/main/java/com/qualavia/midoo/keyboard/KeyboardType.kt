package com.qualavia.midoo.keyboard

/** Base layout selection. */
enum class KeyboardType { DEFAULT, NUMBER, PHONE, EMAIL, URL }
