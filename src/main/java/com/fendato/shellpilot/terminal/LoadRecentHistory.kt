package com.fendato.shellpilot.terminal

import com.fendato.shellpilot.data.CommandHistory
import com.fendato.shellpilot.data.ShellPilotDatabase

/**
 * Loads the recent command history.
 *
 * 加载最近的历史命令。
 */
internal suspend fun loadRecentHistory(db: ShellPilotDatabase): List<CommandHistory> =
    db.commandHistoryDao().getRecent()
