package com.fendato.shellpilot.terminal

import androidx.compose.ui.text.AnnotatedString

/** 一帧可视行的 UI 快照（轻量）。 */
data class LineSnapshot(val id: Long, val text: AnnotatedString, val isCursorRow: Boolean, val cursorCol: Int)
