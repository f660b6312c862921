package com.qualavia.midoo.keyboard

/** 长按空格（语音）手势的阶段。 */
enum class SpaceHoldPhase { BEGAN, MOVED, ENDED, CANCELLED }
