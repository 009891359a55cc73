package com.fendato.shellpilot.ui.sftp

import java.io.OutputStream

import net.schmizz.sshj.sftp.SFTPClient

internal suspend fun SFTPClient.downloadEntry(entry: SftpEntry, out: OutputStream): Long {
    val rf = open(entry.path)
    // Closes both streams, including the caller's, and the remote file, and returns bytes copied.
    return rf.use { rf.RemoteFileInputStream().use { ins ->
        out.use { ins.copyTo(it) }
    } }
}
