package com.fendato.shellpilot.ui.sftp

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.fendato.shellpilot.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Navigates into the entry when it's a directory; otherwise reads the file's
 * text and, on success, marks it as the entry being edited.
 */
fun SftpOpenEntryAction(entry: SftpEntry, vm: SftpViewModel, scope: CoroutineScope, editingEntry: MutableState<SftpEntry?>, context: Context, snackbar: SnackbarHostState) {
    // Directories are entered directly and never read as text.
    if (entry.isDir) {
        vm.enterDir(entry)
    } else {
        // Open file for viewing/editing
        scope.launch {
            // The editor opens only after the read succeeds. On failure the error message is
            // capped at 100 chars, or a generic string is used when the message is null.
            vm.readText(entry.path).onSuccess {
                editingEntry.value = entry
            }.onFailure { e ->
                showToast(scope, snackbar,
                    e.message?.take(100) ?: context.getString(R.string.sftp_failed_to_open))
            }
        }
    }
}
