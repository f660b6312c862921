/*
 * Models each soft-key press as one case of a sealed hierarchy, so a when over KeyAction can cover
 * every case without an else branch. Char and T9 carry a payload and compare by value, while every
 * other case is a single data object with no state.
 */
package com.qualavia.midoo.keyboard

/**
 * 软键盘的键动作——表示意图，而非 keycode。
 */
sealed class KeyAction {
    /** 字符键，输入 [text]。 */
    data class Char(val text: String) : KeyAction()
    /** T9 数字键。 */
    data class T9(val digit: kotlin.Char) : KeyAction()
    data object Backspace : KeyAction()                         // 退格
    data object ClearInput : KeyAction()                        // 清空输入
    data object Space : KeyAction()                             // 空格
    data object Shift : KeyAction()                             // 大小写切换
    data object T9Separator : KeyAction()                       // T9 分隔符
    data object Numbers : KeyAction()                           // 切到数字键盘
    data object ReturnKey : KeyAction()                         // 回车
    // 键盘切换
    data object ToggleLanguage : KeyAction()                    // 中／英切换
    data object Symbols : KeyAction()                           // 切到符号键盘
    data object BackToLetters : KeyAction()                     // 返回字母键盘
    data object Globe : KeyAction()                             // 地球仪键
}
