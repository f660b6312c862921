/*
 * Maps stored layout strings to one of three keyboard layouts, with unknown strings treated as
 * PINYIN26.
 */
package com.qualavia.midoo.core

/** 键盘布局档位;raw 为其字符串标识,未知值回落 PINYIN26。 */
enum class Layout(val raw: String) {
    PINYIN26("pinyin26"), PINYIN9("pinyin9"), HANDWRITING("handwriting");
    companion object { fun of(raw: String): Layout = entries.firstOrNull { it.raw == raw } ?: PINYIN26 }
}
