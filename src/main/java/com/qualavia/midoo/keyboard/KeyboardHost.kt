/*
 * Host-side actions the keyboard requests: resizing, input method switching, opening the app and
 * dismissal.
 */
package com.qualavia.midoo.keyboard

/** 键盘对宿主的能力。 */
interface KeyboardHost {
    fun keyboardHeightDidChange()
    fun switchToNextInputMethod()
    fun showInputMethodPicker()
    fun openApp(page: String?)
    fun dismissKeyboard()
}
