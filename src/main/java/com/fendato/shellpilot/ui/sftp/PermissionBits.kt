package com.fendato.shellpilot.ui.sftp

import net.schmizz.sshj.sftp.SFTPClient

/** Permission bits of the entry (0–4095). */
internal suspend fun SFTPClient.permissionBits(entry: SftpEntry): Int =
    mode(entry.path).permissionsMask and 0xFFF
