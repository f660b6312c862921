/*
 * Asks system services whether this app's input method is enabled and whether it is the default,
 * matching on package name alone.
 */
package com.qualavia.midoo.app

import android.content.Context
import android.provider.Settings
import android.view.inputmethod.InputMethodManager

/** 本应用键盘的启用状态。 */
object KeyboardStatus {

    /** 已在系统中启用。 */
    fun isEnabled(ctx: Context): Boolean {
        val imm = ctx.getSystemService(InputMethodManager::class.java) ?: return false
        return imm.enabledInputMethodList.any { it.packageName == ctx.packageName }
    }

    /** 已是当前默认键盘。 */
    fun isCurrent(ctx: Context): Boolean {
        val cur = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
        // The stored value has the form package/class, so only the part before the slash is
        // compared; an unset value gives false.
        return cur?.substringBefore('/') == ctx.packageName
    }
}
