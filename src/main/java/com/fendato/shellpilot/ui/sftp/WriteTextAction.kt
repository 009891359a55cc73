/*
 * Saves text to a remote path as UTF-8, creating the file or truncating it first.
 */
package com.fendato.shellpilot.ui.sftp

import java.io.ByteArrayInputStream
import java.util.EnumSet
import net.schmizz.sshj.sftp.OpenMode
import net.schmizz.sshj.sftp.SFTPClient

internal class WriteTextAction(
    private val path: String,
    private val content: String,
) : suspend (SFTPClient) -> Long {
    override suspend fun invoke(c: SFTPClient): Long {
        val f = c.open(path, EnumSet.of(OpenMode.WRITE, OpenMode.CREAT, OpenMode.TRUNC))
        // Returns the encoded byte count, so "é" yields 2, not 1; the handle and the stream are
        // both closed.
        return f.use { f.RemoteFileOutputStream().use { out ->
            ByteArrayInputStream(content.toByteArray(Charsets.UTF_8)).use { inp ->
                inp.copyTo(out)
            }
        } }
    }
}
