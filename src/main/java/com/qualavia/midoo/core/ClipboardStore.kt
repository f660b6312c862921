/*
 * Keeps clipboard history as a JSON array in one file, with no in-memory copy. Every operation
 * reads the whole list through items, changes it and rewrites it through setItems. The text is the
 * key: add, remove and togglePin match entries by exact text.
 */
package com.qualavia.midoo.core

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** 粘贴板历史库：
 *    • UserData/clipboard.json  未置顶上限 [MAX_UNPINNED] 条
 *    • 每项 {text,time,pinned}，time 为 Unix 秒(Double) */
object ClipboardStore {
    const val MAX_UNPINNED = 1000

    data class Item(val text: String, val time: Double, val pinned: Boolean)

    private lateinit var file: File

    fun init(ctx: Context) {
        file = File(ctx.filesDir, "UserData/clipboard.json")
    }

    val items: List<Item>
        get() = try {
            val arr = JSONArray(file.readText())
            List(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                // If text is missing, the getString throw empties the whole list; a missing time
                // becomes NaN.
                Item(o.getString("text"), o.optDouble("time"), o.optBoolean("pinned"))
            }
        } catch (_: Exception) {
            // This catch also covers calling items before init, since reading the lateinit file
            // throws.
            emptyList()
        }

    fun setItems(v: List<Item>) {
        val arr = JSONArray()
        v.forEach {
            arr.put(JSONObject().put("text", it.text).put("time", it.time).put("pinned", it.pinned))
        }
        writeAtomically(file, arr.toString())
    }

    /** 记录一条：已存在则更新时间并移到最顶，新条目插顶部；再按 MAX_UNPINNED 裁剪。 */
    fun add(text: String) {
        val t = text.trim()
        // The limit checks the trimmed text, so 5000 characters or more after trimming are
        // ignored.
        if (t.isEmpty() || t.length >= 5000) return
        val list = items.toMutableList()
        val idx = list.indexOfFirst { it.text == t }
        // Milliseconds become fractional seconds; for example, 1234567 ms gives 1234.567.
        val now = System.currentTimeMillis() / 1000.0
        if (idx >= 0) list.add(0, list.removeAt(idx).copy(time = now))
        else list.add(0, Item(t, now, false))
        // 置顶条目一律保留；仅未置顶条目截到 MAX_UNPINNED 条。
        val pinned = list.filter { it.pinned }
        val unpinned = list.filter { !it.pinned }.take(MAX_UNPINNED)
        // All pinned entries move ahead of the unpinned ones, so a re-added unpinned text sits
        // below them.
        setItems(pinned + unpinned)
    }

    fun remove(text: String) = setItems(items.filter { it.text != text })

    fun togglePin(text: String) {
        setItems(items.map { if (it.text == text) it.copy(pinned = !it.pinned) else it })
    }

    /** 只清未置顶（"清空"保留置顶）。 */
    fun clearUnpinned() = setItems(items.filter { it.pinned })
}

/** 先写临时文件再改名，半截写入不会留下坏文件。 */
private fun writeAtomically(file: File, text: String) {
    file.parentFile?.mkdirs()
    val tmp = File(file.path + ".tmp")
    tmp.writeText(text)
    // If the rename fails, the .tmp file stays behind and the old file is left unchanged.
    if (!tmp.renameTo(file)) throw java.io.IOException("rename ${file.name}")
}
