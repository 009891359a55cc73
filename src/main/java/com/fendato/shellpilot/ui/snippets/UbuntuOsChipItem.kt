/*
 * Renders one OsChip for the combined Ubuntu and Debian group; its label is also the filter value
 * sent to onSelectOs.
 */
package com.fendato.shellpilot.ui.snippets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class UbuntuOsChipItem(
    private val selectedOs: String,
    private val onSelectOs: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Selected only when selectedOs equals the full label exactly; remember keeps the click
        // lambda stable.
        OsChip(
            "Ubuntu / Debian",
            selectedOs == "Ubuntu / Debian",
            remember(onSelectOs) { { onSelectOs("Ubuntu / Debian") } },
        )
    }
}
