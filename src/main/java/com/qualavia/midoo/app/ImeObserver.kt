/*
 * Forwards every input-method settings change to AppState.bumpIme on the handler's thread.
 */
package com.qualavia.midoo.app

import android.database.ContentObserver
import android.os.Handler

/** 输入法设置变化时通知壳层重新检查键盘状态。 */
internal class ImeObserver(handler: Handler) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) = AppState.bumpIme()
}
