/*
 * Compose state holding clipboard items, empty until assigned; readers recompose whenever the list
 * is replaced.
 */
package com.qualavia.midoo.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.qualavia.midoo.core.ClipboardStore

/** 剪贴板条目的共享状态。 */
internal object Clips {
    var items: List<ClipboardStore.Item> by mutableStateOf(emptyList())
}
