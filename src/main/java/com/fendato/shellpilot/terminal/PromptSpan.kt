package com.fendato.shellpilot.terminal

import androidx.compose.ui.graphics.Color

/** prompt 高亮段：[start, end) 区间 + 该段前景色。 */
internal data class PromptSpan(val start: Int, val end: Int, val color: Color)
