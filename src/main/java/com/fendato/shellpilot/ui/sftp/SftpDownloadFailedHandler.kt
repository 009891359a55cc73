package com.fendato.shellpilot.ui.sftp

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.fendato.shellpilot.R
import kotlinx.coroutines.CoroutineScope

/**
 * Called when a download fails. Shows an error toast with the error message
 * cut to at most 80 chars.
 */
fun SftpDownloadFailedHandler(error: String, context: Context, scope: CoroutineScope, snackbar: SnackbarHostState) {
    // Shorter errors pass through whole. take adds no ellipsis, so a cut can fall mid-word.
    showToast(scope, snackbar,
        context.getString(R.string.sftp_download_failed, error.take(80)))
}
