/*
 * Draws a grid of key caps and turns raw multi-touch events into key actions. onTouchEvent passes
 * each pointer through touchBegan, touchMoved and touchEnded, which keep one TouchState per
 * pointer id in touches. A delayed runnable per touch decides what a long press does: backspace
 * repeat, space voice hold, alternates or hint. Moves can switch a touch to cursor sliding,
 * swipe-up or alternate selection, and finish reports the outcome to delegate. Previews and
 * alternates are drawn by a KeyPopupView placed in the root view's overlay, and a virtual
 * accessibility tree maps each cap to a node through the same capAt hit test.
 */
package com.qualavia.midoo.keyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeProvider
import com.qualavia.midoo.core.L
import com.qualavia.midoo.core.Settings
import java.text.BreakIterator
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Created once on first access and reused afterwards.
 */
internal val typefaceMedium: Typeface by lazy { Typeface.create("sans-serif-medium", Typeface.NORMAL) }

/** grapheme（用户感知字符）数量。 */
internal fun graphemeCount(s: String): Int {
    if (s.isEmpty()) return 0
    val it = BreakIterator.getCharacterInstance()
    it.setText(s)
    var n = 0
    // Each next() that is not DONE closes one user-perceived character, so "ab" counts 2 and a
    // base letter followed by a combining mark counts 1.
    while (it.next() != BreakIterator.DONE) n++
    return n
}

/**
 * 在 rect 内绘制文字：按 size 铺，溢出就等比缩（最多缩到 minScale）；
 * 文字中心对齐到 rect 的 centerY，x 按 align 定位。
 */
fun keyDrawFitText(
    c: Canvas, p: Paint, text: String, rect: RectF,
    size: Float, minScale: Float, align: Paint.Align = Paint.Align.CENTER,
) {
    if (text.isEmpty()) return
    p.textSize = size
    var w = p.measureText(text)
    // Shrinks only when the text is wider than the rect, using width/w but never less than
    // minScale, so the text can still overflow. E.g. rect 40, text 80 at size 20 gives size 10;
    // rect 20 with minScale 0.4 gives size 8 and stays wider than the rect.
    if (w > rect.width() && w > 0f) {
        p.textSize = size * maxOf(minScale, rect.width() / w)
        w = p.measureText(text)
    }
    val fm = p.fontMetrics
    // ascent is negative and descent positive, so subtracting their mean puts the middle of the
    // glyph box on centerY.
    val baseline = rect.centerY() - (fm.ascent + fm.descent) / 2f
    val x = when (align) {
        Paint.Align.LEFT -> rect.left
        Paint.Align.RIGHT -> rect.right - w
        Paint.Align.CENTER -> rect.centerX() - w / 2f
    }
    // x was already computed for the requested align, so the paint draws left-aligned. The paint
    // keeps this textSize and alignment afterwards.
    p.textAlign = Paint.Align.LEFT
    c.drawText(text, x, baseline, p)
}


// 键盘触摸引擎：多指（每指独立追踪）、按位置判键、长按弹备选、上划发 hint，键帽全部自绘。
// 空格键兼做语音入口：单击空格 / 长按说话 / 横划移光标共存；弹出条由 KeyPopupView 自绘。
class KeyPadView(context: Context, layout: KeyLayout, theme: KeyboardTheme) : View(context) {

    /**
     * Every key result leaves the view through this; while it is null, touches still change
     * highlights and the popup but report nothing.
     */
    var delegate: KeyPadDelegate? = null

    /** 字符键横向滑动时是否允许进入移光标模式；未设置 = 不允许。 */
    var canSlideCursor: (() -> Boolean)? = null

    /** 键布局；换布局自动重建 cap、重排、收 popup。 */
    var layout: KeyLayout = layout
        set(value) {
            field = value
            // isT9Layout suppresses the press preview in touchBegan and changes how a cancelled
            // swipe-up is undone in touchMoved.
            isT9Layout = value.keys.any { it.def.action is KeyAction.T9 }
            a11y.reset()
            // 旧 cap 解除与本视图的绑定
            caps.forEach { it.pad = null }
            caps = value.keys.map { KeyCapView(it.def.copy(), theme) } // copy：cap 会改自身 def 的显示状态，不污染布局里的 def
            caps.forEach {
                it.showHint = true
                // keyInsetX reads layout, which already holds the new value because field was
                // assigned first.
                it.insetX = keyInsetX
                // 无障碍激活该键 = 直接触发
                it.onAccessibilityActivate = { delegate?.keyPadDidTrigger(this, it.def, null) }
                it.pad = this
                if (it.def.action == KeyAction.Space) { it.footnote = spaceFootnote; it.leadingSymbol = "mic" }
            }
            // Any open popup refers to a cap from the previous layout, so it is removed before the
            // new frames are computed.
            removePopup()
            // layoutCaps zips caps with layout.keys, so the new caps must exist first. Before the
            // first measure, width and height are 0 and every frame is empty until onSizeChanged.
            layoutCaps()
            invalidate()
            a11y.invalidateRoot() // 换布局 = 无障碍树整体重建
        }

    var caps: List<KeyCapView> = emptyList()
        private set

    var theme: KeyboardTheme = theme
        set(value) {
            field = value
            // Each cap and the popup hold their own theme reference, so each one is updated here.
            caps.forEach { it.theme = value; it.updateColors() }
            popup.theme = value
            invalidate()
        }

    // 弹出条：KeyPopupView 为 Drawable，弹出时挂到最外层 ViewGroup 的 overlay，可越出键盘范围；撤时 remove
    private val popup = KeyPopupView(theme)
    private val popupFrame = RectF()       // 弹出条在本视图坐标中的位置（备选选择命中用）
    private var popupHost: ViewGroup? = null // 当前挂载的宿主（撤时用同一个 remove）

    /** 空格键的脚注文字；由适配层随状态写入 */
    var spaceFootnote: String? = null
        set(value) { field = value; getSpaceCap()?.footnote = value }

    /**
     * Pair of (down eventTime, end eventTime) for the last touch settled through touchEnded or by
     * a later press. Globe touches handled by onGlobe and backspace swipe-ups leave it unchanged.
     */
    var lastTouch: Pair<Long, Long>? = null
        private set
    /** 最近一次落键的 down 时刻（eventTime）与触点提示（本键字母, 距触点最近的另一字母键, 距离比 [0..1]） */
    var lastDownAt: Long = 0
        private set
    var lastDownHint: Triple<Char, Char, Double>? = null
        private set

    /**
     * 地球键触点结束时回调（参数 = 是否长按），由宿主设置；
     * 未设置时地球键按普通键结算。
     */
    var onGlobe: ((Boolean) -> Unit)? = null
    /**
     * Set when a globe key goes down. touchEnded hands the release to onGlobe only while this is
     * non-null. It is cleared there and in touchesCancelled.
     */
    private var globeTouch: KeyCapView? = null

    /**
     * Insertion order is kept, so touchBegan settles older touches first.
     */
    private val touches = LinkedHashMap<Int, TouchState>() // pointerId → 进行中触点
    /**
     * Long-press and repeat runnables are posted here, and cancelTimer and cancelRepeat remove
     * them through the same handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var isT9Layout = false

    // 自绘键盘的无障碍虚拟子树：每个 cap 一个虚拟节点，命中与触摸共用 capAt
    private val a11y: KbVirtualA11y = KbVirtualA11y(
        host = this,
        count = { caps.size },
        boundsOf = { i, o -> o.set(caps[i].frame) },
        labelOf = { caps[it].accessibilityLabel },
        indexAt = { x, y -> capAt(x, y)?.let { caps.indexOf(it) } ?: -1 },
        activate = { caps.getOrNull(it)?.onAccessibilityActivate?.invoke() },
        liftToType = true
    )

    /**
     * Posted with the view's post and removeCallbacks rather than handler, so
     * accessibilityLabelsChanged can drop a pending rebuild before queuing another. It is also
     * removed on detach.
     */
    private val a11yRefresh = Runnable { a11y.invalidateRoot() }

    /**
     * The layout setter uses caps, popup, a11y, touches and spaceFootnote, which are all declared
     * above this block. Fields declared below it, such as tmpLoc and lastShiftTap, are not
     * initialised yet, and the setter does not touch them.
     */
    init {
        setBackgroundColor(Color.TRANSPARENT)
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        this.layout = layout // 通过 property setter 初始化，自动排版
    }

    private val tmpLoc = IntArray(2)

    /** 字母键（a..z）对应的小写字母，其余为 null。 */
    private fun letterOf(cap: KeyCapView): Char? {
        // Only single-character Char keys qualify. The text is lowercased first, so 'A' gives 'a',
        // while digits and letters outside a..z give null.
        val c = (cap.def.action as? KeyAction.Char)?.text?.singleOrNull()?.lowercaseChar() ?: return null
        return if (c in 'a'..'z') c else null
    }

    /** 触点提示：(本键字母, 距触点最近的另一字母键, 距离比 [0..1])；非字母键或无其他字母键时为 null。 */
    private fun touchHint(x: Float, y: Float, cap: KeyCapView): Triple<Char, Char, Double>? {
        val own = letterOf(cap) ?: return null
        fun dist(c: KeyCapView): Double = hypot((x - c.frame.centerX()).toDouble(), (y - c.frame.centerY()).toDouble())
        val ownD = dist(cap)
        var bestD = Double.MAX_VALUE
        var other: Char? = null
        for (c in caps) {
            if (c === cap) continue
            val l = letterOf(c) ?: continue
            // Another cap with the same letter is skipped, so the hint always names a different
            // letter.
            if (l == own) continue
            val d = dist(c)
            if (d < bestD) { other = l; bestD = d }
        }
        val o = other ?: return null
        val sum = bestD + ownD
        // The sum is zero only when both distances are zero; null is returned instead of dividing
        // by zero.
        if (sum <= 0.0) return null
        // The ratio is 2·own/(own+other): 0 at the key's own centre, 1 midway between the two
        // centres, and clamped to 1 beyond that. E.g. ownD 10 and bestD 30 give 20/40 = 0.5.
        return Triple(own, o, (2 * ownD / sum).coerceIn(0.0, 1.0))
    }

    /**
     * Only the first Space cap is used, so with several space keys the footnote and cursor hint go
     * to the first one.
     */
    private fun getSpaceCap(): KeyCapView? = caps.firstOrNull { it.def.action == KeyAction.Space }

    /**
     * 键的无障碍文案变化后调用：无障碍服务开启时，下一帧重建无障碍树（合并连续调用）；未开启 = 空转。
     */
    internal fun accessibilityLabelsChanged() {
        if (!a11y.serviceOn) return
        removeCallbacks(a11yRefresh)
        post(a11yRefresh)
    }

    /** 某操作对应的 cap。 */
    fun cap(action: KeyAction): KeyCapView? = caps.firstOrNull { it.def.action == action }

    /** 键的水平内缩：有侧栏时 3，否则 2。 */
    private val keyInsetX: Float get() = if (layout.sideList != null) 3f else 2f

    /**
     * Key x, y, w and h in layout are in these grid units. E.g. on a 400 px wide view with 10
     * columns, a key with x=2 and w=1 spans 80..120 px.
     */
    val unitWidth: Float get() = width.toFloat() / layout.columns
    val unitHeight: Float get() = height.toFloat() / layout.rows

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Frames depend on width and height, so they are recomputed on every size change.
        layoutCaps()
    }

    /** 按网格位置计算所有 cap 的 frame */
    private fun layoutCaps() {
        // zip pairs caps and keys by index and stops at the shorter list. The setter builds caps
        // from layout.keys in the same order, so each pair refers to the same key.
        for ((cap, key) in caps zip layout.keys) {
            val f = cap.frame
            f.set(key.x * unitWidth, key.y * unitHeight, (key.x + key.w) * unitWidth, (key.y + key.h) * unitHeight)
        }
    }

    /**
     * 网格 frame 内缩：水平两端各 keyInsetX dp，垂直上下各 3dp；返回浮点 RectF（触点命中用）。
     */
    private fun gridFrameF(s: RectF): RectF {
        // Used only for the canvas and sideList regions: touchBegan ignores touches inside them,
        // and canvasFrame and sideListFrame expose the rounded versions.
        val left = s.left * unitWidth + keyInsetX.dp
        val top = s.top * unitHeight + 3.dp
        val right = s.right * unitWidth - keyInsetX.dp
        val bottom = s.bottom * unitHeight - 3.dp
        return RectF(left, top, right, bottom)
    }

    /** 整数化版（四舍五入）。 */
    private fun gridFrame(s: RectF): Rect {
        val f = gridFrameF(s)
        return Rect(f.left.roundToInt(), f.top.roundToInt(), f.right.roundToInt(), f.bottom.roundToInt())
    }

    fun canvasFrame(): Rect? = layout.canvas?.let { gridFrame(it) }

    /** 侧栏区域的 frame（含内缩）。 */
    fun sideListFrame(): Rect? = layout.sideList?.let { gridFrame(it) }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Caps are drawn in list order and all share fillPaint and textPaint.
        for (cap in caps) {
            cap.draw(canvas, context, fillPaint, textPaint)
        }
    }

    private fun capAt(x: Float, y: Float): KeyCapView? {
        // 优先精确命中；落在间隙时取最近的 cap（30dp 以内）
        val exact = caps.firstOrNull { it.frame.contains(x, y) }
        if (exact != null) return exact
        var best: KeyCapView? = null
        var bestD2 = Float.MAX_VALUE
        for (c in caps) {
            val f = c.frame
            // dx and dy are the gaps from the point to the frame's edges, 0 on an axis where the
            // point lies within the span. E.g. point (105, 50) and frame 0..100 × 40..60 give dx
            // 5, dy 0, d2 25.
            val dx = maxOf(maxOf(f.left - x, 0f), x - f.right)
            val dy = maxOf(maxOf(f.top - y, 0f), y - f.bottom)
            val d2 = dy * dy + dx * dx
            // On a tie the earlier cap is kept, like the first-match rule of the exact pass.
            if (best == null || d2 < bestD2) { best = c; bestD2 = d2 }
        }
        val limit = 30.dp
        // Comparing squared values avoids a square root. A point 30.dp or more from every cap hits
        // nothing, and touchBegan then ignores it.
        return if (best != null && bestD2 < limit * limit) best else null
    }

    /** 字符/T9 键：按下即发、可被下一次落键提前结算的目标。 */
    private fun isCharKey(cap: KeyCapView): Boolean = when (cap.def.action) {
        is KeyAction.Char, is KeyAction.T9, KeyAction.T9Separator -> true
        else -> false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // requestDisallowInterceptTouchEvent keeps an enclosing parent from taking over
                // the gesture once a finger is down.
                parent?.requestDisallowInterceptTouchEvent(true); val i = ev.actionIndex
                touchBegan(ev.getPointerId(i), ev.getX(i), ev.getY(i), ev.eventTime)
            }
            // One ACTION_MOVE carries every active pointer, so each is forwarded; touchMoved
            // ignores pointers that are not in touches.
            MotionEvent.ACTION_MOVE -> for (i in 0 until ev.pointerCount)
                touchMoved(ev.getPointerId(i), ev.getX(i), ev.getY(i))
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val i = ev.actionIndex
                touchMoved(ev.getPointerId(i), ev.getX(i), ev.getY(i)) // 抬起前最后落点判上划
                touchEnded(ev.getPointerId(i), ev.eventTime)
            }
            MotionEvent.ACTION_CANCEL -> touchesCancelled()
        }
        // true is returned for every action, including touches outside any key, so the rest of the
        // gesture keeps arriving here.
        return true
    }

    private fun touchBegan(id: Int, x: Float, y: Float, at: Long) {
        // No TouchState is created for a touch inside the side list or canvas region, so its later
        // moves and release are dropped as well.
        if (layout.sideList?.let { gridFrameF(it).contains(x, y) } == true) return
        if (layout.canvas?.let { gridFrameF(it).contains(x, y) } == true) return
        val cap = capAt(x, y) ?: return

        // 新落键时，先结算仍按着的普通字符键（视同抬起），长按中或移光标中的触点不受影响
        for ((pid, st) in touches.entries.toList()) {
            // The loop runs over a copy of the entries, so they can be removed inside it.
            if (!st.longPressed && !st.cursorMode && isCharKey(st.cap)) {
                // For a touch settled early, the second value is this new press's down time rather
                // than an up time.
                lastTouch = st.downAt to at
                finish(st); touches.remove(pid)
            }
        }

        val state = TouchState(cap, PointF(x, y), at)
        lastDownAt = at
        lastDownHint = touchHint(x, y, cap)
        touches[id] = state
        cap.isHighlighted = true
        delegate?.keyPadDidTouchDown(this, cap.def)
        // Press previews appear only for normal-style character keys, and never on a T9 layout.
        if (isCharKey(cap) && cap.def.style == KeyStyle.NORMAL && !isT9Layout) {
            showPreview(cap, previewText(cap))
        }
        // Marks the globe press so that touchEnded can route its release to onGlobe.
        if (cap.def.action == KeyAction.Globe) globeTouch = cap
        // Every accepted touch gets a long-press timer; its runnable decides by key type what, if
        // anything, happens.
        scheduleLongPress(state)
    }

    private fun previewText(cap: KeyCapView): String = when (cap.def.action) {
        is KeyAction.T9 -> cap.def.label
        else ->
            if (cap.uppercase) cap.def.label.uppercase() else cap.def.label
    }

    private fun scheduleLongPress(st: TouchState) {
        val action = st.cap.def.action
        // Backspace starts repeating after 400 ms; every other key reaches its long press at 420
        // ms.
        val delay = if (action == KeyAction.Backspace) 400L else 420L
        val v = this
        val r = Runnable {
            // Checked in addition to removing the callback, so a touch that is already settled
            // never starts long-press behaviour.
            if (st.cancelled) return@Runnable
            // Set before the branches, so even a key with no long-press behaviour is no longer
            // settled early by touchBegan and cannot start a character-key cursor slide. finish
            // still sends its normal tap.
            st.longPressed = true
            if (action == KeyAction.Backspace) {
                delegate?.keyPadBackspaceRepeat(v) // 先删一次，再连续
                var interval = 100L // 起始 100ms 一次，12 次后加速到 50ms
                var count = 0
                val repeatStart = SystemClock.uptimeMillis()
                // Each tick posts a new runnable and stores it in repeatTimer, so cancelRepeat
                // removes whichever one is queued.
                fun tick() {
                    val rr = object : Runnable {
                        override fun run() {
                            if (st.cancelled) return
                            // 连删超过 BACKSPACE_CLEAR_ALL_AFTER_MS 后改为整段清除
                            if (SystemClock.uptimeMillis() - repeatStart < BACKSPACE_CLEAR_ALL_AFTER_MS) {
                                delegate?.keyPadBackspaceRepeat(v)
                                count++
                                if (count > 12) interval = 50L
                                tick()
                                return
                            }
                            // No further tick is posted after clear-all, so the chain stops even
                            // while the finger stays down. With 100 ms ticks and the 1100 ms
                            // cutoff, about ten repeats run before this.
                            delegate?.keyPadBackspaceClearAll(v)
                        }
                    }
                    st.repeatTimer = rr
                    handler.postDelayed(rr, interval)
                }
                tick()
            } else if (action == KeyAction.Space) {
                // 长按空格 → 语音
                st.voiceMode = true
                // Voice hold reports BEGAN at the down point. touchMoved reports MOVED, and finish
                // and touchesCancelled report ENDED or CANCELLED with the last stored position.
                st.lastX = st.start.x; st.lastY = st.start.y
                st.cap.isHighlighted = false
                delegate?.keyPadSpaceHold(this, SpaceHoldPhase.BEGAN, st.start.x, st.start.y)
            } else if (st.cap.def.alternates.isNotEmpty()) {
                // 长按展开备选
                st.alternatesShown = true
                // The original touch x is passed on because T9 rows are positioned so the default
                // cell is under the finger.
                showAlternates(st.cap, st.start.x)
                delegate?.keyPadTapEnded(v, "长按备选")
            } else if (st.cap.def.hint != null && (isCharKey(st.cap) || action == KeyAction.ReturnKey)) {
                // 无备选但带 hint：长按等同上划，预览 hint，松手输入之
                st.swipedUp = true
                showPreview(st.cap, st.cap.def.hint!!)
                delegate?.keyPadTapEnded(v, "长按上划字符")
            }
        }.also { st.timer = it }
        handler.postDelayed(r, delay)
    }

    private fun cancelTimer(st: TouchState) { st.timer?.let { handler.removeCallbacks(it) } }
    private fun cancelRepeat(st: TouchState) { st.repeatTimer?.let { handler.removeCallbacks(it) } }

    private fun touchMoved(id: Int, x: Float, y: Float) {
        val st = touches[id] ?: return
        if (st.voiceMode) {
            // 语音中：记录指位供 ENDED / CANCELLED 使用，不移光标
            st.lastX = x; st.lastY = y
            delegate?.keyPadSpaceHold(this, SpaceHoldPhase.MOVED, x, y)
            return
        }
        // 移光标中：按 11dp 步长累积，拆成整数步移动
        if (st.cursorMode) {
            // Step length for cursor moves.
            val step = 11.dp
            val dx = x - st.lastCursorX
            if (abs(dx) >= step) {
                // n truncates toward zero and lastCursorX advances by whole steps only, so
                // leftover movement carries into the next event. E.g. with step 11 and dx 25, n is
                // 2, the anchor moves 22 and 3 px carry over; dx -12 gives n -1.
                val n = (dx / step).toInt()
                st.lastCursorX += n * step
                delegate?.keyPadMoveCursor(this, n)
            }
            return
        }
        // 长按备选弹出时只跟踪选择，不触发其他手势
        if (st.alternatesShown) {
            val alts = st.cap.def.alternates
            if (st.cap.def.action is KeyAction.T9) {
                val cellW = t9AltCellWidth(alts.size, width.toFloat())
                // T9 selection is relative to the start point: each cell width of travel moves one
                // cell from the middle default, rounded half away from zero. E.g. 5 alternates,
                // cellW 28, moved -40: -1.43 rounds to -1, giving index 2-1 = 1.
                popup.select(t9AltDefaultIndex(alts) + roundAway((x - st.start.x) / cellW))
            } else {
                val cellW = popupFrame.width() / max(1, alts.size)
                // Other keys choose by absolute position in popupFrame. toInt truncates toward
                // zero, so a point just left of the frame still gives 0; select clamps anything
                // out of range.
                val idx = ((x - popupFrame.left) / max(cellW, 1f)).toInt()
                popup.select(idx)
            }
            return
        }

        // 空格键：水平移动超过 16dp 即进入移光标模式，并撤销语音长按定时器
        if (st.cap.def.action == KeyAction.Space && abs(x - st.start.x) > 16.dp && Settings.slideCursor) {
            cancelTimer(st)
            st.cursorMode = true; st.longPressed = true
            // A space slide requires Settings.slideCursor. The anchor is the current x, so the
            // first cursor step needs another 11.dp of travel.
            st.lastCursorX = x
            st.cap.titleOverride = cursorHint
            return
        }

        // 字符键横向滑动（明显水平方向）：宿主允许时进入移光标模式
        val dx = x - st.start.x
        val dy = y - st.start.y
        val slide = SLIDE_CURSOR_DISTANCE.dp
        // Needs more than SLIDE_CURSOR_DISTANCE.dp of horizontal travel, and more than 2.2 times
        // the vertical travel. E.g. with 26.dp, dx 30 with dy 12 passes (30 > 26.4), while dy 14
        // fails (30.8).
        if (isCharKey(st.cap) && st.cap.def.action != KeyAction.Space && !st.swipedUp && !st.longPressed &&
            abs(dx) > slide && abs(dx) > abs(dy) * 2.2f
        ) {
            if (canSlideCursor?.invoke() == true) {
                cancelTimer(st)
                st.cursorMode = true; st.longPressed = true
                // The anchor is start ± threshold rather than x, so travel beyond the threshold
                // already counts toward the first step.
                st.lastCursorX = st.start.x + (if (dx > 0f) 1 else -1) * slide
                st.cap.isHighlighted = false
                hidePopup()
                // The hint appears on the space cap, not the pressed key; finish and
                // touchesCancelled clear both titleOverrides.
                getSpaceCap()?.titleOverride = cursorHint
                delegate?.keyPadTapEnded(this, "滑动移光标")
                return
            }
        }

        // Backspace 上划
        if (st.cap.def.action == KeyAction.Backspace && (st.start.y - y) > 30.dp && !st.longPressed) {
            st.cancelled = true; cancelTimer(st)
            st.cap.isHighlighted = false
            // Removing the touch makes its release a no-op, so finish never runs and no single
            // delete or keyPadTapEnded follows.
            touches.remove(id)
            delegate?.keyPadBackspaceSwipeUp(this)
            return
        }
        // 回车键上划：预览 hint
        val isReturn = st.cap.def.action == KeyAction.ReturnKey
        val hint = st.cap.def.hint
        // A return swipe-up arms at 18.dp; cancelling the timer keeps the long-press hint path
        // from firing as well.
        if (isReturn && !st.swipedUp && hint != null && (st.start.y - y) > 18.dp) {
            st.swipedUp = true
            cancelTimer(st)
            showPreview(st.cap, hint)
            return
        }
        // 上划后又回落 → 撤销 hint 预览
        if (st.swipedUp && !st.longPressed && (st.start.y - y) < 6.dp) {
            // Hysteresis: a swipe-up arms at 18.dp but disarms only below 6.dp. A long-press hint
            // cannot be undone this way, because longPressed is set.
            st.swipedUp = false
            // T9 layouts and the return key showed no press preview before the swipe, so the popup
            // is removed instead of restored.
            if (isT9Layout || isReturn) hidePopup() else showPreview(st.cap, previewText(st.cap))
        }
    }

    private fun touchEnded(id: Int, at: Long) {
        val st = touches.remove(id) ?: return
        val g = globeTouch
        // When onGlobe is null, the globe touch falls through to finish like any other key.
        if (st.cap.def.action == KeyAction.Globe && g != null) {
            // 地球键：触点结束时交给宿主决定（长按 / 短按）；宿主未接时按普通键结算
            globeTouch = null
            val cb = onGlobe
            if (cb != null) {
                // The touch is cancelled without going through finish, so onGlobe alone decides
                // the outcome: no trigger, no keyPadTapEnded and no popup change.
                st.cancelled = true; cancelTimer(st); st.cap.isHighlighted = false
                cb.invoke(st.longPressed)
                return
            }
        }
        lastTouch = st.downAt to at
        finish(st)
    }

    /** 系统取消触摸：收口全部进行中触点——取消定时器、清高亮、结束语音 / 移光标状态。 */
    private fun touchesCancelled() {
        // Keeps a cancel that arrives with no active touch from reporting keyPadTapEnded.
        val hadTouches = touches.isNotEmpty()
        for (st in touches.values.toList()) {
            st.cancelled = true; cancelTimer(st); cancelRepeat(st); st.cap.isHighlighted = false
            if (st.voiceMode) delegate?.keyPadSpaceHold(this, SpaceHoldPhase.CANCELLED, st.lastX, st.lastY)
            if (st.cursorMode) { st.cap.titleOverride = null; getSpaceCap()?.titleOverride = null }
        }
        touches.clear()
        globeTouch = null
        // touches is already empty, so hidePopup finds nothing holding the popup and always
        // removes it.
        hidePopup()
        if (hadTouches) delegate?.keyPadTapEnded(this, "触摸取消")
    }

    private fun finish(st: TouchState) {
        // Marked cancelled first, so any long-press or repeat runnable still queued does nothing
        // for this touch.
        st.cancelled = true
        cancelTimer(st)
        cancelRepeat(st)
        st.cap.isHighlighted = false
        // try/finally makes every path, including the early returns, hide the popup and report
        // keyPadTapEnded.
        try {
            // 语音 / 移光标模式：不发 tap，只收口各自状态
            if (st.voiceMode) { delegate?.keyPadSpaceHold(this, SpaceHoldPhase.ENDED, st.lastX, st.lastY); return }
            if (st.cursorMode) { st.cap.titleOverride = null; getSpaceCap()?.titleOverride = null; return }
            if (st.cap.def.action == KeyAction.Backspace && st.longPressed) return // 长按已连删，松手不再单删
            if (st.alternatesShown) {
                val alts = st.cap.def.alternates
                val idx = popup.selectedIndex
                // The popup clamps selectedIndex, so the check fails only for an empty list. For
                // ToggleLanguage the raw alternate is sent, not the localized text shown in the
                // popup.
                if (idx < alts.size) delegate?.keyPadDidTrigger(this, st.cap.def, alts[idx])
                return
            }
            val hint = st.cap.def.hint
            if (st.swipedUp && hint != null) {
                delegate?.keyPadDidTrigger(this, st.cap.def, hint)
                return
            }
            // Shift 0.3s 内连点两次 = 双击
            if (st.cap.def.action == KeyAction.Shift) {
                // Shift times are uptime in seconds. The first tap triggers normally; the second
                // within 0.3 s reports only keyPadShiftDoubleTap.
                val tap = SystemClock.uptimeMillis() / 1000.0
                // Resetting to 0 makes a third quick tap start a new pair. E.g. taps at 10.00 s
                // and 10.25 s make a double tap, and a tap at 10.40 s is then single.
                if (tap - lastShiftTap < 0.3) { lastShiftTap = 0.0; delegate?.keyPadShiftDoubleTap(this); return }
                lastShiftTap = tap
            }
            delegate?.keyPadDidTrigger(this, st.cap.def, null)
        } finally {
            hidePopup()
            delegate?.keyPadTapEnded(this, "松手没触发")
        }
    }

    /**
     * Shared by all touches; 0.0 means no first tap is pending.
     */
    private var lastShiftTap = 0.0

    // 脱离窗口时没有 ACTION_CANCEL：收口触点（停长按 / 连删定时器）并收弹出条
    override fun onDetachedFromWindow() { super.onDetachedFromWindow(); touchesCancelled(); removePopup(); removeCallbacks(a11yRefresh) }
    // 变为不可见时同样收口触点
    override fun onVisibilityChanged(changedView: View, visibility: Int) { super.onVisibilityChanged(changedView, visibility); if (visibility != View.VISIBLE) { touchesCancelled(); removePopup() } }

    // ——— 弹出条：显示在 cap 正上方，不改变键盘高度 ———

    private fun showPreview(cap: KeyCapView, text: String) {
        val f = cap.capFrame
        val keyW = f.width()
        // The bubble is at least 46.dp wide, 14.dp wider than the key and at most 54.dp tall. It
        // is centred over the key, clamped 2.dp inside the view's width and sits 4.dp above
        // capFrame, so it may extend above the view. E.g. a 30.dp key at the left edge gets a
        // 46.dp bubble starting at 2.dp.
        val cellW = maxOf(keyW + 14.dp, 46.dp)
        val ph = minOf(54.dp, f.height() + 8.dp)
        val cx = f.centerX()
        val left = maxOf(2.dp, minOf(width - cellW - 2.dp, cx - cellW / 2))
        val top = f.top - ph - 4.dp
        placePopup(RectF(left, top, cellW + left, ph + top))
        // Large text is used only for a single grapheme on non-T9 keys.
        popup.show(listOf(text), 0, (cap.def.action !is KeyAction.T9) && graphemeCount(text) == 1)
    }

    private fun showAlternates(cap: KeyCapView, touchX: Float) {
        val alts = cap.def.alternates
        val f = cap.capFrame
        val ph = 50.dp
        // T9：备选在主键上方平铺一行，默认项对准触点
        if (cap.def.action is KeyAction.T9) {
            val cellW = t9AltCellWidth(alts.size, width.toFloat())
            val rowW = alts.size * cellW
            val defaultIndex = t9AltDefaultIndex(alts)
            // Puts the default cell under the finger, then clamps the row 4.dp inside the view.
            // E.g. 4 alternates, cellW 28, default index 1, touch at 100: left = 100 - 1.5·28 =
            // 58.
            val desired = touchX - (defaultIndex + 0.5f) * cellW
            val left = maxOf(4.dp, minOf(width - rowW - 4.dp, desired))
            placePopup(RectF(left, f.top - ph - 4.dp, rowW + left, f.top - 4.dp))
            popup.show(alts, defaultIndex, false)
            return
        }
        // 其他键：首格对准 cap，右侧越界则整行右对齐到 cap
        val cellW = maxOf(34.dp, f.width())
        // Each cell is at least 34.dp wide, or the key's width if that is wider.
        val w = alts.size * cellW
        var left = f.centerX() - cellW / 2
        // Taking 1 dp as 1 px, width 400, key 360..390 and 3 alternates: cellW 34, row 102, first
        // left 358; 358+102 > 398, so left = 390-102 = 288.
        if (left + w > width - 2.dp) left = f.right - w
        left = maxOf(2.dp, left)
        placePopup(RectF(left, f.top - ph - 4.dp, w + left, f.top - 4.dp))
        val showAlts = if (cap.def.action == KeyAction.ToggleLanguage) alts.map { L(it) } else alts   // 语言名本地化
        popup.show(showAlts, 0, false)
    }

    /** 把弹出条挂到最外层 ViewGroup 的 overlay，并把本视图坐标换算到宿主坐标。 */
    private fun placePopup(frame: RectF) {
        popupFrame.set(frame)
        // rootView comes first, so the popup can draw beyond this view's bounds. With neither a
        // ViewGroup root nor a ViewGroup parent, only popupFrame is updated and nothing is shown.
        val host = (rootView as? ViewGroup) ?: (parent as? ViewGroup) ?: return
        // On a new host the popup is first removed from the old one, so it is never in two
        // overlays at once.
        if (popupHost !== host) {
            removePopup()
            host.overlay.add(popup)
            popupHost = host
        }
        // 本视图坐标 → 宿主坐标：加上两者在窗口中的位置差
        run { getLocationInWindow(tmpLoc); val sx = tmpLoc[0]; val sy = tmpLoc[1]; host.getLocationInWindow(tmpLoc); val ox = (sx - tmpLoc[0]).toFloat(); val oy = (sy - tmpLoc[1]).toFloat(); popup.setBounds(Rect((frame.left + ox).roundToInt(), (frame.top + oy).roundToInt(), (frame.right + ox).roundToInt(), (frame.bottom + oy).roundToInt())) }
        // The bounds were just shifted into host coordinates. E.g. with this view at window y 900
        // and the host at 0, a preview top of -50 becomes 850.
        popup.invalidateSelf()
        host.invalidate()
    }

    private fun removePopup() {
        popupHost?.let {
            it.overlay.remove(popup)
            it.invalidate()
        }
        popupHost = null
    }

    /** 调试：展开指定 T9 键的备选条。 */
    fun debugShowAlternates(forT9: Char) {
        val cap = caps.firstOrNull { it.def.action == KeyAction.T9(forT9) } ?: return
        showAlternates(cap, cap.capFrame.centerX())
    }

    private fun hidePopup() {
        // 若还有其他触点正展开备选 / 预览 hint，不撤
        if (touches.values.any { it.alternatesShown || it.swipedUp }) return
        // touchEnded removes the ending touch before finish, so only other touches' flags can keep
        // the popup.
        removePopup()
    }

    override fun getAccessibilityNodeProvider(): AccessibilityNodeProvider = a11y

    /**
     * Hover events go to the virtual tree first and reach the default handling only when it does
     * not consume them.
     */
    override fun dispatchHoverEvent(event: MotionEvent): Boolean =
        a11y.dispatchHover(event) || super.dispatchHoverEvent(event)

    /**
     * Per-pointer gesture state. finish reads the flags in a fixed order (voice, cursor, backspace
     * long press, alternates, swipe-up, then plain tap) and acts only on the first that matches.
     */
    private class TouchState(
        val cap: KeyCapView,
        val start: PointF,
        val downAt: Long,
    ) {
        var swipedUp: Boolean = false
        var longPressed: Boolean = false // 长按定时器已触发（或已进入移光标），防 finish 再发普通 tap
        var cursorMode: Boolean = false // 移光标模式
        var voiceMode: Boolean = false // 长按空格进入语音
        /** 语音中最近指位，ENDED / CANCELLED 时回传。 */
        var lastX: Float = 0f
        var lastY: Float = 0f
        var lastCursorX: Float = 0f
        var timer: Runnable? = null
        var repeatTimer: Runnable? = null // 长按删除的重复定时器
        var alternatesShown: Boolean = false // 已展开备选，移动时追踪选择
        // Set once the touch is settled or abandoned; queued runnables check it before acting.
        var cancelled: Boolean = false
    }

    companion object {
        private const val BACKSPACE_CLEAR_ALL_AFTER_MS = 1100L
        // 移光标模式下空格键显示的提示
        private val cursorHint: String get() = "\u25c0\ufe0e  ${L("移动光标")}  \u25b6\ufe0e"
        /**
         * Horizontal travel in dp a character key needs before a cursor slide can start.
         */
        private const val SLIDE_CURSOR_DISTANCE = 26f
        /** T9 备选单格宽：最大 28dp，总宽不超过视图宽减 8dp。 */
        private fun t9AltCellWidth(count: Int, width: Float): Float = minOf(28.dp, (width - 8.dp) / maxOf(1, count))
        /**
         * Middle index, rounding down for even counts: 5 gives 2, 4 gives 1, 0 gives 0.
         */
        private fun t9AltDefaultIndex(alts: List<String>): Int = maxOf(0, (alts.size - 1) / 2)
        /**
         * Rounds half away from zero: 1.5 gives 2, -1.5 gives -2, -1.4 gives -1.
         */
        private fun roundAway(v: Float): Int = if (v >= 0) floor(v + 0.5f).toInt() else -floor(-v + 0.5f).toInt()
    }
}
