/*
 * Gathers the bridge, connection flag, compose text, history and draft state, direct-line state,
 * database and coroutine scope into one no-argument callback. Each invocation passes all of them
 * to sendCompose.
 */
package com.fendato.shellpilot.terminal

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.fendato.shellpilot.data.ShellPilotDatabase

import kotlinx.coroutines.CoroutineScope

internal class SendComposeAction(
    private val bridge: TerminalBridge,
    private val connected: State<Boolean>,
    private val composeText: MutableState<String>,
    private val scope: CoroutineScope,
    private val composeHistory: MutableState<List<String>>,
    private val historyIndex: MutableState<Int>,
    private val db: ShellPilotDatabase,
    private val directLine: MutableState<String>,
    private val directLineKnown: MutableState<Boolean>,
    private val historyDraft: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // composeText, directLine and historyDraft are all MutableState<String>, so passing
        // arguments by name is what keeps each one reaching its matching parameter.
        sendCompose(
            bridge = bridge,
            connected = connected,
            composeText = composeText,
            scope = scope,
            composeHistory = composeHistory,
            historyIndex = historyIndex,
            db = db,
            directLine = directLine,
            directLineKnown = directLineKnown,
            historyDraft = historyDraft,
        )
    }
}
