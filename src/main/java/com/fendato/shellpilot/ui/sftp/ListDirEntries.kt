/*
 * Returns sftpLs's result for the given client and target path.
 */
package com.fendato.shellpilot.ui.sftp

import net.schmizz.sshj.sftp.SFTPClient

internal suspend fun SftpViewModel.listDirEntries(client: SFTPClient, target: String): List<SftpEntry> =
    sftpLs(client, target)
