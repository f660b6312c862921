package com.qualavia.midoo.keyboard

import okhttp3.Call

/** Handle for an in-flight request. cancel() marks it cancelled and cancels the HTTP call. */
class AITask {
    /**
     * Volatile so a cancel on one thread is seen by the thread checking it.
     */
    @Volatile var isCancelled = false
        private set
    internal var call: Call? = null

    fun cancel() {
        isCancelled = true
        call?.cancel()
    }
}
