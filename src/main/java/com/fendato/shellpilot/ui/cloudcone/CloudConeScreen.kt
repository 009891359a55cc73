/*
 * Shows the state of one VPS and lets the user reboot it, with the view model doing all the
 * loading, discovery and reboot work. The screen collects the view model's UI state and asks it to
 * refresh once on entry. It then shows one of three views: a prompt to configure, a prompt to
 * discover an instance, or the instance details with a reboot button. A reboot always passes
 * through a local confirmation dialog before the view model is called. Errors appear inline with a
 * retry button, and notices appear in a dialog that stays open until the view model clears them.
 */
package com.fendato.shellpilot.ui.cloudcone

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fendato.shellpilot.R
import com.fendato.shellpilot.cloudcone.CloudConeInfo
import com.fendato.shellpilot.cloudcone.CloudConeViewModel
import com.fendato.shellpilot.ui.common.EmptyState
import com.fendato.shellpilot.ui.icons.ShellPilotIcons
import com.fendato.shellpilot.ui.theme.monoDataStyle
import com.fendato.shellpilot.ui.theme.appBackground
import com.fendato.shellpilot.ui.theme.onSurfaceTertiary

// CloudCone VPS management: status card, reboot button, and a setup entry.
@Composable
fun CloudConeScreen(
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    vm: CloudConeViewModel = viewModel(),
    modifier: Modifier = Modifier
) {
    // Each new value the view model emits recomposes the screen, so every branch below reads this
    // same snapshot.
    val state by vm.uiState.collectAsState()
    // This flag lives only in this composition, not in the view model, so it controls the
    // confirmation dialog without the view model knowing the dialog exists.
    var showRebootConfirm by remember { mutableStateOf(false) }
    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition; it runs again only if the screen leaves composition and comes back.
    LaunchedEffect(Unit) { vm.refresh() }

    // The transparent container color lets the background applied through the modifier show behind
    // the content.
    Scaffold(
        modifier = modifier.appBackground(),
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.cloudcone_screen_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    IconButton(onClick = { vm.refresh() }) {
                        // This calls the same refresh as the launch effect. The button is not
                        // disabled while loading, so repeated taps reach the view model.
                        Icon(
                            painterResource(ShellPilotIcons.refresh),
                            contentDescription = stringResource(R.string.cloudcone_refresh)
                        )
                    }
                }
            )
        },
        containerColor = Color.Transparent
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            // The bar sits above whichever branch is shown, so it also appears during discovery on
            // the no-instance view.
            if (state.loading || state.discovering) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }

            val info = state.info
            // The order of the cases matters: configuration is checked first, then the instance
            // id, then the details. If an id exists but info is still null, no case matches, and
            // only the progress bar and any error are shown.
            when {
                !state.configured -> EmptyState(
                    icon = ShellPilotIcons.server,
                    title = stringResource(R.string.cloudcone_not_configured_title),
                    description = stringResource(R.string.cloudcone_not_configured_desc),
                    actionLabel = stringResource(R.string.cloudcone_go_settings),
                    onAction = onOpenSettings
                )
                // Here the app is configured but has no instance yet, so the main action starts
                // discovery rather than a refresh.
                state.instanceId == null -> {
                    EmptyState(
                        icon = ShellPilotIcons.server,
                        title = stringResource(R.string.cloudcone_no_instance_title),
                        description = stringResource(R.string.cloudcone_no_instance_desc),
                        actionLabel = stringResource(R.string.cloudcone_discover),
                        onAction = { vm.discover() }
                    )
                    // This gives a second way out of this branch, back to settings, for when
                    // discovery cannot succeed with the current credentials.
                    TextButton(
                        onClick = onOpenSettings,
                        modifier = Modifier.align(Alignment.CenterHorizontally)
                    ) { Text(stringResource(R.string.cloudcone_change_credentials)) }
                }
                info != null -> {
                    Spacer(Modifier.height(8.dp))
                    InfoCard(info)
                    Spacer(Modifier.height(16.dp))
                    // A tap only opens the confirmation dialog and never reboots directly. The
                    // button is disabled while a reboot is in progress, so a second request cannot
                    // start from here.
                    Button(
                        onClick = { showRebootConfirm = true },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        enabled = !state.rebooting,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.errorContainer,
                            contentColor = MaterialTheme.colorScheme.onErrorContainer
                        )
                    ) { Text(stringResource(R.string.cloudcone_reboot)) }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = stringResource(R.string.cloudcone_reboot_note),
                        color = MaterialTheme.colorScheme.onSurfaceTertiary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // The error is shown below whichever branch is active, including the configuration
            // prompts.
            state.error?.let {
                Spacer(Modifier.height(16.dp))
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The error is cleared before the refresh so the old text disappears at once; a
                // new failure would set a fresh error.
                TextButton(onClick = { vm.clearError(); vm.refresh() }) {
                    Text(stringResource(R.string.cloudcone_retry))
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }

    // The dialog is drawn outside the Scaffold so it overlays the whole screen. Confirming closes
    // the dialog before calling reboot, so it cannot be confirmed twice.
    if (showRebootConfirm) {
        AlertDialog(
            onDismissRequest = { showRebootConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showRebootConfirm = false
                    vm.reboot()
                }) { Text(stringResource(R.string.dialog_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { showRebootConfirm = false }) {
                    Text(stringResource(R.string.dialog_cancel))
                }
            },
            title = { Text(stringResource(R.string.cloudcone_reboot_confirm_title)) },
            text = { Text(stringResource(R.string.cloudcone_reboot_confirm_desc)) }
        )
    }

    // The dialog stays on screen as long as the state holds a message. Both dismissing and
    // confirming go through clearMessage, the only thing that closes it here.
    state.message?.let { msg ->
        AlertDialog(
            onDismissRequest = { vm.clearMessage() },
            confirmButton = {
                TextButton(onClick = { vm.clearMessage() }) {
                    Text(stringResource(R.string.dialog_confirm))
                }
            },
            title = { Text(stringResource(R.string.cloudcone_notice_title)) },
            text = { Text(msg) }
        )
    }
}

/**
 * Lays out the instance details as labelled rows in a rounded surface. A bandwidth section
 * follows, but only when both the used and total figures are known.
 */
@Composable
private fun InfoCard(info: CloudConeInfo) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        // A null status drops the row entirely; a non-null status is localized first, keeping
        // unknown codes as they are.
        InfoRow(stringResource(R.string.cloudcone_label_status), info.status?.let { statusText(it) })
        InfoRow(stringResource(R.string.cloudcone_label_hostname), info.hostname)
        InfoRow(stringResource(R.string.cloudcone_label_ip), info.mainIp)
        InfoRow(stringResource(R.string.cloudcone_label_os), info.template)
        // The core count is passed as a format argument to the string resource instead of being
        // joined to a fixed suffix.
        InfoRow(stringResource(R.string.cloudcone_label_cpu), info.cpu?.let { stringResource(R.string.cloudcone_cpu_cores, it) })
        // RAM and disk are shown as the raw number plus a literal unit, for example 4 becomes "4
        // GB".
        InfoRow(stringResource(R.string.cloudcone_label_ram), info.ramGb?.let { "$it GB" })
        InfoRow(stringResource(R.string.cloudcone_label_disk), info.diskGb?.let { "$it GB" })

        // Copying the values into locals lets the null check below smart-cast them for the format
        // call.
        val used = info.bandwidthUsedGb
        val total = info.bandwidthTotalTb
        if (used != null && total != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.cloudcone_label_bandwidth),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleSmall
            )
            Spacer(Modifier.height(8.dp))
            val percent = info.bandwidthUsagePercent
            // The percent is turned into a 0–1 fraction and clamped to that range. For example,
            // 42.7 gives 0.427, and 150 gives 1.5, which is clamped to 1. A null percent gives 0,
            // so the bar is drawn empty while the used/total text still appears.
            val fraction = percent?.let { (it / 100f).coerceIn(0f, 1f) } ?: 0f
            LinearProgressIndicator(
                progress = { fraction },
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(4.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The used amount and the total are passed to the format string exactly as the
                // info holds them, with no conversion here.
                Text(
                    text = stringResource(R.string.cloudcone_bandwidth_used, used, total),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = monoDataStyle
                )
                // The label truncates rather than rounds, so 42.7 shows as "42%". It is left out
                // when no percent is known, even though the bar is still drawn.
                if (percent != null) {
                    Text(
                        text = "${percent.toInt()}%",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = monoDataStyle
                    )
                }
            }
        }
    }
}

/**
 * Draws a label on the left and its value on the right. Returning early on null removes the whole
 * row, so missing fields leave no blank line in the card.
 */
@Composable
private fun InfoRow(label: String, value: String?) {
    if (value == null) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceTertiary,
            style = monoDataStyle
        )
        Text(
            text = value,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = monoDataStyle
        )
    }
}

// Localize the known instance status codes; unknown codes fall back to the raw string.
@Composable
private fun statusText(raw: String): String = when (raw.lowercase()) {
    "active" -> stringResource(R.string.cloudcone_status_active)
    "pending" -> stringResource(R.string.cloudcone_status_pending)
    "suspended" -> stringResource(R.string.cloudcone_status_suspended)
    "offline" -> stringResource(R.string.cloudcone_status_offline)
    else -> raw
}
