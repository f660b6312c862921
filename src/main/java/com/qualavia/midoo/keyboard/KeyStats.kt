/*
 * Collects per-keystroke timings in four lists. On every 40th add it logs the median, 95th
 * percentile and maximum of each, together with merged and MainStallWatch's medium-stall count,
 * then resets all of it.
 */
package com.qualavia.midoo.keyboard

import android.util.Log
import java.util.ArrayList

/**
 * 按键链路统计：按键完成后记录耗时，积满 40 次出一行日志（p50，p95，max）。
 */
class KeyStats {
    private var count = 0
    private val hold = ArrayList<Double>()
    private val deliver = ArrayList<Double>()
    private val work = ArrayList<Double>()
    private val total = ArrayList<Double>()
    var merged = 0

    /**
     * hold, deliver and total may be null and are then skipped, so their lists can hold fewer
     * samples than count; work is always recorded.
     */
    fun add(hold: Double?, deliver: Double?, work: Double, total: Double?, layout: String) {
        hold?.let { this.hold.add(it) }
        deliver?.let { this.deliver.add(it) }
        total?.let { this.total.add(it) }
        this.work.add(work)
        count += 1
        if (count < 40) return
        Log.i(DIAG_TAG, "按键统计 n=$count 布局=$layout 中位/95%/最慢(ms) " +
            "按住=${percentileSummary(this.hold)} 送达=${percentileSummary(this.deliver)} " +
            "处理=${percentileSummary(this.work)} 松手到候选=${percentileSummary(this.total)} " +
            "合并=$merged 主线程卡50到100ms=${MainStallWatch.takeMedium()}次")
        this.hold.clear()
        this.deliver.clear()
        this.work.clear()
        this.total.clear()
        merged = 0
        count = 0
    }

    private fun percentileSummary(values: List<Double>): String {
        if (values.isEmpty()) return "-"
        val s = values.sorted()
        fun v(q: Double): Long {
            // The index is truncated, not interpolated: with 40 samples, p95 takes sorted index
            // (0.95·39).toInt() = 37.
            return Math.round(s[minOf(s.size - 1, (q * (s.size - 1)).toInt())])
        }
        return "${v(0.5)}/${v(0.95)}/${v(1.0)}"
    }
}

/** 主线程卡顿计数：[note] 记一次主线程上的按键处理耗时，50–100ms 算一次中等卡顿；[takeMedium] 取走并清零。 */
object MainStallWatch {
    private var medium = 0
    fun note(ms: Double) { if (ms >= 50 && ms < 100) medium++ }
    fun takeMedium(): Int = medium.also { medium = 0 }
}
