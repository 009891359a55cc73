/*
 * Deletes a remote directory with rmdir, otherwise the file with rm.
 */
package com.fendato.shellpilot.ui.sftp

import net.schmizz.sshj.sftp.SFTPClient

internal suspend fun SFTPClient.deleteEntry(entry: SftpEntry) {
    if (entry.isDir) rmdir(entry.path) else rm(entry.path)
}
