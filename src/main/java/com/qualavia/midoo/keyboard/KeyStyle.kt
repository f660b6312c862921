package com.qualavia.midoo.keyboard

/** 按键样式。 */
enum class KeyStyle { NORMAL, FUNCTION, ACCENT }
