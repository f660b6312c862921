package com.qualavia.midoo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 分组表单：各页面共用的卡片式列表与行。

/** 懒加载的分组列表；内容里用 [section]，也可直接 itemsIndexed。 */
@Composable
fun Form(padding: PaddingValues, content: LazyListScope.() -> Unit) {
    LazyColumn(
        Modifier.fillMaxSize().background(Palette.groupedBackground),
        contentPadding = PaddingValues(16.dp, padding.calculateTopPadding() + 16.dp, 16.dp, padding.calculateBottomPadding() + 16.dp),
        content = content,
    )
}

/** 一组：标题、一张圆角卡片里的各行（行间细分隔线）、脚注；整组是列表里的一项。rows 与 items 同义。 */
fun LazyListScope.section(
    title: String? = null,
    footer: String? = null,
    key: Any? = null,
    rows: List<@Composable () -> Unit> = emptyList(),
    items: List<@Composable () -> Unit> = rows,
) {
    item(key) {
        Column(Modifier.fillMaxWidth().padding(bottom = 22.dp)) {
            if (title != null) Text(title, Modifier.padding(start = 16.dp, bottom = 6.dp), color = Palette.secondary, fontSize = 13.sp)
            if (items.isNotEmpty()) Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Palette.card)) {
                items.forEachIndexed { i, row ->
                    if (i > 0) HorizontalDivider(Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = Palette.separator)
                    row()
                }
            }
            if (!footer.isNullOrEmpty()) Text(footer, Modifier.padding(start = 16.dp, end = 16.dp, top = 6.dp), color = Palette.secondary, fontSize = 13.sp)
        }
    }
}

/** 卡片里的一行；给了 onClick 整行可点。 */
@Composable
fun FormRow(onClick: (() -> Unit)? = null, content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

@Composable
fun ToggleRow(label: String, checked: Boolean, enabled: Boolean = true, onCheckedChange: (Boolean) -> Unit) {
    FormRow {
        Text(label, Modifier.weight(1f), fontSize = 16.sp, color = if (enabled) Color.Unspecified else Palette.tertiary)
        Switch(checked, onCheckedChange, enabled = enabled, colors = SwitchDefaults.colors(checkedTrackColor = brandGreen))
    }
}

/** 标题 + 当前选项；点开下拉菜单选一项。 */
@Composable
fun <T> PickerRow(label: String, options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    var open by remember { mutableStateOf(false) }
    FormRow({ open = true }) {
        Text(label, Modifier.weight(1f), fontSize = 16.sp)
        Box {
            Text(options.firstOrNull { it.first == selected }?.second.orEmpty(), color = Palette.secondary, fontSize = 16.sp)
            DropdownMenu(open, { open = false }) {
                options.forEach { (value, title) ->
                    DropdownMenuItem({ Text(title) }, { open = false; onSelect(value) })
                }
            }
        }
    }
}

@Composable
fun NavRow(label: String, onClick: () -> Unit) {
    FormRow(onClick) {
        Text(label, Modifier.weight(1f), fontSize = 16.sp)
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Palette.tertiary)
    }
}

@Composable
fun LabeledRow(label: String, value: String) {
    FormRow {
        Text(label, Modifier.weight(1f), fontSize = 16.sp)
        Text(value, color = Palette.secondary, fontSize = 16.sp)
    }
}

@Composable
fun InfoRow(text: String) {
    FormRow { Text(text, color = Palette.secondary, fontSize = 14.sp) }
}

@Composable
fun ErrorRow(text: String) {
    FormRow { Text(text, color = Palette.destructive, fontSize = 14.sp) }
}

/** 文字按钮行；destructive 用红色，trailing 放在行尾（进度、结果）。 */
@Composable
fun ButtonRow(
    label: String,
    enabled: Boolean = true,
    destructive: Boolean = false,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    onClick: () -> Unit,
) {
    FormRow(if (enabled) onClick else null) {
        val color = if (!enabled) Palette.tertiary else if (destructive) Palette.destructive else brandGreen
        Text(label, Modifier.weight(1f), color = color, fontSize = 16.sp)
        trailing?.invoke(this)
    }
}
