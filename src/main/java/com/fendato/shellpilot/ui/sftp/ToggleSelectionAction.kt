/*
 * A callback that adds an entry's path to the selected set, or removes it if the path is already
 * there.
 */
package com.fendato.shellpilot.ui.sftp

import androidx.compose.runtime.MutableState

internal class ToggleSelectionAction(
    private val entry: SftpEntry,
    private val selectedPathsState: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // A new set is built and assigned because the held Set is read-only.
        selectedPathsState.value =
            if (selectedPathsState.value.contains(entry.path)) {
                selectedPathsState.value - entry.path
            } else {
                selectedPathsState.value + entry.path
            }
    }
}
