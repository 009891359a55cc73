/*
 * Renders an OsChip labelled from the snippets_os_common resource; tapping it sends the literal OS
 * value "common" through onSelectOs.
 */
package com.fendato.shellpilot.ui.snippets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.fendato.shellpilot.R

internal class CommonOsChipItem(
    private val selectedOs: String,
    private val onSelectOs: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The match is exact and case-sensitive, so "Common" would not select this chip; remember
        // reuses the click lambda until onSelectOs changes.
        OsChip(
            stringResource(R.string.snippets_os_common),
            selectedOs == "common",
            remember(onSelectOs) { { onSelectOs("common") } },
        )
    }
}
