/*
 * Binds the bridge and direct-line state so handleDelete can be handed around as a no-argument
 * callback.
 */
package com.fendato.shellpilot.terminal

import androidx.compose.runtime.MutableState

internal class HandleDeleteAction(
    private val bridge: TerminalBridge,
    private val directLineKnown: MutableState<Boolean>,
    private val directLine: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        handleDelete(bridge, directLineKnown, directLine)
    }
}
