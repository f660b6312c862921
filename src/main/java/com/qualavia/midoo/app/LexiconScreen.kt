/*
 * Builds the lexicon screens: a menu that pushes the user-words and clipboard routes onto
 * AppState, a searchable user-word list backed by UserWords, and a clipboard history list backed
 * by Clips and ClipboardStore. Every screen renders through Form as section cards made of FormRow
 * rows. Both sub-screens load their state once in a LaunchedEffect when they enter composition.
 * Each clipboard change is followed by copying ClipboardStore.items back into Clips.items, so the
 * list shows the store's current state. The two action functions supply the buttons for the
 * sub-screens.
 */
package com.qualavia.midoo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualavia.midoo.core.ClipboardStore
import com.qualavia.midoo.core.L

/** 词库管理 —— 卡片式二级列表(经 [Form])。 */
@Composable
fun LexiconScreen(padding: PaddingValues) {
    // The first card holds the navigation rows and has no title. The second card lists the
    // built-in lexicons with fixed, localized counts; nothing is computed from data.
    Form(padding) {
        section(items = listOf(
            {
                IconNavRow(Icons.Default.Person, L("用户词库")) {
                    AppState.push(Route.USER_WORDS)
                }
            },
            {
                IconNavRow(Icons.Default.ContentCopy, L("剪贴板记录")) {
                    AppState.push(Route.CLIPBOARD)
                }
            },
        ))
        section(title = L("内置词库"), items = listOf(
            { LabeledRow(label = L("系统词库"), value = L("162 万词条")) },
            { LabeledRow(label = L("英文词库"), value = L("2.2 万词")) },
            { LabeledRow(label = L("表情词库"), value = "4800+") },
        ))
    }
}

/** 卡片内的"图标 + 标题 + 箭头"导航行。 */
@Composable
private fun IconNavRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    FormRow(onClick) {
        // The icon has no content description because the label text next to it names the row.
        Icon(icon, null, Modifier.size(22.dp), tint = brandGreen)
        Spacer(Modifier.width(12.dp))
        // weight(1f) lets the label take the free width, which pushes the arrow to the trailing
        // edge.
        Text(label, fontSize = 16.sp, modifier = Modifier.weight(1f))
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Palette.tertiary)
    }
}

// ===== 用户词库二级页 =====
@Composable
fun UserWordsScreen(padding: PaddingValues) {
    // The query is cleared before the reload, so a search left over from an earlier visit does not
    // filter the newly loaded list.
    LaunchedEffect(Unit) { UserWords.query = ""; UserWords.reload() }
    val words = UserWords.filtered
    val failed = UserWords.loadFailed
    Form(padding) {
        // 搜索框独占一张卡片
        section(items = listOf { SearchField(UserWords.query) { UserWords.query = it; UserWords.reload() } })
        // Branch order matters: a load failure wins over the empty state. The empty check uses the
        // unfiltered items, so a search with no matches (items non-empty, filtered empty) fits no
        // branch and shows only the search card.
        when {
            failed -> section(items = listOf {
                FormRow { Text(L("加载失败，请重试"), color = Palette.secondary, fontSize = 14.sp) }
            })
            UserWords.items.isEmpty() -> section(items = listOf {
                FormRow { Text(L("暂无用户词"), color = Palette.secondary, fontSize = 14.sp) }
            })
            words.isNotEmpty() -> {
                // Rows are split into sections of at most 200, with keys built from the section
                // index. For example, 450 words give sections of 200, 200 and 50, keyed words0,
                // words1 and words2.
                words.chunked(200).forEachIndexed { idx, chunk ->
                    section(items = chunk.map { w ->
                        { FormRow {
                            Column(Modifier.weight(1f)) {
                                Text(w.word, fontSize = 16.sp)
                                Text(w.pinyin, fontSize = 12.sp, color = Palette.secondary)
                            }
                            // L returns a template with a %lld placeholder, which is replaced by
                            // the count text; a count of 7 gives "7 次" in the source language.
                            Text(L("%lld 次").replace("%lld", "${w.count}"),
                                fontSize = 12.sp, color = Palette.secondary)
                            // Deletion is by the word string, not by position in the list.
                            IconButton(onClick = { UserWords.remove(w.word) }) {
                                Icon(Icons.Default.Close, L("删除"), Modifier.size(14.dp))
                            }
                        } }
                    }, key = "words$idx")
                }
            }
        }
    }
}

@Composable
fun UserWordsActions() {
    // The clear button shows only when the unfiltered list has entries, matching the empty-state
    // branch above.
    if (UserWords.items.isNotEmpty()) {
        TextButton(onClick = { UserWords.clear() }) { Text(L("清空")) }
    }
}

/** 词库页搜索框:透明底、无下划线的 Material3 TextField。 */
@Composable
private fun SearchField(query: String, onChange: (String) -> Unit) {
    // 容器与指示线的聚焦/未聚焦态均为透明,光标用品牌绿。
    TextField(
        value = query,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        placeholder = { Text(L("搜索词") + " / " + L("读音") + " / " + L("拼音")) },
        leadingIcon = { Icon(Icons.Default.Search, null, Modifier.size(18.dp)) },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            cursorColor = brandGreen,
        )
    )
}

// ===== 剪贴板记录二级页 =====
@Composable
fun ClipboardHistoryScreen(padding: PaddingValues) {
    // The store's items are copied into Clips.items once on entry; after that, the click handlers
    // in this file refresh them.
    LaunchedEffect(Unit) { Clips.items = ClipboardStore.items }
    val items = Clips.items
    Form(padding) {
        if (items.isEmpty()) {
            section(items = listOf { FormRow { Text(L("暂无剪贴板记录"), color = Palette.secondary, fontSize = 14.sp) } })
        } else {
            // Clips become lazy items directly, keyed by their text, so each clip text must be
            // unique within the list.
            itemsIndexed(items, key = { _, it -> it.text }) { idx, item ->
                val top = if (idx == 0) 10.dp else 0.dp
                val bottom = if (idx == items.lastIndex) 10.dp else 0.dp
                val shape = RoundedCornerShape(topStart = top, topEnd = top, bottomEnd = bottom, bottomStart = bottom)
                // The padding comes before clip and background, so the 22dp gap under the last row
                // stays outside the card.
                Column(Modifier.fillMaxWidth().padding(bottom = if (idx == items.lastIndex) 22.dp else 0.dp)
                    .clip(shape).background(Palette.card)) {
                    // Each row except the first draws a divider at its top, inset 16dp to line up
                    // with the row content.
                    if (idx > 0) HorizontalDivider(Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = Palette.separator)
                    FormRow {
                        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            if (item.pinned) {
                                Icon(Icons.Default.PushPin, null, Modifier.size(18.dp), tint = Color(0xFFFF9500))
                            }
                            // Long clips are cut to three lines.
                            Text(item.text, fontSize = 16.sp, maxLines = 3)
                        }
                        // The clip is removed from the store, then the store is read again so the
                        // list drops the row.
                        IconButton(onClick = { ClipboardStore.remove(item.text); Clips.items = ClipboardStore.items }) {
                            Icon(Icons.Default.Close, L("删除"), Modifier.size(14.dp))
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun ClipboardActions() {
    // Only unpinned clips are cleared; pinned ones stay. The list is then refreshed from the
    // store.
    TextButton(onClick = { ClipboardStore.clearUnpinned(); Clips.items = ClipboardStore.items }) { Text(L("清空非置顶")) }
}
