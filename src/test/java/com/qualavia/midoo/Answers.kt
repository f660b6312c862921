package com.qualavia.midoo

import android.os.Looper
import org.robolectric.Shadows

/** Idles the main looper, where the network clients answer, until done() holds (at most 30 s). */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "no answer within 30 s" }
        Shadows.shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Starts an asynchronous call and returns what its callback answers. */
fun <T> answerOf(call: ((T) -> Unit) -> Unit): T {
    var answer: Result<T>? = null
    call { answer = Result.success(it) }
    idleUntil { answer != null }
    return answer!!.getOrThrow()
}
