/*
 * Runs a hold-to-talk voice input panel as a state machine over NEEDS_PERMISSION, READY,
 * LISTENING, FINISHING and TRANSLATING. A press on the hold button, or a space-key hold, starts a
 * cloud VoiceASRSession. Finger movement picks a release mode, and release either cancels or asks
 * the recognizer to finalize. Cloud errors hand off to an on-device LocalSpeech session, partial
 * text feeds message, and the final text goes to deliver, which inserts it directly or passes it
 * through onTranslate before commit. Every async callback captures the session counter and is
 * dropped once session moves on, so each path that ends a round increments it, while
 * setState/applyState keep the views in step with state, mode and message.
 */
package com.qualavia.midoo.keyboard

import android.Manifest
import android.animation.ValueAnimator
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.qualavia.midoo.core.Analytics
import com.qualavia.midoo.core.L
import com.qualavia.midoo.core.Settings
import com.qualavia.midoo.net.VoiceASRSession

/**
 * 语音输入面板：按住说话，松手上屏；按住上滑到左边取消、右边转译。也接管长按空格说话。
 *
 *  - 云端识别失败时改用本机识别（失败后 2 分钟内直接用本机识别）；
 *  - 松手后 13s 仍无定稿则放弃并提示；
 *  - 发送可用时可开启松手自动发送（默认关闭）：开启时上屏 50ms 后触发一次发送。
 *
 * 需要麦克风权限与云端识别同意，缺失时引导到 App 开启。
 */
class VoicePanel(
    context: Context,
    private val theme: KeyboardTheme,
    private val locale: String,
    /** 宿主有可用的发送键才显示「松手发送」开关 */
    private val sendAvailable: Boolean,
    translateTitle: String,
) : AIFrameBox(context) {
    /**
     * Host callbacks are optional and always called with ?.invoke, so leaving one unset turns the
     * matching action into a no-op.
     */
    var onBack: (() -> Unit)? = null
    var onOpenApp: (() -> Unit)? = null
    /** 交互反馈 */
    var onFeedback: (() -> Unit)? = null
    /** 上屏文字 */
    var onInsert: ((String) -> Unit)? = null
    /** 转译：原文 → 回调（译文, 失败原因） */
    var onTranslate: ((String, (String?, String?) -> Unit) -> Unit)? = null
    /** 松手发送（用户开了开关） */
    var onSend: (() -> Unit)? = null
    /** 长按空格说话结束时通知宿主 */
    var onHoldFinished: (() -> Unit)? = null

    /**
     * Main-thread handler for the finish timeout, permission poll, translation hand-off and
     * delayed send/space-hold calls; finishWork and permissionPoll are kept as fields so they can
     * be removed by identity.
     */
    private val main = Handler(Looper.getMainLooper())
    /** 说话中的代次：成功/手动打断/退出都递增——所有回调只在代次匹配时生效 */
    private var session = 0
    /**
     * Cloud session of the current round; nulled once it delivers, fails, is cancelled, or is
     * replaced by a local session.
     */
    private var recognizer: VoiceASRSession? = null
    /** 本机识别会话：云端没起得来时顶上，接云端会话分出的音频流，或直接用麦 */
    private var local: LocalSpeech? = null
    private var state = State.READY
    private var partial = ""           // 按住期间的最新转写
    /**
     * Release mode picked by zone() while listening; reset to INSERT at each start and read by
     * deliver to choose between inserting and translating.
     */
    private var mode = Mode.INSERT
    /**
     * fromSpace marks a round started by a space-key hold, which suppresses the open-app tap in
     * NEEDS_PERMISSION and triggers onHoldFinished at the end; spaceFingerDown tracks whether that
     * finger is still on the key.
     */
    private var fromSpace = false
    private var spaceFingerDown = false
    /** 分界线文案（就绪=提示 / 松手后=识别稿 / 转译中=原文），messageIsResult=识别稿样式 */
    private var message = ""
    private var messageIsResult = false

    /** 空格上的手指已松开时，结束长按空格说话的标记 */
    private fun finishSpaceHoldIfReleased() {
        // Only clears the flag; unlike finishSpaceHold it does not notify the host.
        if (!spaceFingerDown) fromSpace = false
    }

    /** 保底定稿超时：松手后迟迟没有定稿则放弃本轮 */
    private val finishWork = Runnable {
        // Acts only if still FINISHING, because a delivered result or an error has already moved
        // state on, and deliver also removes this runnable.
        if (state != State.FINISHING) return@Runnable
        recognizer?.cancel(); recognizer = null
        // Bumping session makes any result that arrives after the timeout fail the id check in
        // both recognizer callbacks.
        local?.cancel(); local = null; session++
        message = L("语音识别暂时不可用，请检查网络后再试"); messageIsResult = false
        fromSpace = false
        setState(State.READY)
    }

    /** 缺权限时每秒检查一次，授权后自动回到就绪 */
    private val permissionPoll = object : Runnable {
        override fun run() {
            // Polling stops by itself once the state leaves NEEDS_PERMISSION, for example after
            // teardown or a new round.
            if (state != State.NEEDS_PERMISSION) return
            if (hasPermission()) { message = ""; setState(State.READY) }
            else main.postDelayed(this, 1000)
        }
    }

    private val backButton = aiPanelButton(context, L("返回"), theme) { onFeedback?.invoke(); onBack?.invoke() }
    private val titleLabel = TextView(context)
    private val sendToggle = AIButton(context)
    private val textLabel = TextView(context)        // 就绪=提示，松手后=识别/转译结果
    private val hintLabel = TextView(context)        // 就绪时的操作说明
    private val holdButton = HoldView(context)       // 一块按钮：就绪=按住说话，录音=松手/滑动
    private val holdLabel = TextView(context)
    private val pulse = View(context)
    private val cancelZone = ZoneView(context, theme, "xmark", L("取消"), danger = true)
    private val translateZone = ZoneView(context, theme, "character.bubble", translateTitle, danger = false)

    /** 录音时按钮后的脉冲动画 */
    private var pulseAnim: ValueAnimator? = null

    init {
        setBackgroundColor(theme.panelBackground)
        addView(backButton)
        titleLabel.setText(L("语音输入")); titleLabel.aiFont(15, 600)
        titleLabel.setTextColor(theme.keyText); titleLabel.setGravity(Gravity.CENTER); addView(titleLabel)
        // 松手发送开关（默认关）
        sendToggle.aiFont(13)
        // Toggling writes the autoSend preference in the companion object, so the choice persists
        // and is shared by every panel instance.
        sendToggle.setOnClickListener {
            onFeedback?.invoke(); autoSend = !autoSend
            Analytics.count(if (autoSend) "voice.autoSend.on" else "voice.autoSend.off")
            styleSendToggle()
        }
        // Hidden when the host has no send key; commit also checks sendAvailable, so a stored true
        // has no effect in that case.
        sendToggle.visibility = if (sendAvailable) VISIBLE else GONE; addView(sendToggle); styleSendToggle()
        // 结果区：最多 3 行，超长时省略开头
        textLabel.maxLines = 3; textLabel.ellipsize = TextUtils.TruncateAt.START
        textLabel.gravity = Gravity.CENTER; addView(textLabel)
        // 方向说明：只在就绪时显示
        hintLabel.aiFont(12)
        hintLabel.setTextColor(theme.hintText); hintLabel.gravity = Gravity.CENTER; hintLabel.maxLines = 2
        hintLabel.text = L("松手上屏 · 按住上滑到左边取消、右边转译")
        addView(hintLabel)
        addView(cancelZone); addView(translateZone)
        // 按钮后的脉冲光环
        pulse.background = aiRounded(withAlpha(theme.accent, 0.25), 25); pulse.alpha = 0f; addView(pulse)
        // 按住说话按钮
        holdLabel.aiFont(17, 600); holdLabel.gravity = Gravity.CENTER; holdButton.addView(holdLabel)
        holdButton.isClickable = true
        // A press on the panel's own button is never a space hold, so fromSpace is cleared before
        // starting.
        holdButton.onDown = { fromSpace = false; touchDown() }
        // 坐标 +holdButton 起点 = 在面板坐标系：取消/转译分区命中用
        holdButton.onMove = { x, y -> touchMoved(x + holdButton.left, y + holdButton.top) }
        holdButton.onUp = { x, y -> touchUp(x + holdButton.left, y + holdButton.top) }
        holdButton.onCancel = { touchCancelled() }
        addView(holdButton)
        // state starts as READY and setState skips applyState when nothing changes, so applyState
        // is called explicitly to style the views the first time.
        setState(initialState())
        applyState()
    }

    /**
     * Re-renders only on an actual change; callers that change only message or mode call
     * applyState themselves.
     */
    private fun setState(v: State) { if (state != v) { state = v; applyState() } }

    /**
     * Requires both the runtime RECORD_AUDIO grant and the cloudConsent flag in the voice.security
     * preferences; if either is missing, the panel goes to NEEDS_PERMISSION.
     */
    private fun hasPermission(): Boolean =
        context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
            context.getSharedPreferences("voice.security", Context.MODE_PRIVATE)
                .getBoolean("cloudConsent", false)

    private fun initialState(): State = if (hasPermission()) State.READY else State.NEEDS_PERMISSION

    /**
     * Flow: NEEDS_PERMISSION → READY via permissionPoll; READY → LISTENING on press; LISTENING →
     * READY on cancel or FINISHING on release; FINISHING → READY on result, error or timeout, or →
     * TRANSLATING when mode is TRANSLATE.
     */
    private enum class State { NEEDS_PERMISSION, READY, LISTENING, FINISHING, TRANSLATING }
    enum class Mode { INSERT, TRANSLATE, CANCEL }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Polling is started on attach because teardown on detach removes it.
        if (state == State.NEEDS_PERMISSION) main.postDelayed(permissionPoll, 1000)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        teardown()
    }

    /** 退出：作废在飞的回调，停掉识别与动画 */
    fun teardown() {
        // Incrementing session first turns every callback still queued from the old round into a
        // no-op.
        session++
        main.removeCallbacks(finishWork)
        main.removeCallbacks(permissionPoll)
        recognizer?.cancel(); recognizer = null
        local?.cancel(); local = null
        setPulsing(false)
        // Back to ready (or to asking for permission), so the panel works when shown again.
        setState(initialState())
    }

    // ── 长按空格说话 ──
    fun spaceHoldBegan() {
        Analytics.count("voice.spaceHold")
        // The gesture is marked as a space hold even when the panel is not READY; nothing starts
        // then, and spaceHoldEnded clears fromSpace because state is not LISTENING.
        fromSpace = true; spaceFingerDown = true
        if (state == State.READY) touchDown()
    }

    fun spaceHoldMoved(x: Float, y: Float) {
        // Coordinates are used by zone() as panel coordinates, the same space the hold button's
        // offset touches are converted into.
        if (!spaceFingerDown) return
        touchMoved(x, y)
    }

    fun spaceHoldEnded(x: Float, y: Float) {
        if (!spaceFingerDown) return
        spaceFingerDown = false
        // If the round never reached LISTENING, or has already failed, there is nothing to
        // finalize, so the flag is just cleared.
        if (state != State.LISTENING) { fromSpace = false; return }
        touchUp(x, y)
    }

    fun spaceHoldCancelled() {
        if (!spaceFingerDown) return
        spaceFingerDown = false
        // touchCancelled only acts while LISTENING, but finishSpaceHold still notifies the host
        // whenever fromSpace is set.
        touchCancelled(); finishSpaceHold()
    }

    /** 长按空格说话结束：复位标记并通知宿主 */
    private fun finishSpaceHold() {
        if (!fromSpace) return
        fromSpace = false
        onHoldFinished?.invoke()
    }

    private fun touchDown() {
        // Only READY starts a round; the tap that opens the app in NEEDS_PERMISSION is handled on
        // release in touchUp.
        when (state) {
            State.READY -> startListening()
            else -> {}
        }
    }

    private fun startListening() {
        // Permission is rechecked at press time because the grant or consent can change while the
        // panel sits in READY.
        if (!hasPermission()) { setState(State.NEEDS_PERMISSION); main.postDelayed(permissionPoll, 1000); return }
        recognizer?.cancel()
        local?.cancel(); local = null
        onFeedback?.invoke()
        // Every callback of this round captures id; any later session++ makes them stale.
        val id = ++session
        partial = ""; mode = Mode.INSERT; message = ""; messageIsResult = false
        // 云端近期失败过：冷却期内直接用本机识别
        val preferLocal = System.currentTimeMillis() - cloudFailedAt < CLOUD_COOLDOWN_MS
        // When the local start fails here, asr is null so nothing is cancelled and the code falls
        // through to a fresh cloud session.
        if (preferLocal && startLocal(id, null)) { recognizer = null; setState(State.LISTENING); Analytics.count("voice.hold"); return }
        val asr = VoiceASRSession(
            context.applicationContext, locale,
            onResult = cb@{ text, final, error ->
                if (id != session) return@cb
                // A non-permission error starts the cooldown and tries to hand off to local using
                // the still-open cloud session; on success this callback stops and recognizer
                // stays set until the local final cancels it.
                if (error != null && error != VoiceASRSession.Failure.PERMISSION) {
                    cloudFailedAt = System.currentTimeMillis()
                    if (startLocal(id, recognizer)) return@cb
                } else if (final && error == null) cloudFailedAt = 0L
                if (error != null) {
                    session++  // 作废本轮，防止迟到的回调再次触发
                    main.removeCallbacks(finishWork)
                    recognizer = null; messageIsResult = false
                    // A permission error needs action in the app, so the panel switches to
                    // NEEDS_PERMISSION and polls for the grant instead of returning to READY.
                    if (error == VoiceASRSession.Failure.PERMISSION) {
                        message = L("Midoo 还没有麦克风权限，点下方按钮去开启")
                        fromSpace = false
                        setState(State.NEEDS_PERMISSION); main.postDelayed(permissionPoll, 1000)
                    } else {
                        message = L("语音识别暂时不可用，请检查网络后再试")
                        setState(State.READY); finishSpaceHoldIfReleased()
                    }
                } else if (final) { recognizer = null; deliver(text) }
                else {
                    partial = text
                    // Partials update the text only while the round is on screen.
                    if (state == State.LISTENING || state == State.FINISHING) {
                        message = text; messageIsResult = false; applyState()
                    }
                }
            })
        // recognizer is set before start, so a callback that runs during start already sees it
        // when handing off to local.
        recognizer = asr; asr.start(); setState(State.LISTENING); Analytics.count("voice.hold")
    }

    private fun touchMoved(x: Float, y: Float) {
        if (state != State.LISTENING) return
        // Feedback and re-render happen only when the zone changes, not on every move event.
        val z = zone(x, y)
        if (z != mode) { mode = z; onFeedback?.invoke(); applyState() }
    }

    private fun touchUp(x: Float, y: Float) {
        when (state) {
            State.LISTENING -> {
                // The release position decides the final mode, even if no move event reached that
                // zone.
                mode = zone(x, y)
                if (mode == Mode.CANCEL) {
                    session++  // 作废
                    try { recognizer?.cancel() } catch (_: Exception) {}
                    local?.cancel(); local = null; message = ""; setState(State.READY)
                    Analytics.count("voice.cancel"); finishSpaceHold(); return
                }
                // 松手即定稿：立刻发 finish，并启动保底超时
                try { recognizer?.finish() } catch (_: Exception) {}
                local?.finish()
                setState(State.FINISHING)
                main.removeCallbacks(finishWork)
                // Starts the 13 s fallback timeout; deliver removes it, and startLocal may replace
                // it with 12 s if the local fallback starts during FINISHING.
                main.postDelayed(finishWork, 13000)
            }
            // In NEEDS_PERMISSION, a release on the button opens the app, except for space holds,
            // whose coordinates come from the key.
            State.NEEDS_PERMISSION -> if (!fromSpace) {
                // 按钮四周放宽 20px 也算点中
                val tap = holdRect(); tap.inset(-20f, -20f)
                if (tap.contains(x, y)) { Analytics.count("voice.jump"); onOpenApp?.invoke() }
            }
            else -> {}
        }
    }

    /** 触摸被系统取消：停录、不上屏，回就绪待命 */
    private fun touchCancelled() {
        // Only a live round is cancelled; once FINISHING, the pending result is still delivered.
        if (state != State.LISTENING) return
        session++
        try { recognizer?.cancel() } catch (_: Exception) {}
        local?.cancel(); local = null
        setState(State.READY)
    }

    /**
     * 启动本机识别：有云端会话时优先接它分出的音频流，否则（仍在录音时）改用麦克风。
     * 起不来时取消云端会话并返回 false。
     */
    private fun startLocal(sid: Int, asr: VoiceASRSession?): Boolean {
        // Every false return cancels the cloud session passed in, so the caller never gets a
        // half-started hand-off.
        if (!LocalSpeech.available(context)) {
            asr?.cancel()
            return false
        }
        val speech = LocalSpeech(context.applicationContext, locale) cb@{ text, final, error ->
            if (sid != session) return@cb
            if (!final) {
                partial = text
                if (state == State.LISTENING || state == State.FINISHING) {
                    message = text; messageIsResult = false; applyState()
                }
                return@cb
            }
            // A final local result ends both sessions, because the cloud session may still own the
            // diverted audio stream.
            local = null
            recognizer?.cancel(); recognizer = null
            // An error that still carries text is delivered normally; only an error with blank
            // text is reported.
            if (error != null && text.isBlank()) {
                session++
                main.removeCallbacks(finishWork)
                messageIsResult = false
                // 错误码 6、7 按「没听清」处理，其余按识别不可用
                message = if (error != 7 && error != 6) L("语音识别暂时不可用，请检查网络后再试")
                else L("没听清，请再说一次")
                setState(State.READY); finishSpaceHoldIfReleased()
                return@cb
            }
            deliver(text)
        }
        // Records whether the finger is still down before the audio source is chosen.
        val listening = state == State.LISTENING
        // First tries diverting the cloud session's audio into the local recognizer. If a cloud
        // session exists but the user has already released or it has stopped capturing, the
        // fallback gives up. Otherwise (no cloud session, or still holding and capturing) it
        // cancels the cloud session and records from the microphone.
        val started = if (asr != null && speech.startStream { sink -> asr.divert(sink) }) {
            true
        } else if (asr != null && (!listening || !asr.stillCapturing)) {
            false
        } else {
            asr?.cancel()
            speech.startMic()
        }
        if (!started) {
            asr?.cancel()
            return false
        }
        local = speech
        Analytics.count("voice.localFallback")
        // If the user already released, the local session is finalized at once and the timeout
        // restarts at 12 s from now.
        if (state == State.FINISHING) {
            speech.finish()
            main.removeCallbacks(finishWork)
            main.postDelayed(finishWork, 12000)
        } else if (state == State.LISTENING && asr != null) {
            message = L("豆包识别不可用，已改用本机识别"); messageIsResult = false
            applyState()
        }
        return true
    }

    /** 按住按钮在面板坐标系中的矩形 */
    private fun holdRect(): RectF = RectF(
        holdButton.left.toFloat(), holdButton.top.toFloat(),
        holdButton.right.toFloat(), holdButton.bottom.toFloat())

    /** 子视图在面板坐标系中的矩形 */
    private fun viewRect(v: View): RectF =
        RectF(v.left.toFloat(), v.top.toFloat(), v.right.toFloat(), v.bottom.toFloat())

    // 松手方向：进了取消/转译分区（含 24dp 余量）→ 按分区；
    // 仍在按钮上（上沿 16dp 以内）→ 上屏；否则左半 = 取消，右半 = 转译
    private fun zone(x: Float, y: Float): Mode {
        // Zones are checked first, each enlarged by 24 dp. Example on a 400 px panel: a release
        // above holdButton.top − 16 dp and outside both zones gives CANCEL at x = 150 and
        // TRANSLATE at x = 250; anything at or below that line is INSERT.
        val slop = 24.dp
        viewRect(cancelZone).apply { inset(-slop, -slop) }.let { if (it.contains(x, y)) return Mode.CANCEL }
        viewRect(translateZone).apply { inset(-slop, -slop) }.let { if (it.contains(x, y)) return Mode.TRANSLATE }
        if (y >= holdButton.top - 16.dp) return Mode.INSERT
        return if (x < width / 2f) Mode.CANCEL else Mode.TRANSLATE
    }

    private fun deliver(raw: String) {
        main.removeCallbacks(finishWork)   // 已收到定稿：保底超时作废
        // The round is closed before the text is handled, so a late partial or a second final from
        // either recognizer is dropped.
        session++
        val trimmed = raw.trim()
        // Whitespace-only results count as empty.
        if (trimmed.isEmpty()) {
            message = L("没听清，请再说一次")
            messageIsResult = false; setState(State.READY); finishSpaceHoldIfReleased(); return
        }
        if (mode == Mode.TRANSLATE) {
            message = trimmed; messageIsResult = false; setState(State.TRANSLATING)
            Analytics.count("voice.translate")
            onTranslate?.invoke(trimmed) { result, failure ->
                // 回到主线程处理，只在转译态生效
                main.post {
                    // If the panel was torn down or restarted meanwhile, state is no longer
                    // TRANSLATING and the translation is discarded.
                    if (state != State.TRANSLATING) return@post
                    if (result != null) commit(result)
                    else {
                        // A null failure reason falls back to a generic message.
                        message = failure ?: L("翻译失败，请检查网络")
                        messageIsResult = false; setState(State.READY); finishSpaceHoldIfReleased()
                    }
                }
            }
        } else {
            Analytics.count("voice.insert")
            commit(trimmed)
        }
    }

    /** 上屏 → 回就绪待命（可继续说）；用户开了松手发送 → 稍后点一次发送 */
    private fun commit(text: String) {
        // The text goes to the host first, then the panel shows it dimmed as the last result.
        onInsert?.invoke(text)
        message = text; messageIsResult = true
        setState(State.READY)
        applyState()
        if (sendAvailable && autoSend) {
            Analytics.count("voice.send")
            // The send is posted 50 ms after the insertion.
            main.postDelayed({ onSend?.invoke() }, 50)
        }
        // Space-hold rounds notify the host 120 ms later, after the 50 ms auto-send has been
        // queued.
        if (fromSpace) main.postDelayed({ finishSpaceHold() }, 120)
    }

    /** 松手发送开关的文案态：开/关 × 可访问性朗读值 */
    private fun styleSendToggle() {
        // autoSend reads the stored preference on every call, so a restyle reflects the persisted
        // value.
        val on = autoSend
        sendToggle.text = (if (on) "☑ " else "☐ ") + L("松手发送")
        sendToggle.setTextColor(if (on) theme.accent else theme.hintText)
        sendToggle.contentDescription = L("松手发送") + " " + (if (on) L("开") else L("关"))
    }

    private fun applyState() {
        val listening = state == State.LISTENING
        cancelZone.visibility = if (listening) VISIBLE else GONE
        translateZone.visibility = if (listening) VISIBLE else GONE
        // 方向说明只在就绪时显示
        hintLabel.visibility = if (state == State.READY) VISIBLE else GONE
        // A zone is highlighted only while listening and while it matches the current mode.
        cancelZone.setActive(listening && mode == Mode.CANCEL)
        translateZone.setActive(listening && mode == Mode.TRANSLATE)

        var buttonTitle = L("按住 说话")
        var text = message
        var buttonFill = theme.keyBackground; var buttonText = theme.keyText
        when (state) {
            State.READY -> {
                if (text.isEmpty()) text = L("按住下方按钮说话")
            }
            State.LISTENING -> {
                buttonTitle = when (mode) {
                    Mode.INSERT -> L("松手 上屏")
                    Mode.TRANSLATE -> L("松手 转译")
                    Mode.CANCEL -> L("松手 取消")
                }
                // Cancel mode turns the button a mostly opaque red (alpha 217 of 255).
                buttonFill = if (mode == Mode.CANCEL) Color.argb(217, 255, 59, 48) else theme.accent
                buttonText = theme.accentText
                if (text.isEmpty()) text = L("正在听…")
            }
            State.FINISHING -> { buttonTitle = L("识别中…"); buttonText = theme.hintText }
            State.TRANSLATING -> { buttonTitle = L("翻译中…"); buttonText = theme.hintText }
            State.NEEDS_PERMISSION -> {
                buttonTitle = L("开启语音输入")
                buttonFill = theme.accent; buttonText = theme.accentText
                if (text.isEmpty()) text = L("首次使用需到 Midoo App 同意豆包语音识别并开启麦克风")
            }
        }
        holdLabel.text = buttonTitle
        holdLabel.setTextColor(buttonText)
        holdButton.background = aiRounded(buttonFill, 25)
        holdButton.contentDescription = buttonTitle
        // 分界线：占位提示弱、识别/转译结果强
        textLabel.text = text
        // && binds tighter than ||, so this reads (READY with empty message) or any
        // NEEDS_PERMISSION text, including the permission error; real text renders at size 18,
        // with results at 55% alpha.
        val placeholder = state == State.READY && message.isEmpty() ||
            state == State.NEEDS_PERMISSION
        textLabel.setTextColor(
            if (placeholder) theme.hintText
            else if (messageIsResult) withAlpha(theme.keyText, 0.55) else theme.keyText)
        textLabel.aiFont(if (placeholder) 14 else 18)

        // The pulse runs exactly while LISTENING.
        setPulsing(listening)
        // The text height in layoutSubviews depends on state, so each render requests a new
        // layout.
        requestLayout()
    }

    private fun setPulsing(on: Boolean) {
        if (on) {
            // Returns early if already running, so a second animator is never stacked.
            if (pulseAnim != null) return
            pulse.alpha = 1f
            // Scales the halo between 1.0 and 1.12 over 600 ms, reversing indefinitely until
            // setPulsing(false) cancels it.
            pulseAnim = ValueAnimator.ofFloat(1f, 1.12f).apply {
                duration = 600; repeatMode = ValueAnimator.REVERSE; repeatCount = ValueAnimator.INFINITE
                addUpdateListener { pulse.scaleX = it.animatedValue as Float; pulse.scaleY = it.animatedValue as Float }
                start()
            }
        } else {
            pulseAnim?.cancel(); pulseAnim = null
            pulse.alpha = 0f; pulse.scaleX = 1f; pulse.scaleY = 1f
        }
    }

    /**
     * Example with width 360 dp and height 260 dp: hold = min(296, 340) = 296 dp at x 32 dp, y 260
     * − 50 − 16 = 194 dp; each zone is min(140, 129.6) = 129.6 dp wide, 18 dp above the button,
     * centred at 20% and 80% of the width.
     */
    override fun layoutSubviews(width: Float, height: Float) {
        setFrame(backButton, 6.dp, 6.dp, 56.dp, 30.dp)
        setFrame(titleLabel, 90.dp, 4.dp, width - 180.dp, 36.dp)
        setFrame(sendToggle, width - 100.dp, 4.dp, 94.dp, 36.dp)
        val holdSize = 50.dp
        val hold = minOf(width - 64.dp, 340.dp)
        val holdX = (width - hold) / 2f; val holdY = height - holdSize - 16.dp
        setFrame(holdButton, holdX, holdY, hold, holdSize)
        holdButton.setFrame(holdLabel, 0f, 0f, hold, holdSize)
        setFrame(pulse, holdX, holdY, hold, holdSize)
        val zoneH = ZoneView.height(56.dp); val zoneW = minOf(140.dp, width * 0.36f)
        val zoneY = holdY - zoneH - 18.dp
        setFrame(cancelZone, width * 0.2f - zoneW / 2f, zoneY, zoneW, zoneH)
        setFrame(translateZone, width * 0.8f - zoneW / 2f, zoneY, zoneW, zoneH)
        setFrame(hintLabel, 16.dp, holdY - 36.dp, width - 32.dp, 30.dp)
        val textTop = 46.dp
        // While listening, the text ends above the zones; otherwise it ends above the hint row at
        // holdY − 36 dp, and it is never shorter than 24 dp.
        val textH = (if (state == State.LISTENING) zoneY else holdY - 36.dp) - 4.dp - textTop
        setFrame(textLabel, 20.dp, textTop, width - 40.dp, maxOf(24.dp, textH))
    }

    companion object {
        /** 云端识别失败的冷却窗：窗内直接用本机识别 */
        private const val CLOUD_COOLDOWN_MS = 2 * 60_000L
        /**
         * Kept process-wide, so every panel shares it; 0 means no recent failure, because the
         * elapsed time from 0 far exceeds the cooldown.
         */
        private var cloudFailedAt = 0L

        /** 松手发送开关，默认关闭 */
        var autoSend: Boolean
            get() = Settings.prefs.getBoolean(AUTO_SEND_KEY, false)
            set(v) { Settings.prefs.edit().putBoolean(AUTO_SEND_KEY, v).apply() }
        private const val AUTO_SEND_KEY = "voiceAutoSend"
    }
}
