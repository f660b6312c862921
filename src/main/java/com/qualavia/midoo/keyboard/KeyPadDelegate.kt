/*
 * Callbacks KeyPadView raises as touches resolve: touch-down, triggers with optional replacement
 * text, cursor moves, backspace repeat, swipe and clear, shift double tap, and space-hold phases;
 * only keyPadSpaceHold has a default empty body.
 */
package com.qualavia.midoo.keyboard

/** 按键面板回调。 */
interface KeyPadDelegate {
    fun keyPadDidTouchDown(pad: KeyPadView, def: KeyDef)
    fun keyPadTapEnded(pad: KeyPadView, reason: String)
    fun keyPadDidTrigger(pad: KeyPadView, def: KeyDef, text: String?)
    fun keyPadMoveCursor(pad: KeyPadView, offset: Int)
    fun keyPadBackspaceRepeat(pad: KeyPadView)
    fun keyPadBackspaceSwipeUp(pad: KeyPadView)
    fun keyPadBackspaceClearAll(pad: KeyPadView)
    fun keyPadShiftDoubleTap(pad: KeyPadView)
    fun keyPadSpaceHold(pad: KeyPadView, phase: SpaceHoldPhase, x: Float, y: Float) {}
}
