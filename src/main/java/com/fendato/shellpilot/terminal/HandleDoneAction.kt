/*
 * Holds the connection flag, direct-line state, history state, database, coroutine scope and
 * bridge. It exposes them as a no-argument callback that forwards everything to handleDone.
 */
package com.fendato.shellpilot.terminal

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.fendato.shellpilot.data.ShellPilotDatabase

import kotlinx.coroutines.CoroutineScope

internal class HandleDoneAction(
    private val directLineKnown: MutableState<Boolean>,
    private val connected: State<Boolean>,
    private val directLine: MutableState<String>,
    private val scope: CoroutineScope,
    private val composeHistory: MutableState<List<String>>,
    private val historyIndex: MutableState<Int>,
    private val db: ShellPilotDatabase,
    private val bridge: TerminalBridge,
) : () -> Unit {
    override fun invoke() {
        // connected is handed on as read-only State<Boolean> beside the writable directLineKnown,
        // and naming each argument keeps these Boolean holders from being swapped.
        handleDone(
            directLineKnown = directLineKnown,
            connected = connected,
            directLine = directLine,
            scope = scope,
            composeHistory = composeHistory,
            historyIndex = historyIndex,
            db = db,
            bridge = bridge,
        )
    }
}
