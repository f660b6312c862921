/*
 * Defines the app's interface colors. Most are composable getters that check the system dark theme
 * on every read, so they follow theme changes but can only be read inside composition. The
 * destructive color and brandGreen are fixed.
 */
package com.qualavia.midoo.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.qualavia.midoo.keyboard.KeyboardTheme

/** 品牌绿，与键盘的 [KeyboardTheme.brandGreen] 同一个颜色。 */
val brandGreen = Color(KeyboardTheme.brandGreen)

/** 随系统深浅色切换的界面配色 */
object Palette {
    val groupedBackground: Color
        @Composable get() = if (isSystemInDarkTheme()) Color(0xFF000000) else Color(0xFFF2F2F7)
    val card: Color
        @Composable get() = if (isSystemInDarkTheme()) Color(0xFF1C1C1E) else Color.White
    val tertiaryFill: Color
        @Composable get() = if (isSystemInDarkTheme()) Color(0xFF2C2C2E) else Color(0xFFE9E9EE)
    val secondary: Color
        // An alpha of 0x99 is 60% and 0x4D is about 30%, so secondary and tertiary text blend with
        // whatever background lies beneath.
        @Composable get() = if (isSystemInDarkTheme()) Color(0x99EBEBF5) else Color(0x993C3C43)
    val tertiary: Color
        @Composable get() = if (isSystemInDarkTheme()) Color(0x4DEBEBF5) else Color(0x4D3C3C43)
    val separator: Color
        @Composable get() = if (isSystemInDarkTheme()) Color(0xFF38383A) else Color(0xFFDCDCE0)
    val destructive = Color(0xFFFF3B30)
}
