package com.fendato.shellpilot.ui.sftp

import com.fendato.shellpilot.ssh.SshConnectionManager

import net.schmizz.sshj.sftp.SFTPClient

/** Opens an SFTP client on the connection, throwing if that fails. */
internal suspend fun openSftpClient(m: SshConnectionManager): SFTPClient =
    m.openSftp().getOrThrow()
