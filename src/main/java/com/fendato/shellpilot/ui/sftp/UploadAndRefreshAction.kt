/*
 * Uploads a picked stream to the current remote directory, over exec in exec-only state and over
 * SFTP otherwise, then refreshes the listing.
 */
package com.fendato.shellpilot.ui.sftp

import com.fendato.shellpilot.util.SpLog
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope

internal class UploadAndRefreshAction(
    private val input: InputStream,
    private val model: SftpViewModel,
    private val fileName: String,
) : suspend (CoroutineScope) -> Result<Unit> {
    override suspend fun invoke(scope: CoroutineScope): Result<Unit> {
        // Any failure, including reading the stream, becomes a failed Result.
        val result = runCatching {
            val bytes = input.use { it.readBytes() }
            if (model._uiState.value.execOnly) {
                model.execWriteBytes(model.joinPath(model._uiState.value.path, fileName), bytes)
            } else {
                model.withSftp(UploadAction(model, fileName, bytes))
            }
            SpLog.i("SFTP", "uploaded $fileName")
        }
        // Runs after both success and failure.
        model.refresh()
        return result
    }
}
