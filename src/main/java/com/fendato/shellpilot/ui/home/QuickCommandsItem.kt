/*
 * Lays out one chip for each entry in QuickCommands in a row that wraps. Clicking a chip picks a
 * server to run on, stores that server and the command in the caller's sheet state, then asks
 * QuickRunViewModel to run it.
 */
package com.fendato.shellpilot.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fendato.shellpilot.data.Server

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun QuickCommandsRow(
    servers: List<Server>,
    onlineIds: Set<Long>,
    quickRunVm: QuickRunViewModel,
    sheetServerState: MutableState<Server?>,
    sheetCommandState: MutableState<QuickCommand?>,
) {
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each chip's click lambda is remembered and rebuilt only when servers, onlineIds, the
        // command or the view model change; the two state holders are captured, not keyed.
        QuickCommands.forEach { cmd ->
            val onClick = remember(servers, onlineIds, cmd, quickRunVm) {
                {
                    val target = pickRunServer(servers, onlineIds)
                    // When pickRunServer returns null, the click does nothing: sheet state is left
                    // unchanged and nothing runs.
                    if (target != null) {
                        sheetServerState.value = target
                        sheetCommandState.value = cmd
                        quickRunVm.run(target, cmd)
                    }
                }
            }
            QuickCommandChip(cmd = cmd, onClick = onClick)
        }
    }
}
