/*
 * Builds a fixed help screen of keyboard tips, grouped into four titled sections with 9, 5, 2 and
 * 8 tips. Each tip is a Triple of icon, name and description, and every title, name and
 * description goes through L before it is used. The groups list holds title-to-tips pairs in
 * display order. It is handed to Form together with the caller's padding, with one section call
 * per group. Each tip becomes a composable lambda that draws its icon next to a bold name stacked
 * above a smaller description.
 */
package com.qualavia.midoo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.KeyboardReturn
import androidx.compose.material.icons.automirrored.outlined.ManageSearch
import androidx.compose.material.icons.automirrored.outlined.ShortText
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.Abc
import androidx.compose.material.icons.outlined.AddComment
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.ContentCut
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.TouchApp
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.PaddingValues

import com.qualavia.midoo.core.L

/**
 * The padding is not used here and only goes on to Form. The groups list is not wrapped in
 * remember, so it is rebuilt on every recomposition. Its contents are constant, so each rebuild
 * gives the same rows.
 */
@Composable
fun TipsScreen(padding: PaddingValues) {
    // Each group: section title to (icon, name, description) tips
    val groups = listOf(
        L("打字更快") to listOf(
            Triple(Icons.AutoMirrored.Outlined.ShortText, L("整句输入"), L("一句话连续打完拼音，按空格整句上屏，例如 wozhengzaikaihui → 我正在开会")),
            Triple(Icons.AutoMirrored.Outlined.ManageSearch, L("简拼"), L("只打声母也能出词：bzd → 不知道，zg → 这个")),
            Triple(Icons.Outlined.ContentCut, L("分词键"), L("拼音有歧义时点左下「分词」手动断开，如 xi'an → 西安")),
            Triple(Icons.Outlined.TouchApp, L("分段选词"), L("先选前半截的词，剩下的拼音继续组词；按删除可撤销上一次选择")),
            Triple(Icons.Outlined.SwapHoriz, L("滑动空格移光标"), L("按住空格左右滑动，精确移动光标")),
            Triple(Icons.Outlined.TouchApp, L("长按标点"), L("长按「，」「。」可选择更多标点")),
            Triple(Icons.AutoMirrored.Outlined.KeyboardReturn, L("发送键换行"), L("聊天时回车键是「发送」：长按或往上划它，就能换行而不把消息发出去")),
            Triple(Icons.Outlined.Keyboard, L("长按中/英键"), L("快速切换全键盘、九宫格、手写")),
            Triple(Icons.Outlined.Abc, L("九宫格打英文"), L("长按字母键，滑到要的字母再松手，直接打出这个字母（大小写、数字都有）；按数字键时候选里也会出英文，比如 65 → OK")),
        ),
        L("越用越懂你") to listOf(
            Triple(Icons.Outlined.Psychology, L("自动调频"), L("你选过的词下次会排得更靠前")),
            Triple(Icons.Outlined.AddComment, L("自动造词"), L("分段选出的新词组合会被记住，下次整词出现")),
            Triple(Icons.AutoMirrored.Outlined.KeyboardReturn, L("上滑输入英文"), L("候选显示英文时，在候选词上往上滑，直接把英文输入到当前文本框")),
            Triple(Icons.AutoMirrored.Outlined.ManageSearch, L("长按候选查词"), L("长按候选词查看英文释义，不会改变正在输入的拼音")),
            Triple(Icons.AutoMirrored.Outlined.VolumeUp, L("上屏朗读"), L("打开「上屏朗读」后，选词上屏时会自动读出英文")),
        ),
        L("学英语") to listOf(
            Triple(Icons.Outlined.School, L("候选词带英文"), L("打中文时每个候选上方显示英文释义，整句候选显示 AI 翻译；拼音挪到候选栏右侧")),
            Triple(Icons.AutoMirrored.Outlined.Chat, L("整句翻译条"), L("上屏后点键盘顶部的翻译条查看英文；也可在设置中开启自动翻译。译文可朗读、查看逐词释义、复制或插入。")),
        ),
        L("特色功能") to listOf(
            Triple(Icons.Outlined.CalendarMonth, L("日期时间"), L("打 rq 出今天日期，sj 出当前时间，xq 出星期几")),
            Triple(Icons.Outlined.LocalFireDepartment, L("网络热词"), L("yyds → 永远的神，xswl → 笑死我了，pyq → 朋友圈")),
            Triple(Icons.Outlined.EmojiEmotions, L("表情候选"), L("打 haode、xiexie 等常用词时，候选里会出现对应 emoji")),
            Triple(Icons.Outlined.Translate, L("中英混输"), L("拼音模式下直接打英文单词，如 hello、iPhone")),
            Triple(Icons.Outlined.AutoAwesome, L("AI 帮写"), L("键盘顶部 ✨：润色、纠错、中英互译、帮你回复刚复制的消息")),
            Triple(Icons.Outlined.ContentPaste, L("剪贴板"), L("复制文字后打开键盘，顶部出现一键粘贴；📋 里还有历史记录")),
            Triple(Icons.Outlined.Draw, L("手写（实验）"), L("菜单里切换到手写键盘，一次写一个字，写完稍停自动识别；离线识别，不用联网")),
            Triple(Icons.Outlined.Tune, L("双拼 / 繁体 / 模糊音"), L("在「设置」中开启小鹤双拼、自然码、繁体输出和模糊音")),
        ),
    )

    // Every section call for this screen happens inside Form's trailing lambda, which receives the
    // padding given to TipsScreen.
    Form(padding) {
        // Each Pair is destructured into its title and its tip list. Sections therefore appear in
        // the same order as the groups list, and tips keep their listed order within a section.
        groups.forEach { (title, tips) ->
            section(title, key = title, rows = tips.map { (icon, name, desc) ->
                @Composable {
                    // Top alignment keeps the icon level with the name when a long description
                    // wraps onto several lines. Centre alignment would push the icon down toward
                    // the middle of the text block.
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.Top) {
                        // A null content description makes the icon decorative for accessibility.
                        // The name text beside it carries the meaning instead.
                        Icon(icon, null, Modifier.size(24.dp), tint = brandGreen)
                        // A fixed 12dp gap separates the 24dp icon from the text column.
                        Spacer(Modifier.width(12.dp))
                        // The 3dp spacing applies only between the name and the description, not
                        // above or below them.
                        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text(name, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            // The explicit 16sp line height on the 12sp text keeps wrapped
                            // descriptions compact. Several descriptions are long enough to wrap.
                            Text(desc, color = Palette.secondary, fontSize = 12.sp, lineHeight = 16.sp)
                        }
                    }
                }
            })
        }
    }
}
