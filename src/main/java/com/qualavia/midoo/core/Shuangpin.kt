/*
 * Lists the double-pinyin schemes, each with a stored raw value and a Chinese name localized
 * through L. of returns null for input matching no raw value.
 */
package com.qualavia.midoo.core

/**
 * 双拼方案：每个音节用两个键输入。
 */
enum class Shuangpin(val raw: String, private val zh: String) {
    SOGOU("sogou", "搜狗双拼"), MICROSOFT("microsoft", "微软双拼"), XIAOHE("xiaohe", "小鹤双拼"),
    ZIRANMA("ziranma", "自然码"), PINYINJIAJIA("pinyinjiajia", "拼音加加"),
    ZIGUANG("ziguang", "紫光双拼"), ABC("abc", "智能ABC");

    val title get() = L(zh)
    /** 该方案是否用到分号键。 */
    val usesSemicolon get() = this == SOGOU || this == MICROSOFT || this == ZIGUANG
    companion object { fun of(raw: String?) = entries.firstOrNull { it.raw == raw } }
}
