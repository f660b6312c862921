/*
 * Builds the key grids for each keyboard mode as plain data: every key is a PlacedKey with
 * position and size in key units, not pixels. qwerty lays out four rows on a 10-unit-wide grid,
 * with each row centred by rowKeys. t9 and numberPad share one grid: a left side column of width
 * t9Side, three t9Col columns, and a right side column. handwriting starts from a freshly built t9
 * layout, removes its digit keys and marks that area as a canvas. Each call returns a new mutable
 * layout, so changing one result does not alter another.
 */
package com.qualavia.midoo.keyboard

import android.graphics.RectF
import com.qualavia.midoo.core.L

/**
 * columns and rows give the grid size in key units that the PlacedKey coordinates are measured
 * against; sideList and canvas are set only by the t9-based builders, and are null for qwerty.
 */
data class KeyLayout(
    var kind: Kind,
    var columns: Float,
    var rows: Float,
    var keys: MutableList<PlacedKey>,
    var sideList: RectF? = null,
    var canvas: RectF? = null,
) {
    /**
     * Only qwerty, t9, handwriting and numberPad set kind; handwriting reassigns it after building
     * a T9 layout.
     */
    enum class Kind { QWERTY_CHINESE, QWERTY_ENGLISH, T9, NUMBER_PAD, HANDWRITING }

    companion object {
        /**
         * Each letter's secondary character, stored as the key's hint in both Chinese and English
         * qwerty.
         */
        private val letterHints = mapOf(
            'q' to "1", 'w' to "2", 'e' to "3", 'r' to "4", 't' to "5", 'y' to "6", 'u' to "7", 'i' to "8", 'o' to "9", 'p' to "0",
            'a' to "@", 's' to "#", 'd' to "¥", 'f' to "%", 'g' to "&", 'h' to "*", 'j' to "(", 'k' to ")", 'l' to "\"",
            'z' to "_", 'x' to "-", 'c' to "+", 'v' to "=", 'b' to "/", 'n' to ";", 'm' to ":",
        )

        /**
         * Accent choices used only for English qwerty keys; letters without an entry get an empty
         * list.
         */
        private val letterAlternates = mapOf(
            'a' to listOf("à", "á", "â", "ä", "æ", "ã", "å", "ā"),
            'e' to listOf("è", "é", "ê", "ë", "ē", "ę"),
            'i' to listOf("ì", "í", "î", "ï", "ī"),
            'o' to listOf("ò", "ó", "ô", "ö", "õ", "ø", "ō", "œ"),
            'u' to listOf("ù", "ú", "û", "ü", "ū", "ǖ"),
            'n' to listOf("ñ", "ń"),
            'c' to listOf("ç", "ć"),
            's' to listOf("ß", "ś"),
        )

        /**
         * Set as the alternates of the ToggleLanguage key in Chinese qwerty and in t9, so those
         * keys offer these three entries.
         */
        val layoutChoices = listOf("全键", "九宫", "手写")

        /**
         * Centres one row: the start x is half the width left over, then each key advances x by
         * its own width. For example, nine width-1 keys use 9 of 10 units, so the first key starts
         * at x = 0.5.
         */
        private fun rowKeys(defs: List<Pair<KeyDef, Float>>, y: Float, totalWidth: Float = 10f): List<PlacedKey> {
            val used = defs.sumOf { it.second.toDouble() }.toFloat()
            var x = (totalWidth - used) / 2f
            return defs.map { (def, w) ->
                PlacedKey(def, x, y, w, 1f).also { x += w }
            }
        }

        /**
         * Every letter key is one unit wide; in Chinese mode alternates are forced empty while
         * hints stay.
         */
        private fun letters(chinese: Boolean, chars: String): List<Pair<KeyDef, Float>> =
            chars.map { c ->
                Pair(
                    KeyDef(
                        KeyAction.Char(c.toString()),
                        label = c.toString(),
                        hint = letterHints[c],
                        alternates = if (chinese) emptyList() else (letterAlternates[c] ?: emptyList()),
                    ),
                    1f,
                )
            }

        fun qwerty(chinese: Boolean, showGlobe: Boolean, returnLabel: String, semicolon: Boolean = false): KeyLayout {
            val keys = mutableListOf<PlacedKey>()
            keys += rowKeys(letters(chinese, "qwertyuiop"), 0f)
            // With semicolon the row has ten keys filling the full width from x = 0; without it,
            // nine keys start at 0.5.
            val row2 = letters(chinese, "asdfghjkl") +
                if (semicolon) listOf(Pair(KeyDef(KeyAction.Char(";"), label = ";"), 1f)) else emptyList()
            keys += rowKeys(row2, 1f)
            // row 3: shift and delete at the edges, letters centred on the 10-column grid
            val row3Defs = mutableListOf(Pair(KeyDef(KeyAction.Shift, label = "", style = KeyStyle.FUNCTION, symbol = "shift"), 1.35f))
            row3Defs += letters(chinese, "zxcvbnm").map { Pair(it.first, 1f) }
            row3Defs.add(Pair(KeyDef(KeyAction.Backspace, label = "", style = KeyStyle.FUNCTION, symbol = "delete.left"), 1.35f))
            // rowKeys would start this row at 0.15, since 1.35 + 7 + 1.35 = 9.7, so the x values
            // are then overwritten below.
            val row3 = rowKeys(row3Defs, 2f)
            row3[0].x = 0f
            // Shift sits on the left edge, and delete ends on the right edge: 8.65 + 1.35 = 10.
            row3[row3.size - 1].x = 8.65f
            val letterCount = row3.size - 2
            // Seven letters give start = 1.5, so z sits at x = 1.5 and m ends at 8.5, lining up
            // under the half-offset second row.
            val start = (10f - letterCount) / 2
            for (i in 0 until letterCount) {
                row3[i + 1].x = i + start
            }
            keys += row3

            // row 4
            val row4 = mutableListOf<Pair<KeyDef, Float>>()
            // The row widths add up to 1.25 + 1.1 + 1 + 3.3 + 1 + 1.1 + 1.25 = 10, so rowKeys
            // starts the row at x = 0 in both branches.
            row4 += Pair(KeyDef(KeyAction.Numbers, "123", style = KeyStyle.FUNCTION), 1.25f)
            if (showGlobe) {
                row4 += Pair(KeyDef(KeyAction.Globe, label = "", style = KeyStyle.FUNCTION, symbol = "globe"), 1.1f)
            } else {
                row4 += Pair(KeyDef(KeyAction.Symbols, label = L("符"), style = KeyStyle.FUNCTION), 1.1f)
            }
            if (chinese) {
                row4 += Pair(KeyDef(KeyAction.Char("，"), label = "，", hint = "？", alternates = listOf("，", "？", "、", "；", "：")), 1f)
                row4 += Pair(KeyDef(KeyAction.Space, label = L("空格")), 3.3f)
                row4 += Pair(KeyDef(KeyAction.Char("。"), label = "。", hint = "！", alternates = listOf("。", "！", "…", "·", "～")), 1f)
                row4 += Pair(
                    KeyDef(
                        KeyAction.ToggleLanguage, label = L("中"), style = KeyStyle.FUNCTION,
                        subtitle = L("英"), alternates = layoutChoices,
                    ),
                    1.1f,
                )
            } else {
                row4 += Pair(KeyDef(KeyAction.Char(","), label = ",", hint = "?", alternates = listOf(",", "?", ";", ":", "'")), 1f)
                row4 += Pair(KeyDef(KeyAction.Space, label = "space"), 3.3f)
                row4 += Pair(KeyDef(KeyAction.Char("."), label = ".", hint = "!", alternates = listOf(".", "!", "…", "@", "~")), 1f)
                row4 += Pair(
                    KeyDef(
                        KeyAction.ToggleLanguage, label = L("英"), style = KeyStyle.FUNCTION,
                        subtitle = L("中"),
                    ),
                    1.1f,
                )
            }
            row4 += Pair(KeyDef(KeyAction.ReturnKey, label = returnLabel, style = KeyStyle.ACCENT), 1.25f)
            keys += rowKeys(row4, 3f)

            return KeyLayout(
                kind = if (chinese) Kind.QWERTY_CHINESE else Kind.QWERTY_ENGLISH,
                columns = 10f, rows = 4f, keys = keys,
            )
        }

        /**
         * t9Col is the width of each of the three central columns; t9Side is the width of the side
         * columns and of the left edge offset.
         */
        const val t9Col = 1.44f
        const val t9Side = 1.25f

        fun t9(returnLabel: String, showGlobe: Boolean): KeyLayout {
            val keys = mutableListOf<PlacedKey>()
            val groups = listOf(
                '1' to "分词", '2' to "ABC", '3' to "DEF",
                '4' to "GHI", '5' to "JKL", '6' to "MNO",
                '7' to "PQRS", '8' to "TUV", '9' to "WXYZ",
            )
            // idx / 3 and idx % 3 place the nine keys row by row. For example, idx 4 ('5') goes to
            // row 1, col 1, at x = 1.25 + 1.44 = 2.69.
            groups.forEachIndexed { idx, (digit, label) ->
                val row = idx / 3
                val col = idx % 3
                val def = if (digit == '1') {
                    KeyDef(KeyAction.T9Separator, label = L("分词"), subtitle = "@/.", alternates = listOf("@", ".", "1", "#"))
                } else {
                    KeyDef(
                        KeyAction.T9(digit), label = label,
                        alternates = label.lowercase().map { it.toString() } + label.map { it.toString() } + listOf(digit.toString()),
                    )
                }
                keys += PlacedKey(def, t9Side + col * t9Col, row.toFloat(), t9Col, 1f)
            }
            // The right column starts where the grid ends: 1.25 + 3 × 1.44 = 5.57.
            val side = t9Side + 3 * t9Col
            keys += PlacedKey(KeyDef(KeyAction.Backspace, label = "", style = KeyStyle.FUNCTION, symbol = "delete.left"), side, 0f, t9Side, 1f)
            keys += PlacedKey(KeyDef(KeyAction.ClearInput, label = L("重输"), style = KeyStyle.FUNCTION), side, 1f, t9Side, 1f)
            // Return is two rows tall, covering rows 2 and 3 of the right column.
            keys += PlacedKey(KeyDef(KeyAction.ReturnKey, label = returnLabel, style = KeyStyle.ACCENT), side, 2f, t9Side, 2f)
            keys += PlacedKey(
                KeyDef(
                    if (showGlobe) KeyAction.Globe else KeyAction.Symbols,
                    label = if (showGlobe) "" else L("符号"), style = KeyStyle.FUNCTION,
                    symbol = if (showGlobe) "globe" else null,
                ),
                0f, 3f, t9Side, 1f,
            )
            val narrowW = 0.87408f
            // spaceW is 4.32 − 1.74816 = 2.57184, so 123, space and the language key together
            // cover exactly the three grid columns.
            val spaceW = t9Col * 3 - 2 * narrowW
            keys += PlacedKey(KeyDef(KeyAction.Numbers, "123", style = KeyStyle.FUNCTION), t9Side, 3f, narrowW, 1f)
            keys += PlacedKey(KeyDef(KeyAction.Space, label = L("空格")), t9Side + narrowW, 3f, spaceW, 1f)
            keys += PlacedKey(
                KeyDef(KeyAction.ToggleLanguage, label = L("中"), style = KeyStyle.FUNCTION, subtitle = L("英"), alternates = layoutChoices),
                t9Side + narrowW + spaceW, 3f, narrowW, 1f,
            )

            // The total width is 5.57 + 1.25 = 6.82 units; sideList is the left column above the
            // bottom row.
            return KeyLayout(
                kind = Kind.T9, columns = side + t9Side, rows = 4f, keys = keys,
                sideList = RectF(0f, 0f, t9Side, 3f),
            )
        }

        fun handwriting(returnLabel: String, showGlobe: Boolean): KeyLayout {
            val base = t9(returnLabel, showGlobe)
            base.kind = Kind.HANDWRITING
            // The nine grid keys are removed, and the side, bottom and return keys keep their T9
            // positions.
            base.keys.removeAll { it.def.action is KeyAction.T9 || it.def.action == KeyAction.T9Separator }
            base.keys.forEach { key ->
                if (key.def.action == KeyAction.ClearInput) {
                    // KeyDef is replaced rather than edited, so only the label changes; the action
                    // and style stay the same.
                    key.def = KeyDef(KeyAction.ClearInput, label = L("重写"), style = KeyStyle.FUNCTION)
                }
            }
            // The canvas covers exactly the area left empty by the removed grid keys: x from 1.25
            // to 5.57, rows 0 to 3.
            base.canvas = RectF(t9Side, 0f, t9Side + t9Col * 3, 3f)
            return base
        }

        fun numberPad(returnLabel: String): KeyLayout {
            val keys = mutableListOf<PlacedKey>()
            // The digits 1 to 9 fill the same 3×3 cells as the T9 letter groups.
            listOf("1", "2", "3", "4", "5", "6", "7", "8", "9").forEachIndexed { idx, n ->
                keys += PlacedKey(KeyDef(KeyAction.Char(n), label = n), t9Side + (idx % 3) * t9Col, (idx / 3).toFloat(), t9Col, 1f)
            }
            keys += PlacedKey(KeyDef(KeyAction.BackToLetters, label = L("返回"), style = KeyStyle.FUNCTION), 0f, 3f, t9Side, 1f)
            keys += PlacedKey(KeyDef(KeyAction.Symbols, label = L("符"), style = KeyStyle.FUNCTION), t9Side, 3f, t9Col, 1f)
            keys += PlacedKey(KeyDef(KeyAction.Char("0"), label = "0"), t9Side + t9Col, 3f, t9Col, 1f)
            // The bottom row under the grid holds symbols, 0 and space, one t9Col each, while the
            // left column's bottom cell returns to letters.
            keys += PlacedKey(KeyDef(KeyAction.Space, label = "", symbol = "space"), t9Side + t9Col * 2, 3f, t9Col, 1f)
            val side = t9Side + t9Col * 3
            keys += PlacedKey(KeyDef(KeyAction.Backspace, label = "", style = KeyStyle.FUNCTION, symbol = "delete.left"), side, 0f, t9Side, 1f)
            keys += PlacedKey(KeyDef(KeyAction.Char("."), label = ".", style = KeyStyle.FUNCTION), side, 1f, t9Side, 1f)
            keys += PlacedKey(KeyDef(KeyAction.Char("@"), label = "@", style = KeyStyle.FUNCTION), side, 2f, t9Side, 1f)
            // Unlike t9, return here is one row tall, because the right column also holds "." and
            // "@".
            keys += PlacedKey(KeyDef(KeyAction.ReturnKey, label = returnLabel, style = KeyStyle.ACCENT), side, 3f, t9Side, 1f)
            // The grid size and sideList match t9, so both layouts occupy the same 6.82 × 4 grid.
            return KeyLayout(
                kind = Kind.NUMBER_PAD, columns = side + t9Side, rows = 4f, keys = keys,
                sideList = RectF(0f, 0f, t9Side, 3f),
            )
        }
    }
}
