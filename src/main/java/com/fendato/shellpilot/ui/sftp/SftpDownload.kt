/*
 * Copies one remote entry into the device's public Downloads folder and reports the result through
 * two string callbacks. openPublicDownload picks a DownloadTarget: either a plain file or a
 * pending MediaStore row. downloadToPublic fills its stream on the IO dispatcher, then calls
 * commit on success or discard on any exception before rethrowing. Once withContext returns,
 * onDone or onError runs with the target label or the error text.
 */
package com.fendato.shellpilot.ui.sftp

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.material3.SnackbarHostState
import com.fendato.shellpilot.R
import com.fendato.shellpilot.util.SpLog
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 下载到公共「下载」目录：先直接写文件（Android 11+ 和 10 以下可以），写不了时在 Android 10+ 走 MediaStore。
 * 成功回调拿到目标路径，失败回调拿到错误文字（回调在调用方的协程里执行）。
 */
suspend fun downloadToPublic(
    context: Context,
    vm: SftpViewModel,
    entry: SftpEntry,
    onDone: (String) -> Unit,
    onError: (String) -> Unit,
) {
    val result = withContext(Dispatchers.IO) {
        runCatching {
            val target = openPublicDownload(context, entry.name)
            try {
                // In exec-only mode the whole file is read into memory through execReadBytes;
                // otherwise the SFTP session streams it into the target.
                if (vm._uiState.value.execOnly) {
                    val bytes = vm.execReadBytes(entry.path, null)
                    target.out.use { it.write(bytes) }
                } else {
                    vm.withSftp { it.downloadEntry(entry, target.out) }
                }
                // Commit has to follow a complete write; for MediaStore it is what makes the entry
                // visible.
                target.commit()
            } catch (e: Exception) {
                // Discard removes the partial file or row. Rethrowing lets runCatching record the
                // failure.
                target.discard()
                throw e
            }
            SpLog.i("SFTP", "downloaded ${entry.path} -> ${target.label}")
            target.label
        }
    }
    // Runs after withContext has returned, so both callbacks execute on the caller's dispatcher.
    result.onSuccess(onDone).onFailure { e ->
        SpLog.w("SFTP", "download ${entry.path} failed: ${e.message}")
        // Exceptions without a message fall back to a generic localized text.
        onError(e.message ?: context.getString(R.string.sftp_download_failed_plain))
    }
}

/** 成功时弹「已保存到 …」。 */
fun downloadNotifyCallback(context: Context, scope: CoroutineScope, snackbar: SnackbarHostState): (String) -> Unit =
    { destPath -> SftpDownloadedHandler(destPath, context, scope, snackbar) }

/** 失败时弹「下载失败：…」。 */
fun downloadErrorCallback(context: Context, scope: CoroutineScope, snackbar: SnackbarHostState): (String) -> Unit =
    { error -> SftpDownloadFailedHandler(error, context, scope, snackbar) }

/** 一个正在写的下载目标：写完 commit，失败 discard。 */
private class DownloadTarget(
    val out: OutputStream,
    val label: String,
    val commit: () -> Unit,
    val discard: () -> Unit,
)

private fun openPublicDownload(context: Context, name: String): DownloadTarget {
    /**
     * Android 10 goes straight to MediaStore. Other versions try a direct file first; if that
     * fails, below 10 the error is raised, and on 11+ it falls back to MediaStore.
     */
    val fileFirst = Build.VERSION.SDK_INT != Build.VERSION_CODES.Q
    if (fileFirst) {
        val viaFile = runCatching { openDownloadFile(name) }
        viaFile.getOrNull()?.let { return it }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw IllegalStateException(context.getString(R.string.sftp_could_not_create_download), viaFile.exceptionOrNull())
        }
    }
    return openDownloadMediaStore(context, name)
}

private fun openDownloadFile(name: String): DownloadTarget {
    val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    if (!dir.isDirectory && !dir.mkdirs()) error("cannot create $dir")
    // For "a.tar.gz" the base is "a.tar" and the extension is ".gz", so a clash gives "a.tar
    // (1).gz". For ".bashrc" or "README" the extension is empty, so a clash gives ".bashrc (1)" or
    // "README (1)".
    val base = name.substringBeforeLast('.', name)
    val ext = if (name.contains('.') && base.isNotEmpty()) "." + name.substringAfterLast('.') else ""
    var file = File(dir, name)
    var n = 1
    // n counts upward until a free name is found.
    while (file.exists()) file = File(dir, "${if (ext.isEmpty()) name else base} ($n)$ext").also { n++ }
    val out = FileOutputStream(file)
    // Commit does nothing because the file already sits at its final path.
    return DownloadTarget(out, file.absolutePath, commit = {}, discard = {
        runCatching { out.close() }
        file.delete()
    })
}

private fun openDownloadMediaStore(context: Context, name: String): DownloadTarget {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        throw IllegalStateException(context.getString(R.string.sftp_no_external_storage))
    }
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        // A pending row stays hidden from other apps until commit sets the flag back to 0.
        put(MediaStore.MediaColumns.IS_PENDING, 1)
    }
    val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
        ?: throw IllegalStateException(context.getString(R.string.sftp_could_not_create_download))
    val out = resolver.openOutputStream(uri)
    if (out == null) {
        // Deletes the just-inserted row so that no empty pending entry is left behind.
        resolver.delete(uri, null, null)
        throw IllegalStateException(context.getString(R.string.sftp_could_not_write_download))
    }
    // The label is a relative path, Download/name, not an absolute file path.
    return DownloadTarget(
        out,
        Environment.DIRECTORY_DOWNLOADS + "/" + name,
        commit = {
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        },
        discard = {
            runCatching { out.close() }
            runCatching { resolver.delete(uri, null, null) }
        },
    )
}
