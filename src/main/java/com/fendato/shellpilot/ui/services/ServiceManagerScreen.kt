/*
 * Draws a screen for watching and controlling named service units on one chosen server. It shows
 * the selected unit state and sends every user action back through ServiceManagerViewModel:
 * setServers, selectServer, refresh, addUnit, removeUnit, performAction and dismissError. Only
 * three values stay local to the screen: the unit name being typed, the error from the last add
 * attempt, and the action waiting for confirmation. Pressing an action button only stores it, and
 * performAction runs only after the user confirms the dialog. ServiceRow decides the status dot,
 * the status label and which action buttons appear for each unit.
 */
package com.fendato.shellpilot.ui.services

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fendato.shellpilot.R
import com.fendato.shellpilot.data.Server
import com.fendato.shellpilot.ui.common.EmptyState
import com.fendato.shellpilot.ui.icons.ShellPilotIcons
import com.fendato.shellpilot.ui.theme.appBackground
import com.fendato.shellpilot.ui.theme.onSurfaceTertiary
import com.fendato.shellpilot.ui.theme.warning
import com.fendato.shellpilot.ui.theme.monoDataStyle

@Composable
fun ServiceManagerScreen(
    servers: List<Server>,
    onBack: () -> Unit,
    onOpenLog: (Server, String) -> Unit,
    vm: ServiceManagerViewModel = viewModel(),
    modifier: Modifier = Modifier,
) {
    // Recomposes whenever the view model emits a new uiState, so everything below reads one
    // consistent snapshot.
    val state by vm.uiState.collectAsState()
    // Only a successful add clears this, so a rejected name stays in the field for editing.
    var newUnit by remember { mutableStateOf("") }
    var addError by remember { mutableStateOf<String?>(null) }
    // Non-null means the confirmation dialog is open for this unit and action; setting it back to
    // null closes the dialog.
    var confirmTarget by remember { mutableStateOf<Pair<String, ServiceAction>?>(null) }

    // Keyed on servers, so setServers runs again whenever the list passed in stops being equal to
    // the previous one, and not on every recomposition.
    LaunchedEffect(servers) { vm.setServers(servers) }

    Scaffold(
        modifier = modifier.appBackground(),
        containerColor = Color.Transparent,
        topBar = {
            TopAppBar(
                title = { Text(text = stringResource(R.string.services_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    IconButton(onClick = { vm.refresh() }, enabled = !state.loading) {
                        Icon(painterResource(ShellPilotIcons.refresh), contentDescription = null)
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Drawn above both branches, so loading is visible even when the empty state is shown.
            if (state.loading) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }

            // With no servers, the chips, banner, unit list and add field are all replaced by this
            // empty state.
            if (servers.isEmpty()) {
                EmptyState(
                    icon = ShellPilotIcons.server,
                    title = stringResource(R.string.services_no_server_title),
                    description = stringResource(R.string.services_no_server_desc),
                )
            } else {
                // 服务器切换行
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    for (server in servers) {
                        // Compares by id rather than by whole Server equality, so the chip stays
                        // highlighted even if other fields of the same server change.
                        val selected = state.server?.id == server.id
                        Box(
                            Modifier
                                .clip(CircleShape)
                                .background(
                                    if (selected) MaterialTheme.colorScheme.primaryContainer
                                    else MaterialTheme.colorScheme.surfaceContainer
                                )
                                .clickable { vm.selectServer(server) }
                                .padding(horizontal = 14.dp, vertical = 8.dp),
                        ) {
                            Text(
                                text = server.name,
                                color = if (selected) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    }
                }
                // Shown in addition to the list, and the same flag also suppresses the error
                // dialog further down.
                if (state.noCredentials) {
                    NoCredentialsBanner()
                }
                // The unit list and the add field appear only once the view model has a selected
                // server; the Server captured here is the one passed to onOpenLog.
                state.server?.let { selected ->
                    LazyColumn(
                        Modifier.weight(1f),
                    ) {
                        // The unit name is the item key, so state.units must not hold duplicates,
                        // because LazyColumn rejects repeated keys. busy marks the one row whose
                        // action is running, while anyBusy disables the buttons on every row
                        // during that time.
                        items(state.units, key = { it }) { unit ->
                            ServiceRow(
                                unit = unit,
                                status = state.statuses[unit],
                                busy = state.actionUnit == unit,
                                anyBusy = state.actionUnit != null,
                                onOpenLog = { onOpenLog(selected, unit) },
                                onAction = { action -> confirmTarget = unit to action },
                                onRemove = { vm.removeUnit(unit) },
                            )
                        }

                        // A single placeholder line stands in for the list when the selected
                        // server has no units.
                        if (state.units.isEmpty()) {
                            item {
                                Box(Modifier.fillMaxWidth()) {
                                    Text(
                                        text = stringResource(R.string.services_empty_list),
                                        color = MaterialTheme.colorScheme.onSurfaceTertiary,
                                        style = MaterialTheme.typography.bodySmall,
                                        modifier = Modifier.padding(16.dp),
                                    )
                                }
                            }
                        }
                        item { Box(Modifier.fillMaxWidth()) {} }
                    }

                    // Placed after the LazyColumn, which takes weight(1f), so the add field sits
                    // below the remaining list height instead of scrolling with it.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            OutlinedTextField(
                                value = newUnit,
                                onValueChange = { newUnit = it; addError = null },
                                modifier = Modifier.weight(1f),
                                label = { Text(text = stringResource(R.string.services_new_name)) },
                                singleLine = true,
                            )
                            Spacer(Modifier.width(8.dp))
                            // addUnit returns null on success or a message on failure. On success
                            // the field is emptied; on failure the message is shown under the
                            // field and the typed text is kept.
                            Button(onClick = {
                                val err = vm.addUnit(newUnit)
                                if (err == null) { newUnit = ""; addError = null } else addError = err
                            }) {
                                Text(text = stringResource(R.string.services_add))
                            }
                        }
                        addError?.let { err ->
                            Text(
                                text = err,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.padding(top = 4.dp),
                            )
                        }
                    }
                }
            }
        }
    }

    // Cancel and an outside dismiss only clear confirmTarget. Confirm calls performAction first
    // and then closes the dialog.
    confirmTarget?.let { (unit, action) ->
        AlertDialog(
            onDismissRequest = { confirmTarget = null },
            dismissButton = {
                TextButton(onClick = { confirmTarget = null }) {
                    Text(text = stringResource(R.string.common_cancel))
                }
            },
            confirmButton = {
                TextButton(onClick = { vm.performAction(unit, action); confirmTarget = null }) {
                    Text(
                        text = stringResource(action.labelRes),
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            },
            title = {
                Text(
                    text = stringResource(
                        R.string.services_confirm_action,
                        stringResource(action.labelRes),
                    ),
                )
            },
            text = {
                Text(
                    text = stringResource(
                        R.string.services_confirm_text,
                        state.server?.name ?: "",
                        action.systemctlVerb,
                        unit,
                    ),
                )
            },
        )
    }

    // Hidden while noCredentials is true, because the banner already covers that case. The error
    // then stays in state, since dismissError is only reached through this dialog.
    state.error?.let { err ->
        if (!state.noCredentials) {
            AlertDialog(
                onDismissRequest = { vm.dismissError() },
                confirmButton = {
                    TextButton(onClick = { vm.dismissError() }) {
                        Text(text = stringResource(R.string.common_ok), color = MaterialTheme.colorScheme.primary)
                    }
                },
                title = { Text(text = stringResource(R.string.services_error_title)) },
                text = {
                    Text(text = err, style = monoDataStyle, modifier = Modifier.verticalScroll(rememberScrollState()))
                },
            )
        }
    }
}

/**
 * The outer padding gives a margin outside the rounded clip, and the inner padding spaces the text
 * inside the coloured background.
 */
@Composable
private fun NoCredentialsBanner() {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceContainer)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Text(
            text = stringResource(R.string.services_no_credentials),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun serviceStatusText(status: ServiceStatus): String = when {
    status.notFound -> stringResource(R.string.services_status_not_found)
    status.activeState == "active" -> stringResource(R.string.services_status_active)
    status.activeState == "failed" -> stringResource(R.string.services_status_failed)
    status.activeState == "inactive" -> stringResource(R.string.services_status_inactive)
    status.activeState == "activating" -> stringResource(R.string.services_status_activating)
    status.activeState == "deactivating" -> stringResource(R.string.services_status_deactivating)
    else -> status.activeState
}

/**
 * Each ServiceRow shows one unit. Tapping the row opens its log, the close icon removes it, and
 * the action buttons only report the chosen action upward; they do not run anything themselves.
 */
@Composable
private fun ServiceRow(
    unit: String,
    status: ServiceStatus?,
    busy: Boolean,
    anyBusy: Boolean,
    onOpenLog: () -> Unit,
    onAction: (ServiceAction) -> Unit,
    onRemove: () -> Unit,
) {
    // A null status (not loaded yet) and any state other than active or failed share the tertiary
    // grey. The same colour is used for the status text, so dot and label always match.
    val dotColor = when {
        status == null -> MaterialTheme.colorScheme.onSurfaceTertiary
        status.notFound -> MaterialTheme.colorScheme.warning
        status.activeState == "active" -> MaterialTheme.colorScheme.primary
        status.activeState == "failed" -> MaterialTheme.colorScheme.error
        else -> MaterialTheme.colorScheme.onSurfaceTertiary
    }

    // The whole row opens the log, but the remove IconButton handles its own clicks, so tapping it
    // calls onRemove only.
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpenLog)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(dotColor))
            Spacer(Modifier.width(10.dp))
            Text(
                text = unit,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = monoDataStyle,
            )
            // An ellipsis stands in until the status for this unit has been loaded.
            Text(
                text = if (status != null) serviceStatusText(status) else "…",
                color = dotColor,
                style = MaterialTheme.typography.bodySmall,
            )
            IconButton(onClick = onRemove, modifier = Modifier.size(32.dp)) {
                Icon(painterResource(ShellPilotIcons.close), contentDescription = null)
            }
        }

        // 起始 18dp（8dp 圆点 + 10dp 间距）让按钮与单元名左对齐。
        val actions = when {
            // Unknown or missing units get no buttons, so the action row is skipped entirely.
            // Active units offer RESTART and STOP. Every other state, for example "failed" or
            // "inactive", offers START and RESTART.
            status == null || status.notFound -> emptyList()
            status.activeState == "active" -> listOf(ServiceAction.RESTART, ServiceAction.STOP)
            else -> listOf(ServiceAction.START, ServiceAction.RESTART)
        }
        if (actions.isNotEmpty()) {
            Row(
                Modifier.padding(start = 18.dp, top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // While this row's action runs, its buttons are replaced by a spinner and a
                // running label, so the same action cannot be pressed twice.
                if (busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                    )
                    Text(
                        text = stringResource(R.string.services_running),
                        color = MaterialTheme.colorScheme.onSurfaceTertiary,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.align(Alignment.CenterVertically),
                    )
                } else {
                    // Disabled while any row is busy, so the screen allows at most one pending
                    // action at a time.
                    for (action in actions) {
                        OutlinedButton(
                            onClick = { onAction(action) },
                            modifier = Modifier.height(36.dp),
                            enabled = !anyBusy,
                        ) {
                            Text(
                                text = stringResource(action.labelRes),
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    }
                }
            }
        }
    }
}
