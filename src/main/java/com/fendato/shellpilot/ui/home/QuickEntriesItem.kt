/*
 * Shows one full-width, non-wrapping row of seven quick-entry buttons, each pairing an icon and a
 * label with one of the caller's callbacks.
 */
package com.fendato.shellpilot.ui.home

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.fendato.shellpilot.R
import com.fendato.shellpilot.ui.icons.ShellPilotIcons

// ---------- Quick entries ----------

@Composable
internal fun QuickEntriesRow(
    onFiles: () -> Unit,
    onSnippets: () -> Unit,
    onForwards: () -> Unit,
    onEventLog: () -> Unit,
    onPing: () -> Unit,
    onServices: () -> Unit,
    onCloudCone: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        // Every entry gets weight 1f, so the seven share the width equally, each taking a seventh
        // of what is left after 16dp of padding on each side.
        QuickEntry(ShellPilotIcons.folder, stringResource(R.string.home_entry_files), onFiles, Modifier.weight(1f))
        QuickEntry(ShellPilotIcons.code, stringResource(R.string.home_entry_snippets), onSnippets, Modifier.weight(1f))
        QuickEntry(ShellPilotIcons.forward, stringResource(R.string.home_entry_forwarding), onForwards, Modifier.weight(1f))
        QuickEntry(ShellPilotIcons.log, stringResource(R.string.home_entry_logs), onEventLog, Modifier.weight(1f))
        QuickEntry(ShellPilotIcons.diagnostics, stringResource(R.string.home_entry_ping), onPing, Modifier.weight(1f))
        QuickEntry(ShellPilotIcons.power, stringResource(R.string.home_entry_services), onServices, Modifier.weight(1f))
        // Unlike the other labels, this one is the literal text "VPS" rather than a string
        // resource.
        QuickEntry(ShellPilotIcons.server, "VPS", onCloudCone, Modifier.weight(1f))
    }
}
