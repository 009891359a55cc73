package com.fendato.shellpilot.ui.sftp

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.fendato.shellpilot.R
import kotlinx.coroutines.CoroutineScope

/**
 * Called after a file has been downloaded. Shows a confirmation toast with
 * the destination path.
 */
fun SftpDownloadedHandler(destPath: String, context: Context, scope: CoroutineScope, snackbar: SnackbarHostState) {
    // destPath goes into the format argument unshortened, so long paths show in full.
    showToast(scope, snackbar, context.getString(R.string.sftp_downloaded_to, destPath))
}
