/*
 * Changes an entry's permission bits via SFTP or a shell chmod, returning failures in the Result
 * and refreshing either way.
 */
package com.fendato.shellpilot.ui.sftp

import com.fendato.shellpilot.R
import com.fendato.shellpilot.ui.services.ServiceManagerViewModel
import com.fendato.shellpilot.util.SpLog

/** Run `chmod` via SFTP, or via the exec channel when [SftpUiState.execOnly] is set. */
internal suspend fun SftpViewModel.chmodEntry(perms: Int, entry: SftpEntry): Result<Unit> =
    runCatching {
        require(perms in 0..0xFFF) { str(R.string.sftp_error_invalid_perms) }
        // For example, 420 gives "644" for the shell command.
        val octal = perms.toString(8)
        if (_uiState.value.execOnly) {
            val m = mgr ?: error(str(R.string.sftp_error_ssh_not_connected))
            // 2>&1 captures chmod's error text, and the marker carries its exit status.
            val out = m.exec("chmod $octal ${shQuote(entry.path)} 2>&1; echo __EXIT__:\$?").getOrThrow()
            val (detail, code) = ServiceManagerViewModel.splitExitMarker(out)
            if (code != 0) {
                // Falls back to the exit code when output is blank, and is capped at 300
                // characters.
                error((detail.ifBlank { str(R.string.sftp_error_chmod_failed, code) }).take(300))
            }
        } else {
            withSftp { it.chmod(entry.path, perms) }
        }
        SpLog.i("SFTP", "chmod $octal ${entry.path}")
    }.also { refresh() }
