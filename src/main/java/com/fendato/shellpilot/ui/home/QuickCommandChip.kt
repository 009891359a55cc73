/*
 * Renders one quick command as a Material assist chip with a 16dp play icon and its localized
 * title, and chooses the server a quick command runs on. pickRunServer goes by list order: the
 * first server whose id is in the online set wins, otherwise the first server of all, and null
 * only for an empty list.
 */
package com.fendato.shellpilot.ui.home

import androidx.compose.foundation.layout.size
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.fendato.shellpilot.data.Server
import com.fendato.shellpilot.ui.icons.ShellPilotIcons

/** 一条快捷命令的按钮 */
@Composable
internal fun QuickCommandChip(cmd: QuickCommand, onClick: () -> Unit) {
    // The icon has no content description, so the chip's title text is what accessibility services
    // read.
    AssistChip(
        onClick = onClick,
        label = { Text(stringResource(cmd.titleRes)) },
        leadingIcon = {
            Icon(painterResource(ShellPilotIcons.play), contentDescription = null, modifier = Modifier.size(16.dp))
        },
    )
}

/** 快捷命令的目标：第一台在线的服务器，都不在线时取第一台；没有服务器时为 null。 */
internal fun pickRunServer(servers: List<Server>, onlineIds: Set<Long>): Server? =
    servers.firstOrNull { it.id in onlineIds } ?: servers.firstOrNull()
