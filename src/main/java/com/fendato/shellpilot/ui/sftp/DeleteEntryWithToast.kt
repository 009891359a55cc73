/*
 * Deletes an SFTP entry through the view model and shows the outcome as a snackbar message.
 */
package com.fendato.shellpilot.ui.sftp

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.fendato.shellpilot.R
import kotlinx.coroutines.CoroutineScope

internal suspend fun deleteEntry(
    vm: SftpViewModel,
    entry: SftpEntry,
    context: Context,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    // The failure text holds at most the first 80 characters of the error message, or null when
    // the error has no message.
    vm.delete(entry).onSuccess {
        showToast(scope, snackbar, context.getString(R.string.sftp_deleted))
    }.onFailure { e ->
        showToast(
            scope,
            snackbar,
            context.getString(R.string.sftp_delete_failed, e.message?.take(80)),
        )
    }
}
