/*
 * Keeps the personal dictionary as Compose state. reload fetches rows from the native engine once
 * it has loaded and publishes them on the main thread. remove and clear change the visible list at
 * once, then update the engine. filtered derives the shown list from items and query.
 */
package com.qualavia.midoo.app

import android.os.Handler
import android.os.Looper

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.qualavia.midoo.engine.Codec
import com.qualavia.midoo.engine.EngineLoader
import com.qualavia.midoo.engine.NativeApp

/** 个人词典：列表、筛选、删除与清空，经引擎读写 */
internal object UserWords {
    data class Item(val word: String, val pinyin: String, val count: Int)
    private val main = Handler(Looper.getMainLooper())
    var items by mutableStateOf<List<Item>>(emptyList()); var query by mutableStateOf("")
    var loadFailed by mutableStateOf(false)

    /**
     * Words match the query as typed. pinyin matches the lowercased query, so query "Ni" matches
     * pinyin "ni hao".
     */
    val filtered get() = if (query.isEmpty()) items
        else items.filter { it.word.contains(query) || it.pinyin.contains(query.lowercase()) }

    fun reload() {
        loadFailed = false
        // 引擎未能加载时标记失败，区别于空词典
        EngineLoader.whenLoaded({ main.post { loadFailed = true } }) {
            // Each row is word, pinyin, count. Missing columns become empty strings, and an absent
            // or non-numeric count becomes 0, so a row of only "你" gives Item("你", "", 0).
            val rows = Codec.rows(NativeApp.userWords()).map { Item(it.getOrElse(0) { "" }, it.getOrElse(1) { "" }, it.getOrElse(2) { "0" }.toIntOrNull() ?: 0) }
            main.post { items = rows }
        }
    }
    fun remove(word: String) {
        items = items.filterNot { it.word == word }
        EngineLoader.whenLoaded { NativeApp.userWordsRemove(word) }
    }
    fun clear() {
        items = emptyList()
        EngineLoader.whenLoaded { NativeApp.userWordsClear() }
    }
}
