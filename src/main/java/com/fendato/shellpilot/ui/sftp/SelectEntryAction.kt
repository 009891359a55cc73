package com.fendato.shellpilot.ui.sftp

import androidx.compose.runtime.MutableState

internal class SelectEntryAction(
    private val selectionMode: Boolean,
    private val entry: SftpEntry,
    private val selectedPathsState: MutableState<Set<String>>,
) : () -> Unit {
    /**
     * In selection mode this does nothing; selectionMode is fixed at construction, not read live.
     */
    override fun invoke() {
        // Outside selection mode, start a new selection with only this entry
        if (!selectionMode) selectedPathsState.value = setOf(entry.path)
    }
}
