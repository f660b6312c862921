package com.qualavia.midoo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualavia.midoo.core.L

/**
 * Each lambda is built once, when the object is first used, and captures no per-call values, so
 * every caller gets the same instance on every recomposition.
 */
internal object ComposableSingletons {
    val lambda1: @Composable () -> Unit = {
        IconNavRow(icon = Icons.Outlined.PersonOutline, label = L("我的词库"), onClick = { AppState.push(Route.USER_WORDS) })
    }
    val lambda2: @Composable () -> Unit = {
        IconNavRow(icon = Icons.Outlined.ContentPaste, label = L("剪贴板历史"), onClick = { AppState.push(Route.CLIPBOARD) })
    }
    val lambda3: @Composable () -> Unit = {
        LabeledRow(label = L("系统词库"), value = L("162 万词条"))
    }
    val lambda4: @Composable () -> Unit = {
        LabeledRow(label = L("英文词库"), value = L("2.2 万词"))
    }
    val lambda5: @Composable () -> Unit = {
        LabeledRow(label = L("表情词库"), value = "4800+")
    }
    val lambda6: @Composable () -> Unit = {
        SearchField(value = UserWords.query, onValueChange = { UserWords.query = it })
    }
    val lambda7: @Composable () -> Unit = {
        ErrorRow(text = L("词库没加载成功，请退出 App 后重新打开"))
    }
    /**
     * The RowScope receiver means this can only be passed to a slot that supplies a Row scope, as
     * FormRow does below.
     */
    val lambda8: @Composable RowScope.() -> Unit = {
          Text(text = L("还没有学习到的词。用Midoo翻译输入法打字时，选过的词和组出的新词会自动记录在这里，下次排得更靠前。"), color = Palette.secondary, fontSize = 14.sp)
        }
    val lambda9: @Composable () -> Unit = {
        FormRow(content = lambda8)
    }
    val lambda10: @Composable () -> Unit = {
        Icon(Icons.Outlined.Delete, L("删除"), Modifier.size(20.dp), Palette.destructive)
    }
    val lambda11: @Composable RowScope.() -> Unit = {
          Text(text = L("清空"), color = Palette.destructive)
        }
    val lambda12: @Composable () -> Unit = {
        Text(text = L("搜索"), color = Palette.tertiary)
    }
    val lambda13: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Search, contentDescription = null, tint = Palette.secondary)
    }
    val lambda14: @Composable RowScope.() -> Unit = {
          Text(text = L("键盘里打开剪贴板面板会自动记录复制过的文字。"), color = Palette.secondary, fontSize = 14.sp)
        }
    val lambda15: @Composable () -> Unit = {
        FormRow(content = lambda14)
    }
    val lambda16: @Composable () -> Unit = {
        Icon(Icons.Outlined.Delete, L("删除"), Modifier.size(20.dp), Palette.destructive)
    }
    val lambda17: @Composable RowScope.() -> Unit = {
          Text(text = L("清空未置顶"), color = brandGreen)
        }
}
