/*
 * Renders an OsChip where the label, the selection test and the value sent to onSelectOs are all
 * the literal "Hysteria2".
 */
package com.fendato.shellpilot.ui.snippets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class Hysteria2OsChipItem(
    private val selectedOs: String,
    private val onSelectOs: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Selected only when selectedOs equals that string exactly, case included.
        OsChip(
            "Hysteria2",
            selectedOs == "Hysteria2",
            remember(onSelectOs) { { onSelectOs("Hysteria2") } },
        )
    }
}
