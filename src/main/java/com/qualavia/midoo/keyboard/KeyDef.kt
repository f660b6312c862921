package com.qualavia.midoo.keyboard

/** 键定义。 */
data class KeyDef(
    var action: KeyAction,
    var label: String,
    var hint: String? = null,
    var alternates: List<String> = emptyList(),
    var style: KeyStyle = KeyStyle.NORMAL,
    var subtitle: String? = null,
    var symbol: String? = null,
)
