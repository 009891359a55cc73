/*
 * Renders one OsChip for the combined Rocky, RHEL and Alma group; its label is also the filter
 * value sent to onSelectOs.
 */
package com.fendato.shellpilot.ui.snippets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class RockyOsChipItem(
    private val selectedOs: String,
    private val onSelectOs: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The whole string, spaces and slashes included, must equal selectedOs for the chip to
        // show as selected.
        OsChip(
            "Rocky / RHEL / Alma",
            selectedOs == "Rocky / RHEL / Alma",
            remember(onSelectOs) { { onSelectOs("Rocky / RHEL / Alma") } },
        )
    }
}
