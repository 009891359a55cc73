package com.fendato.shellpilot.ui.sftp

import java.io.OutputStream

import net.schmizz.sshj.sftp.SFTPClient

internal suspend fun SFTPClient.downloadEntry(entry: SftpEntry, out: OutputStream): Long {
    val rf = open(entry.path)
    // Closes both streams, including the caller's, and returns bytes copied.
    return rf.RemoteFileInputStream().use { ins ->
        out.use { ins.copyTo(it) }
    }
}
