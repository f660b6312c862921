/*
 * Exposes each keyboard key drawn inside one host view to accessibility services as a virtual
 * Button node, with every key fact coming from the constructor callbacks.
 * createAccessibilityNodeInfo builds the host node, which lists ids 0 until count() as children,
 * and one node per id with bounds and focus actions. performAction and dispatchHover update the
 * shared focused and hovered ids and report changes through send. Events are dropped while the
 * host has no parent, and all but clicks also need touch exploration on.
 */
package com.qualavia.midoo.keyboard

import android.content.Context
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider
import kotlin.math.roundToInt

/**
 * 键盘键的 [AccessibilityNodeProvider]：每个键对应一个虚拟 id，读屏文字由 [labelOf] 提供。
 *
 * [liftToType] 为 true 时，触摸探索下悬停移动即追踪焦点，手指在视图内抬起（HOVER_EXIT）
 * 即按下该键（[activate]）并发送 TYPE_VIEW_CLICKED。
 */
class KbVirtualA11y(
    private val host: View,
    /** 虚拟 id 的数量（= 可达键数）。 */
    private val count: () -> Int,
    /** id → 把该键在 host 内的边界写入 [out]。 */
    private val boundsOf: (id: Int, out: RectF) -> Unit,
    /** id → 读屏文字。 */
    private val labelOf: (id: Int) -> String,
    /** (x,y) → id（无键时为 -1）。 */
    private val indexAt: (x: Float, y: Float) -> Int,
    /** 按下 id 对应的键。 */
    private val activate: (id: Int) -> Unit,
    /** 为 true 时悬停后抬起即按键。 */
    private val liftToType: Boolean,
    /** 键是否对用户可见；为 null 时视为全部可见。 */
    private val visibleOf: ((id: Int) -> Boolean)? = null,
) : AccessibilityNodeProvider() {

    /**
     * Virtual id holding accessibility focus, or -1 for none; it decides which focus action each
     * node offers.
     */
    private var focused = -1
    /**
     * Key under the touch-exploration finger, or -1; a HOVER_EXIT presses it when liftToType is
     * set.
     */
    private var hovered = -1
    /**
     * Scratch rect reused by every boundsOf call instead of a new RectF per node.
     */
    private val tmp = RectF()

    /**
     * Resolved on first use; if the cast fails it stays null, and serviceOn and enabled then read
     * false.
     */
    private val am by lazy { host.context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager }

    /** 无障碍服务是否开启。 */
    val serviceOn: Boolean get() = am?.isEnabled == true

    /** 通知无障碍服务整个键盘内容已变化（服务开启且 host 已挂到父视图时）。 */
    fun invalidateRoot() {
        if (!serviceOn) return
        val parent = host.parent ?: return
        // The SUBTREE change type marks everything under host as changed, not just the host node.
        val ev = AccessibilityEvent.obtain(
            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
        ev.contentChangeTypes =
            AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE
        ev.packageName = host.context.packageName
        ev.className = host.javaClass.name
        ev.setSource(host)
        parent.requestSendAccessibilityEvent(host, ev)
    }

    /** 无障碍服务与触摸探索均已开启。 */
    private val enabled: Boolean
        get() = am?.isEnabled == true && am?.isTouchExplorationEnabled == true

    override fun createAccessibilityNodeInfo(virtualViewId: Int): AccessibilityNodeInfo? {
        // The host node keeps the view's own info and gains one virtual child per key, e.g.
        // count() of 3 gives children 0, 1 and 2.
        if (virtualViewId == HOST_VIEW_ID) {
            val node = AccessibilityNodeInfo.obtain(host)
            host.onInitializeAccessibilityNodeInfo(node)
            val n = count()
            for (i in 0 until n) node.addChild(host, i)
            return node
        }
        // Ids outside the current range get no node, so an id left over after count() shrinks
        // yields null.
        if (virtualViewId < 0 || virtualViewId >= count()) return null
        val node = AccessibilityNodeInfo.obtain(host, virtualViewId)
        node.setParent(host)
        node.packageName = host.context.packageName
        node.className = "android.widget.Button"
        node.contentDescription = labelOf(virtualViewId)
        // 先取 host 内坐标，再加上 host 在屏幕上的位置得到屏幕坐标
        boundsOf(virtualViewId, tmp)
        // Each edge is rounded, e.g. a key spanning 10.4 to 50.6 becomes 10 to 51.
        val local = Rect(tmp.left.roundToInt(), tmp.top.roundToInt(),
            tmp.right.roundToInt(), tmp.bottom.roundToInt())
        node.setBoundsInParent(local)
        // Screen bounds are the same rect shifted by the host's on-screen origin, e.g. host at y
        // 1600 moves top 10 to 1610.
        host.getLocationOnScreen(loc); local.offset(loc[0], loc[1]); node.setBoundsInScreen(local)
        node.isEnabled = true
        node.isClickable = true
        node.isVisibleToUser = visibleOf?.invoke(virtualViewId) ?: true
        node.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK)
        // Each node offers exactly one focus action: clear when it holds focus, take otherwise.
        if (focused == virtualViewId) {
            node.isAccessibilityFocused = true
            node.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS)
        } else node.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS)
        return node
    }

    override fun performAction(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean {
        // Actions on the host itself go to the view's normal handling.
        if (virtualViewId == HOST_VIEW_ID) return host.performAccessibilityAction(action, arguments)
        when (action) {
            AccessibilityNodeInfo.ACTION_CLICK -> {
                // The click event is sent even without touch exploration, because send exempts
                // TYPE_VIEW_CLICKED.
                activate(virtualViewId)
                send(virtualViewId, AccessibilityEvent.TYPE_VIEW_CLICKED)
                return true
            }
            AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS -> {
                // Refusing a repeat keeps a second FOCUSED event from firing for the same key;
                // invalidate asks the host to redraw with the new focused id.
                if (focused == virtualViewId) return false
                focused = virtualViewId
                host.invalidate()
                send(virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                return true
            }
            AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS -> {
                // Only the key that holds focus can clear it.
                if (focused != virtualViewId) return false
                focused = -1
                host.invalidate()
                send(virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED)
                return true
            }
            else -> return false
        }
    }

    /**
     * 处理 host 的悬停事件（触摸探索下）。进入/移动时切换悬停键并发送 HOVER_ENTER/EXIT；
     * 离开时若 [liftToType] 且抬起点在视图内，则按下最后悬停的键。未开启触摸探索时返回 false。
     */
    fun dispatchHover(e: MotionEvent): Boolean {
        // Returning false leaves the hover event unconsumed.
        if (!enabled) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_HOVER_ENTER, MotionEvent.ACTION_HOVER_MOVE -> {
                // Between keys indexAt gives -1, so only an exit for the old key is sent.
                val id = indexAt(e.x, e.y)
                if (id != hovered) {
                    if (hovered >= 0) send(hovered, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT)
                    hovered = id
                    if (id >= 0) send(id, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER)
                }
                return true
            }
            MotionEvent.ACTION_HOVER_EXIT -> {
                // The last hovered key is saved before the reset, since it is the one a lift
                // presses.
                val prev = hovered
                hovered = -1
                if (prev >= 0) {
                    send(prev, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT)
                    // Lifting at or past the host's edge, e.g. x equal to width, counts as outside
                    // and types nothing.
                    val inside = e.x >= 0f && e.y >= 0f && e.x < host.width && e.y < host.height
                    // The prev < count() check skips a key that vanished while the finger rested.
                    if (liftToType && inside && prev < count()) {
                        activate(prev)
                        send(prev, AccessibilityEvent.TYPE_VIEW_CLICKED)
                    }
                }
                return true
            }
            else -> return false
        }
    }

    /** 清除虚拟焦点与悬停状态；有焦点时先发送焦点清除事件。 */
    fun reset() {
        // The cleared event goes out before focused is reset, while the id is still known.
        if (focused >= 0) send(focused, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED)
        focused = -1
        hovered = -1
    }

    private fun send(id: Int, type: Int) {
        // 点击事件总要发出；其余事件仅在触摸探索开启时发送
        if (!enabled && type != AccessibilityEvent.TYPE_VIEW_CLICKED) return
        val parent = host.parent ?: return
        val ev = AccessibilityEvent.obtain(type)
        ev.packageName = host.context.packageName
        ev.className = "android.widget.Button"
        // An out-of-range id still sends the event, just without a label.
        if (id in 0..<count()) ev.contentDescription = labelOf(id)
        // Sourcing from (host, id) ties the event to the virtual node rather than the whole view.
        ev.setSource(host, id)
        ev.isEnabled = true
        parent.requestSendAccessibilityEvent(host, ev)
    }

    /**
     * Screen-position buffer refilled on each node build.
     */
    private val loc = IntArray(2)
}
