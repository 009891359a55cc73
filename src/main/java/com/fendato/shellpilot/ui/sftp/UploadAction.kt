/*
 * Writes an in-memory byte array to the named file in the directory currently shown by the view
 * model, and replaces any existing content.
 */
package com.fendato.shellpilot.ui.sftp

import java.io.ByteArrayInputStream
import java.util.EnumSet
import net.schmizz.sshj.sftp.OpenMode
import net.schmizz.sshj.sftp.SFTPClient

internal class UploadAction(
    private val model: SftpViewModel,
    private val fileName: String,
    private val bytes: ByteArray,
) : suspend (SFTPClient) -> Long {
    /**
     * Returns the number of bytes copied, which is 0 for an empty array.
     */
    override suspend fun invoke(c: SFTPClient): Long {
        val p = model.joinPath(model._uiState.value.path, fileName)
        val f = c.open(p, EnumSet.of(OpenMode.WRITE, OpenMode.CREAT, OpenMode.TRUNC))
        return f.use { f.RemoteFileOutputStream().use { out ->
            ByteArrayInputStream(bytes).use { inp -> inp.copyTo(out) }
        } }
    }
}
