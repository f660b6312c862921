/*
 * Holds Compose state for editing the translation prompt. load shows the stored prompt after
 * native normalization, falling back to the native default. save stores the normalized text and
 * sets a confirmation note for the screen.
 */
package com.qualavia.midoo.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.qualavia.midoo.core.L
import com.qualavia.midoo.core.Settings
import com.qualavia.midoo.engine.NativeApp

/** 自定义翻译提示词的编辑状态：写入设置，下次翻译生效 */
internal object TranslateEditor {
    var text by mutableStateOf(""); var note by mutableStateOf<String?>(null)
    fun load() {
        text = NativeApp.translateNormalized(Settings.translatePrompt)
            ?: NativeApp.translateDefaultPrompt()
        note = null
    }
    fun save(value: String) {
        // 规范化后为空即恢复默认提示词
        val normalized = NativeApp.translateNormalized(value).orEmpty()
        Settings.translatePrompt = normalized
        // When normalization leaves nothing, the editor shows the default prompt instead of an
        // empty box.
        text = normalized.ifEmpty { NativeApp.translateDefaultPrompt() }
        note = if (normalized.isEmpty()) L("已恢复默认，下次翻译生效") else L("已保存，下次翻译生效")
    }
}
