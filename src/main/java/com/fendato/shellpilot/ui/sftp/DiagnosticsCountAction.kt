/*
 * Counts the entries listed in the remote current directory over a new SFTP session; a failed open
 * throws from getOrThrow.
 */
package com.fendato.shellpilot.ui.sftp

import com.fendato.shellpilot.ssh.SshConnectionManager
import kotlinx.coroutines.CoroutineScope

internal class DiagnosticsCountAction(private val manager: SshConnectionManager) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int {
        val client = manager.openSftp().getOrThrow()
        try {
            return client.ls(".").size
        } finally {
            // Errors from close are swallowed.
            runCatching { client.close() }
        }
    }
}
