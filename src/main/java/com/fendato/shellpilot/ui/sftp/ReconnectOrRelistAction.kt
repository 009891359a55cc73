package com.fendato.shellpilot.ui.sftp

import com.fendato.shellpilot.ssh.SshConnectionManager
import kotlinx.coroutines.CoroutineScope

internal class ReconnectOrRelistAction(
    private val manager: SshConnectionManager?,
    private val model: SftpViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Re-list over the live connection if there is one, otherwise attach first.
        if (manager != null && manager.isConnected) {
            // A blank current path is passed as null rather than as an empty string.
            model.openAndList(model._uiState.value.path.ifBlank { null })
        } else {
            model.attachAndList()
        }
    }
}
