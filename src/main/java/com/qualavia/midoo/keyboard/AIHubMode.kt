/*
 * Lists the three AI hub modes, each with a display title built from a fixed label.
 */
package com.qualavia.midoo.keyboard

import com.qualavia.midoo.core.L

enum class AIHubMode {
    POLISH,
    TRANSLATE,
    REPLY;

    val title: String
        get() = when (this) {
            POLISH -> L("润色")
            TRANSLATE -> L("翻译")
            REPLY -> L("帮我回复")
        }
}
