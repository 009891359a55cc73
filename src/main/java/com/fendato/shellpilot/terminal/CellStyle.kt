package com.fendato.shellpilot.terminal

import androidx.compose.ui.graphics.Color

/** 单格样式：前景、背景、加粗 */
internal data class CellStyle(val fg: Color, val bg: Color, val bold: Boolean)
