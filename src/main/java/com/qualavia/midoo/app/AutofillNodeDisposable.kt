package com.qualavia.midoo.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.autofill.AutofillNode
import androidx.compose.ui.autofill.AutofillTree

/**
 * AutofillNode 注册的卸载句柄：卸载时把该节点从 AutofillTree 中移除
 */
@OptIn(ExperimentalComposeUiApi::class)
class AutofillNodeDisposable(
    private val tree: AutofillTree,
    private val node: AutofillNode,
) : DisposableEffectResult {
    /**
     * Removes by id, so the node must be registered under its own id.
     */
    override fun dispose() { tree.children.remove(node.id) }
}
