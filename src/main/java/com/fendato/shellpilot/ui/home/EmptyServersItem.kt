/*
 * Renders an empty-state block with the home screen's empty title, description and action label,
 * and its action button calls the supplied onAddServer callback.
 */
package com.fendato.shellpilot.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.fendato.shellpilot.R
import com.fendato.shellpilot.ui.common.EmptyState
import com.fendato.shellpilot.ui.icons.ShellPilotIcons

@Composable
internal fun EmptyServersItem(onAddServer: () -> Unit) {
    EmptyState(
        icon = ShellPilotIcons.server,
        title = stringResource(R.string.home_empty_title),
        description = stringResource(R.string.home_empty_desc),
        actionLabel = stringResource(R.string.home_empty_action),
        onAction = onAddServer,
    )
}
