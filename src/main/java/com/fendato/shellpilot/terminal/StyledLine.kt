/*
 * Holds one terminal row as text plus per-character styles, with a version counter.
 */
package com.fendato.shellpilot.terminal

/** 终端屏幕的一行：文本与逐字符样式 */
internal class StyledLine(val id: Long) {
    val text = StringBuilder()
    val styles = ArrayList<CellStyle>()

    /** 行级版本号 */
    var version: Long = 0
}
