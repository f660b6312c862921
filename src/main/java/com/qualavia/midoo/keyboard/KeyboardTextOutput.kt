/*
 * Text bridge between the keyboard and the host editor. It reads the surrounding context and
 * selection, manages marked text, inserts and deletes, and moves the cursor. It also exposes the
 * field's keyboard type, return key, capitalization, learning and sensitivity settings.
 */
package com.qualavia.midoo.keyboard

/** 键盘↔宿主文本桥。 */
interface KeyboardTextOutput {
    val documentContextBeforeInput: String?
    val documentContextAfterInput: String?
    val selectedText: String?
    fun setMarkedText(text: String)
    fun unmarkText()
    fun clearMarkedText()
    fun insertText(text: String)
    val keyboardType: KeyboardType
    val returnKeyType: ReturnKeyType
    val autocapitalization: AutoCap
    val noLearning: Boolean
    val isSensitive: Boolean
    /** 移动光标。 */
    fun adjustTextPosition(offset: Int)
    /** 回车键的动作。 */
    fun performEditorAction(): Boolean
    fun deleteBackward()
    fun deleteBefore(text: String)
    fun deleteAfter(text: String)
    fun deleteAllBefore()
    fun batch(block: () -> Unit)
}
