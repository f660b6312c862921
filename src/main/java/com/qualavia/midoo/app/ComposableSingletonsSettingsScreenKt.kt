package com.qualavia.midoo.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualavia.midoo.core.KeyboardSkin
import com.qualavia.midoo.core.L
import com.qualavia.midoo.core.L10n
import com.qualavia.midoo.core.Lang
import com.qualavia.midoo.core.Layout
import com.qualavia.midoo.core.Shuangpin
import com.qualavia.midoo.net.MidooCloud

/**
 * Each row's content is held once in a val, so recomposition reuses the same lambda instance
 * instead of allocating a new one.
 */
internal object `ComposableSingletons$SettingsScreenKt` {
    /**
     * weight(1f) gives the account content all row width left after FormRow's own children. A
     * signed-out user passes null instead of a stale email.
     */
    internal val `lambda$-1653818442`: @Composable RowScope.() -> Unit = {
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart,
            content = { AppState.settingsTick // read so the row recomposes when settings change
                AccountRow(if (MidooCloud.isSignedIn) MidooCloud.email else null)},
        )
    }

    internal val `lambda$2099367061`: @Composable () -> Unit = {
        FormRow(onClick = {AppState.push(Route.ACCOUNT)}, content = `lambda$-1653818442`)
    }

    /**
     * An empty icon slot, passed to every segmented button below, replaces Material3's default
     * selected-state checkmark so nothing is drawn beside the label.
     */
    internal val `lambda$692738109`: @Composable () -> Unit = {}

    /**
     * itemShape(index, size) rounds only the outer ends, so with three options index 0 and index 2
     * get the rounded corners. A layout value outside these three leaves no segment selected.
     * Labels are kept to one unwrapped line.
     */
    internal val `lambda$-225208405`: @Composable SingleChoiceSegmentedButtonRowScope.() -> Unit = {
        val options = listOf(
            Layout.PINYIN26 to L("\u5168\u952e\u76d8"),
            Layout.PINYIN9 to L("\u4e5d\u5bab\u683c"),
            Layout.HANDWRITING to L("\u624b\u5199"),
        )
        options.forEachIndexed { index, (ly, label) ->
            SegmentedButton(
                selected = s.layout == ly,
                onClick = {s.layout = ly},
                shape = SegmentedButtonDefaults.itemShape(index, options.size),
                colors = SegmentedButtonDefaults.colors(activeContainerColor = brandGreen.copy(alpha = 0.18f)),
                icon = `lambda$692738109`,
                label = {Text(label, fontSize = 14.sp, softWrap = false, maxLines = 1)},
            )
        }
    }

    /**
     * weight(1f) lets the segmented row fill the remaining width, so the three segments share it
     * evenly.
     */
    internal val `lambda$-1972721770`: @Composable RowScope.() -> Unit = {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = {
                Text(L("\u4e2d\u6587\u952e\u76d8"), fontSize = 16.sp)
                Spacer(modifier = Modifier.height(8.dp))
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth(), content = `lambda$-225208405`)},
        )
    }

    internal val `lambda$95069527`: @Composable () -> Unit = {
        FormRow(content = `lambda$-1972721770`)
    }

    /**
     * Levels are indexes into keyboardHeightTitles. With three titles the selectable levels are 0,
     * 1 and 2, so keyboardHeightLevel must stay within the list's bounds.
     */
    internal val `lambda$2118569078`: @Composable () -> Unit = {
        PickerRow(label = L("\u952e\u76d8\u9ad8\u5ea6"), options = s.keyboardHeightTitles.mapIndexed { i, title -> i to title }, selected = s.keyboardHeightLevel, onSelect = {s.keyboardHeightLevel = it})
    }

    /**
     * Candidate size uses three fixed levels, 0 to 2.
     */
    internal val `lambda$-152898667`: @Composable () -> Unit = {
        PickerRow(label = L("\u5019\u9009\u5b57\u53f7"), options = listOf(0 to L("\u5c0f"), 1 to L("\u6807\u51c6"), 2 to L("\u5927")), selected = s.candidateFontLevel, onSelect = {s.candidateFontLevel = it})
    }

    /**
     * The label takes the gloss language's name, but the stored value is englishFontLevel on the
     * same 0 to 2 scale.
     */
    internal val `lambda$1870600884`: @Composable () -> Unit = {
        PickerRow(label = L("%@\u5b57\u53f7", Lang.name(s.learningPair.glossLang)), options = listOf(0 to L("\u5c0f"), 1 to L("\u6807\u51c6"), 2 to L("\u5927")), selected = s.englishFontLevel, onSelect = {s.englishFontLevel = it})
    }

    internal val `lambda$-2095077132`: @Composable () -> Unit = {
        ToggleRow(label = L("\u8bed\u8a00\u5b66\u4e60\u6a21\u5f0f"), checked = s.learningMode, onCheckedChange = {s.learningMode = it})
    }

    /**
     * The toggle is disabled while learningMode is off. Its stored value is left as it was, not
     * cleared.
     */
    internal val `lambda$-319545775`: @Composable () -> Unit = {
        ToggleRow(label = L("\u4e0a\u5c4f\u540e\u81ea\u52a8\u7ffb\u8bd1\u6574\u53e5"), checked = s.autoSentenceTranslation, onCheckedChange = {s.autoSentenceTranslation = it}, enabled = s.learningMode)
    }

    /**
     * The editor is loaded before the route is pushed, so the prompt screen opens on the stored
     * text, not on whatever was left in the editor.
     */
    internal val `lambda$297983356`: @Composable () -> Unit = {
        NavRow(label = L("\u7ffb\u8bd1\u63d0\u793a\u8bcd"), onClick = {TranslateEditor.load(); AppState.push(Route.TRANSLATE_PROMPT)})
    }

    internal val `lambda$-1436498572`: @Composable () -> Unit = {
        ToggleRow(label = L("\u81ea\u52a8\u586b\u5165\u6700\u5408\u9002\u7684\u4e00\u6761"), checked = s.replyAutoFill, onCheckedChange = {s.replyAutoFill = it})
    }

    internal val `lambda$587000979`: @Composable () -> Unit = {
        NavRow(label = L("\u7f16\u8f91\u63d0\u793a\u8bcd"), onClick = {AppState.push(Route.REPLY_PROMPT)})
    }

    /**
     * horizontalScroll keeps swatches past the screen edge reachable. There is one swatch per
     * KeyboardSkin entry, in declaration order.
     */
    internal val `lambda$708593722`: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(state = rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
            content = {
                KeyboardSkin.entries.forEach { sk ->
                    SkinSwatch(sk = sk, selected = s.skin == sk, onClick = {s.skin = sk})
                }},
        )
    }

    internal val `lambda$-1025888206`: @Composable () -> Unit = {
        ToggleRow(label = L("\u667a\u80fd\u8054\u60f3"), checked = s.associations, onCheckedChange = {s.associations = it})
    }

    internal val `lambda$997611345`: @Composable () -> Unit = {
        ToggleRow(label = L("\u8868\u60c5\u5019\u9009"), checked = s.emojiCandidates, onCheckedChange = {s.emojiCandidates = it})
    }

    internal val `lambda$-1273856400`: @Composable () -> Unit = {
        ToggleRow(label = L("\u4e2d\u82f1\u6df7\u8f93"), checked = s.englishMix, onCheckedChange = {s.englishMix = it})
    }

    internal val `lambda$749643151`: @Composable () -> Unit = {
        ToggleRow(label = L("\u7e41\u4f53\u8f93\u51fa"), checked = s.traditional, onCheckedChange = {s.traditional = it})
    }

    internal val `lambda$-1521824594`: @Composable () -> Unit = {
        ToggleRow(label = L("\u8f93\u5165\u6846\u91cc\u663e\u793a\u6b63\u5728\u6253\u7684\u62fc\u97f3"), checked = s.inlinePreedit, onCheckedChange = {s.inlinePreedit = it})
    }

    /**
     * The options are listed as the empty-key choice, then each Shuangpin entry keyed by its raw
     * value in declaration order, then wubi86. The key, not the title, is what inputScheme stores,
     * so changing a raw value changes which option a saved setting matches.
     */
    internal val `lambda$501674957`: @Composable () -> Unit = {
        val schemeOptions = listOf("" to L("\u5173\u95ed\uff08\u5168\u62fc\uff09")) +
            Shuangpin.entries.map { it.raw to it.title } +
            ("wubi86" to L("\u4e94\u7b1486"))
        PickerRow(label = L("\u53cc\u62fc / \u4e94\u7b14"), options = schemeOptions, selected = s.inputScheme, onSelect = {s.inputScheme = it})
    }

    internal val `lambda$-1769792788`: @Composable () -> Unit = {
        NavRow(label = L("\u6a21\u7cca\u97f3"), onClick = {AppState.push(Route.FUZZY)})
    }

    internal val `lambda$1326900625`: @Composable () -> Unit = {
        ToggleRow(label = L("\u81ea\u52a8\u5927\u5199"), checked = s.autoCapitalize, onCheckedChange = {s.autoCapitalize = it})
    }

    internal val `lambda$-944567120`: @Composable () -> Unit = {
        ToggleRow(label = L("\u53cc\u51fb\u7a7a\u683c\u8f93\u5165\u53e5\u53f7"), checked = s.doubleSpacePeriod, onCheckedChange = {s.doubleSpacePeriod = it})
    }

    internal val `lambda$-615277840`: @Composable () -> Unit = {
        ToggleRow(label = L("\u6309\u952e\u97f3"), checked = s.sound, onCheckedChange = {s.sound = it})
    }

    internal val `lambda$1408221711`: @Composable () -> Unit = {
        ToggleRow(label = L("\u6309\u952e\u9707\u52a8"), checked = s.haptic, onCheckedChange = {s.haptic = it})
    }

    internal val `lambda$1737510991`: @Composable () -> Unit = {
        ToggleRow(label = L("AI \u5e2e\u5199"), checked = s.aiEnabled, onCheckedChange = {s.aiEnabled = it})
    }

    internal val `lambda$-533956754`: @Composable () -> Unit = {
        ToggleRow(label = L("\u8bb0\u5f55\u526a\u8d34\u677f\u5386\u53f2"), checked = s.clipboardHistory, onCheckedChange = {s.clipboardHistory = it})
    }

    internal val `lambda$1489542797`: @Composable () -> Unit = {
        ToggleRow(label = L("\u533f\u540d\u4f7f\u7528\u7edf\u8ba1"), checked = s.analyticsEnabled, onCheckedChange = {s.analyticsEnabled = it})
    }

    internal val `lambda$-962115951`: @Composable () -> Unit = {
        ToggleRow(label = L("\u81ea\u52a8\u66f4\u65b0\u8bcd\u5e93"), checked = s.cloudLexiconAuto, onCheckedChange = {s.cloudLexiconAuto = it})
    }

    /**
     * The empty-key choice comes first, followed by every L10n.supported pair in its given order.
     * uiLanguage stores the key.
     */
    internal val `lambda$-752952471`: @Composable () -> Unit = {
        PickerRow(label = L("\u754c\u9762\u8bed\u8a00"), options = listOf("" to L("\u8ddf\u968f\u7cfb\u7edf")) + L10n.supported, selected = s.uiLanguage, onSelect = {s.uiLanguage = it})
    }

    internal val `lambda$1599836360`: @Composable () -> Unit = {
        NavRow(label = L("\u4f7f\u7528\u6280\u5de7"), onClick = {AppState.push(Route.TIPS)})
    }

    internal val `lambda$-342342105`: @Composable () -> Unit = {
        LabeledRow(label = L("\u7248\u672c"), value = "1.0.22")
    }

    internal val `lambda$953312337`: @Composable () -> Unit = {
        AppState.settingsTick // read so the toggle recomposes when settings change
        ToggleRow(label = L("\u8de8\u8bbe\u5907\u7c98\u8d34"), checked = MidooCloud.syncEnabled, onCheckedChange = {MidooCloud.syncEnabled = it})
    }

    /**
     * Only this label uses the destructive colour. The cancel label beside it keeps the default.
     */
    internal val `lambda$-6240489`: @Composable RowScope.() -> Unit = { Text(L("\u5220\u9664"), color = Palette.destructive) }

    internal val `lambda$1995645781`: @Composable RowScope.() -> Unit = { Text(L("\u53d6\u6d88")) }

    internal val `lambda$-187290256`: @Composable () -> Unit = { Text(L("\u5220\u9664\u8d26\u53f7")) }

    internal val `lambda$-675338497`: @Composable () -> Unit = { Text(L("\u5bc6\u7801")) }

    /**
     * Typing only updates TranslateEditor.text. Nothing is saved until the save row runs.
     */
    internal val `lambda$-1170752027`: @Composable () -> Unit = {
        val text = TranslateEditor.text
        EditorField(text = text, onValueChange = {
            TranslateEditor.text = it
        }, 360, 15)
    }

    /**
     * This saves the editor's current text as it is at the time of the click.
     */
    internal val `lambda$-1087379741`: @Composable () -> Unit = {
        ButtonRow(label = L("\u4fdd\u5b58"), onClick = {TranslateEditor.save(TranslateEditor.text)})
    }

    /**
     * This saves an empty string instead of the current text. TranslateEditor.text is not changed
     * here.
     */
    internal val `lambda$-2127671580`: @Composable () -> Unit = {
        ButtonRow(label = L("\u6062\u590d\u9ed8\u8ba4"), muted = true, onClick = {TranslateEditor.save("")})
    }

    internal val `lambda$-933497705`: @Composable RowScope.() -> Unit = { Text(L("\u4fdd\u5b58"), color = brandGreen) }
}
