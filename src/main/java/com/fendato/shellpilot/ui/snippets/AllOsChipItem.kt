/*
 * Renders an OsChip inside a lazy list item for the no-filter choice; tapping it sends an empty
 * string through onSelectOs.
 */
package com.fendato.shellpilot.ui.snippets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.fendato.shellpilot.R

// Chip that clears the OS filter; selected while no OS is chosen.
internal class AllOsChipItem(
    private val selectedOs: String,
    private val onSelectOs: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // isBlank also counts whitespace-only values as unfiltered; remember keeps one click
        // lambda until onSelectOs changes.
        OsChip(
            stringResource(R.string.snippets_all),
            selectedOs.isBlank(),
            remember(onSelectOs) { { onSelectOs("") } },
        )
    }
}
