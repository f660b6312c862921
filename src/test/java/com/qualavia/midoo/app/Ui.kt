package com.qualavia.midoo.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Drives the Compose screens of an activity through their semantics, as a user taps and types. */
class Ui(private val activity: Activity) {

    /** Runs the main looper until frames and posted work have settled; waits for [until] when given. */
    fun idle(until: () -> Boolean = { true }) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (until()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    private fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    /** The screen's nodes, or a Compose dialog's while one is showing over it (as a user sees them). */
    fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        val top = listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView, activity.window.decorView)
        walk(top.firstNotNullOf(::root).semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    private fun SemanticsNode.labels(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)))
            .map(AnnotatedString::text) + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(): List<String> = nodes().flatMap { it.labels() }

    /** The node showing [text], scrolling the screen's list down until it is composed. */
    fun find(text: String): SemanticsNode {
        repeat(20) {
            nodes().firstOrNull { text in it.labels() }?.let { return it }
            val list = nodes().firstOrNull { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
                ?: throw AssertionError("no '$text' in ${texts()}")
            list.config[SemanticsActions.ScrollBy].action!!(0f, 300f)
            idle()
        }
        throw AssertionError("no '$text' in ${texts()}")
    }

    /** Taps the clickable holding [text] (the first such, when several nodes show it). */
    fun click(text: String) {
        find(text)
        val n = nodes().filter { text in it.labels() }.firstNotNullOf { start ->
            generateSequence(start) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null }
        }
        n.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Taps the switch in the row labelled [label]. */
    fun toggle(label: String) {
        val row = find(label).boundsInRoot
        nodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null && it.boundsInRoot.center.y in row.top..row.bottom }
            .config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Types [text] into the [index]th text field on screen. */
    fun type(text: String, index: Int = 0) {
        nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
            .config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        idle()
    }
}
