/*
 * Lists keyboard colour skins, each with a stored raw id and a title built from its label.
 */
package com.qualavia.midoo.core

/**
 * 键盘配色。`raw` 是存档用的标识，认不出的一律退回 [SYSTEM]。
 */
enum class KeyboardSkin(val raw: String, private val zh: String) {
    SYSTEM("system", "默认"),
    MINT("mint", "薄荷"),
    SAKURA("sakura", "樱花"),
    OCEAN("ocean", "海盐"),
    INK("ink", "墨夜");

    val title: String get() = L(zh)

    companion object {
        // A null or unknown id maps to SYSTEM.
        fun of(raw: String?): KeyboardSkin = entries.firstOrNull { it.raw == raw } ?: SYSTEM
    }
}
