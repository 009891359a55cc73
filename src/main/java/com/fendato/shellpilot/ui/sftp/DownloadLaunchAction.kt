/*
 * Wraps a file download as a no-argument callback, so a click handler can start it with callbacks
 * that report progress and errors through the snackbar.
 */
package com.fendato.shellpilot.ui.sftp

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DownloadLaunchAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val vm: SftpViewModel,
    private val entry: SftpEntry,
    private val snackbar: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once; the download runs in a new coroutine in scope and stops if that
        // scope is cancelled.
        scope.launch {
            downloadToPublic(
                context,
                vm,
                entry,
                downloadNotifyCallback(context, scope, snackbar),
                downloadErrorCallback(context, scope, snackbar),
            )
        }
    }
}
