/*
 * Holds the app's one colour scheme, a dark one whose background is the terminal background.
 * Alongside it are fixed terminal and status colours, monospaced text styles and a page-background
 * modifier. ShellPilotTheme installs that scheme with default Material 3 typography and makes its
 * onBackground the default content colour. The onSurfaceTertiary and warning extensions ignore the
 * scheme they are read from and return the fixed ShellPilotColors values. appBackground reads
 * whatever scheme is current, so it yields the terminal background only inside ShellPilotTheme.
 */
package com.fendato.shellpilot.ui.theme

import androidx.compose.foundation.background
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.fendato.shellpilot.R

/** 固定配色：终端与状态色，不随 Material 配色变化 */
object ShellPilotColors {
    /**
     * Also used as the scheme's background, so the terminal area and the screens behind it share
     * one colour; changing it moves both.
     */
    val terminalBackground = Color(0xFF0E1116)
    val terminalForeground = Color(0xFFD6DEE8)
    /**
     * Same value as the scheme's primary, but written as a separate literal: editing one leaves
     * the other unchanged.
     */
    val terminalGreen = Color(0xFF4ADE80)
    val warning = Color(0xFFF59E0B)
    val tertiaryText = Color(0xFF8A94A3)
}

/** 深色配色：与终端底色一致 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF4ADE80),
    onPrimary = Color(0xFF0B1F12),
    primaryContainer = Color(0xFF1E3A2A),
    onPrimaryContainer = Color(0xFFC8F7D8),
    secondary = Color(0xFF7DD3FC),
    background = ShellPilotColors.terminalBackground,
    onBackground = ShellPilotColors.terminalForeground,
    surface = Color(0xFF151A21),
    onSurface = Color(0xFFE2E8F0),
    surfaceVariant = Color(0xFF1F2630),
    onSurfaceVariant = Color(0xFFA8B3C2),
    surfaceContainer = Color(0xFF1A2029),
    outline = Color(0xFF3A4452),
    error = Color(0xFFF87171),
    errorContainer = Color(0xFF3B1414),
    onErrorContainer = Color(0xFFFECACA),
)

/** 应用主题：深色配色 + Material 3 默认字体层级；等宽数据另见 [monoDataStyle] */
@Composable
fun ShellPilotTheme(content: @Composable () -> Unit) {
    // Typography() keeps every Material 3 default style; the JetBrains Mono styles below are
    // applied per text, not through the theme.
    MaterialTheme(colorScheme = DarkColors, typography = Typography()) {
        // Screens draw on transparent scaffolds, so the default content colour is set here.
        CompositionLocalProvider(LocalContentColor provides DarkColors.onBackground, content = content)
    }
}

/** 等宽字体（res/font 中的 jetbrains_mono_*） */
val JetBrainsMono = FontFamily(
    Font(R.font.jetbrains_mono_regular, FontWeight.Normal),
    Font(R.font.jetbrains_mono_bold, FontWeight.Bold),
)

/** 数字/地址等数据用的等宽小字 */
val monoDataStyle = TextStyle(fontFamily = JetBrainsMono, fontSize = 12.sp, lineHeight = 16.sp)

/** 等宽正文（日志、输出） */
val monoBodyStyle = TextStyle(fontFamily = JetBrainsMono, fontSize = 14.sp, lineHeight = 20.sp)

/** 比 onSurfaceVariant 更弱的第三级文字色 */
val ColorScheme.onSurfaceTertiary: Color
    /**
     * The receiver is unused: every ColorScheme gets the same colour here, and likewise for
     * warning below.
     */
    @Composable @ReadOnlyComposable get() = ShellPilotColors.tertiaryText

/** 警告色（未找到、待处理等） */
val ColorScheme.warning: Color
    @Composable @ReadOnlyComposable get() = ShellPilotColors.warning

/** 页面统一背景：当前配色的 background */
fun Modifier.appBackground(): Modifier = composed { background(MaterialTheme.colorScheme.background) }
