/*
 * A callback that marks one entry as the pending delete target in shared Compose state.
 */
package com.fendato.shellpilot.ui.sftp

import androidx.compose.runtime.MutableState

internal class SetDeleteTargetAction(
    private val entry: SftpEntry,
    private val deleteTargetState: MutableState<SftpEntry?>,
) : () -> Unit {
    override fun invoke() {
        deleteTargetState.value = entry
    }
}
