package com.qualavia.midoo.engine

import android.util.Log
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

// One dedicated engine thread that runs native engine jobs one at a time, in queue order.
// Foreground jobs run before queued background work; a letter keystroke also drops pending
// background jobs and asks a running one to cancel.
object EngineThread {
    /**
     * Guards jobs, idleJobs and running; cond wakes the engine thread on enqueue and wakes
     * settle/drain waiters after each job.
     */
    private val lock = ReentrantLock()
    private val cond = lock.newCondition()
    private val jobs = ArrayDeque<Job>()
    private val idleJobs = ArrayDeque<Job>()
    /**
     * Written only under lock by the engine thread and read by cancelBackground and settle to
     * decide whether to cancel.
     */
    @Volatile private var runningBackground = false
    @Volatile private var runningKeep = false
    // Nanoseconds at which the running background job was first asked to cancel (0 = not asked).
    // cancellationCount/maxCancellationMs report how many jobs were cancelled and how long they took to stop.
    private val cancelRequestedAt = AtomicLong(0L)
    /**
     * Written only by the engine thread after a job ends; read from any thread.
     */
    private val cancelledBackgrounds = AtomicInteger(0)
    private val maxCancelNanos = AtomicLong(0L)

    // 4 MB stack for the engine thread.
    @Volatile var thread = Thread(null, { loop() }, "midoo.engine", 4 * 1024 * 1024L)
        private set

    private class Job(
        val letter: Boolean,
        val background: Boolean,
        val run: () -> Unit,
        val keep: Boolean = false,
    )

    /**
     * Daemon, so a still-waiting engine thread never keeps the process alive.
     */
    init { thread.isDaemon = true; thread.start() }

    fun isEngineThread(): Boolean = Thread.currentThread() === thread

    // Queue a foreground job. Pass letter=true for newly typed letters so pending and running
    // background work is cancelled first.
    fun async(letter: Boolean = false, job: () -> Unit) {
        lock.withLock {
            // Cancel under the same lock as the enqueue, so no background job can slip in ahead of
            // this letter.
            if (letter) cancelBackground()
            jobs.addLast(Job(letter, false, job))
            cond.signal()
        }
    }

    // Queue a background job at the back. Foreground jobs still run first. keep=true survives settle().
    fun asyncBackground(keep: Boolean = false, job: () -> Unit) {
        lock.withLock { jobs.addLast(Job(false, true, job, keep)); cond.signal() }
    }

    // True while a cancellation request for the running background job is pending.
    val currentJobCancelled: Boolean get() = cancelRequestedAt.get() != 0L

    // Drop pending background work that isn't kept, cancel a running one that isn't kept, and wait
    // until the queue is empty and nothing runs. No-op on the engine thread.
    fun settle() {
        if (isEngineThread()) return
        lock.withLock {
            // Keep jobs stay queued and are waited for below.
            jobs.removeAll { it.background && !it.keep }
            idleJobs.clear()
            if (runningBackground && !runningKeep) {
                // compareAndSet keeps the earliest request time, so a repeated cancel does not
                // shorten the measured stop time.
                cancelRequestedAt.compareAndSet(0, System.nanoTime())
                NativeEngine.cancelBackgroundWork()
            }
            // await releases the lock; the engine thread's signalAll after every job wakes this
            // check again.
            while (running || jobs.isNotEmpty()) cond.await()
        }
    }

    // Background job that runs only when the regular queue is empty.
    fun asyncWhenIdle(job: () -> Unit) {
        lock.withLock { idleJobs.addLast(Job(false, true, job)); cond.signal() }
    }

    // Drop all pending background and idle jobs and ask a running background job to cancel.
    fun cancelBackground() {
        lock.withLock {
            jobs.removeAll { it.background }
            idleJobs.clear()
            if (runningBackground) {
                cancelRequestedAt.compareAndSet(0, System.nanoTime())
                NativeEngine.cancelBackgroundWork()
            }
        }
    }

    val cancellationCount: Int get() = cancelledBackgrounds.get()
    val maxCancellationMs: Double get() = maxCancelNanos.get() / 1_000_000.0

    // Whether the next queued foreground job is a letter keystroke.
    val nextIsLetter: Boolean get() = lock.withLock { jobs.firstOrNull { !it.background }?.letter == true }

    // Whether any letter keystroke is queued.
    val hasPendingLetter: Boolean get() = lock.withLock { jobs.any { it.letter } }

    // Block the caller until every queued job has finished. Returns false without waiting on the
    // engine thread or when nothing is queued or running; true if the caller waited.
    fun drain(): Boolean = lock.withLock {
        // On the engine thread, waiting would block on itself forever, so return at once.
        if (isEngineThread() || (!running && jobs.isEmpty())) return@withLock false
        while (running || jobs.isNotEmpty()) cond.await()
        true
    }

    // Run a read after cancelling background work and draining the queue; inline on the engine thread.
    fun <T> sync(block: () -> T): T {
        // Draining from the engine thread would deadlock; run inline, already in queue order.
        if (isEngineThread()) return block()
        cancelBackground()          // drop background work that is no longer needed
        drain()
        return block()
    }

    private fun loop() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY)
        while (true) {
            var job: Job
            lock.withLock {
                // A spurious wakeup just re-checks both queues.
                while (jobs.isEmpty() && idleJobs.isEmpty()) cond.await()
                // Foreground jobs first, then background jobs in their order, then idle jobs.
                job = jobs.firstOrNull { !it.background }
                    ?.also { jobs.remove(it) }
                    ?: if (jobs.isNotEmpty()) jobs.removeFirst() else idleJobs.removeFirst()
                // Begun under the lock before runningBackground is set, so any cancel that sees
                // the flag finds native work already begun.
                if (job.background) NativeEngine.beginBackgroundWork()
                runningBackground = job.background
                runningKeep = job.keep
                running = true
            }
            try {
                job.run()
            } catch (t: Throwable) {
                // A thrown job must not wedge the queue: log it and keep serving.
                Log.e("Midoo", "engine job failed", t)
            } finally {
                // In finally so a throwing background job still ends its native marker.
                if (job.background) NativeEngine.endBackgroundWork()
            }
            // getAndSet clears the request so the next job starts uncancelled; the request counts
            // once for the job that just ran.
            val started = cancelRequestedAt.getAndSet(0L)
            if (started != 0L) {
                cancelledBackgrounds.incrementAndGet()
                val elapsed = System.nanoTime() - started
                var prior: Long
                // Keeps the largest value: with prior 3 ms and elapsed 5 ms it stores 5 ms; with
                // elapsed 2 ms it stops without writing.
                do {
                    prior = maxCancelNanos.get()
                } while (elapsed > prior && !maxCancelNanos.compareAndSet(prior, elapsed))
            }
            // signalAll, not signal, because several settle/drain callers may be waiting at once.
            lock.withLock {
                // A cancel that came after the job ended belongs to no job.
                cancelRequestedAt.set(0L)
                runningBackground = false
                runningKeep = false
                running = false
                cond.signalAll()
            }
        }
    }

    /**
     * Read and written only under lock.
     */
    private var running = false
}
