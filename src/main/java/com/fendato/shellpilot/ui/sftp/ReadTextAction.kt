/*
 * Reads a whole remote file into a String over a supplied SFTP client, and refuses files larger
 * than 2 MiB before opening them.
 */
package com.fendato.shellpilot.ui.sftp

import com.fendato.shellpilot.R
import java.io.ByteArrayOutputStream
import net.schmizz.sshj.sftp.SFTPClient

internal class ReadTextAction(private val path: String, private val model: SftpViewModel) : suspend (SFTPClient) -> String {
    override suspend fun invoke(c: SFTPClient): String {
        val attrs = c.stat(path)
        // 2L * 1024 * 1024 is 2097152 bytes, so a file of exactly that size still passes.
        if (attrs.size > 2L * 1024 * 1024) {
            throw IllegalArgumentException(model.str(R.string.sftp_error_file_too_large))
        }
        val f = c.open(path)
        val out = ByteArrayOutputStream()
        f.use { f.RemoteFileInputStream().use { it.copyTo(out) } }
        return out.toString(Charsets.UTF_8.name())
    }
}
