@file:JvmName("AppStateKt")

package com.qualavia.midoo.app

import com.qualavia.midoo.core.Settings

/** 读取前先订阅设置计数，设置变化时调用方随之重组。 */
inline fun <T> live(read: () -> T): T { AppState.settingsTick; return read() }

/**
 * Every read of this getter subscribes the caller to settingsTick.
 */
val liveSettings get() = run { AppState.settingsTick; Settings }
