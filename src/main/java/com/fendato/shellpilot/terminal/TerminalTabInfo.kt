package com.fendato.shellpilot.terminal

/** 终端页多标签的单个标签信息。 */
data class TerminalTabInfo(val id: Long, val serverName: String)
