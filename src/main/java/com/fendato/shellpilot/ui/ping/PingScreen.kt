/*
 * Compose screen that takes a host name, asks PingViewModel to ping it, and shows a progress line,
 * an empty state or the finished result. PingScreen keeps the typed text in its own local state,
 * while progress and results come only from viewModel.uiState, which is read on every
 * recomposition. A non-blank initialHost starts a ping without user input. The keyboard Done
 * action and the button both call ping, and neither does so for blank text. PingResultView shows
 * either a single error line, worded by pingErrorText, or a reachability header, packet statistics
 * and per-reply times, drawn as StatRow lines with times from formatMs.
 */
package com.fendato.shellpilot.ui.ping

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.fendato.shellpilot.R
import com.fendato.shellpilot.ui.common.EmptyState
import com.fendato.shellpilot.ui.common.SectionTitle
import com.fendato.shellpilot.ui.icons.ShellPilotIcons
import com.fendato.shellpilot.ui.theme.appBackground
import com.fendato.shellpilot.ui.theme.monoDataStyle
import com.fendato.shellpilot.ui.theme.onSurfaceTertiary

/**
 * The viewModel default comes from the viewModel() lookup, so callers normally pass only
 * initialHost and onBack.
 */
@Composable
fun PingScreen(
    initialHost: String?,
    onBack: () -> Unit,
    viewModel: PingViewModel = viewModel(),
) {
    // Null initialHost starts the field empty. Plain remember has no keys, so a later initialHost
    // does not overwrite what the user typed.
    var host by remember { mutableStateOf(initialHost.orEmpty()) }
    val uiState = viewModel.uiState

    // Keyed on initialHost, this runs on first composition and again only when initialHost
    // changes. A null or blank value starts nothing and leaves the empty state showing.
    LaunchedEffect(initialHost) {
        if (!initialHost.isNullOrBlank()) {
            viewModel.ping(initialHost)
        }
    }

    // The Scaffold and top bar are transparent so appBackground shows through. In the Column
    // below, imePadding is applied before verticalScroll so the keyboard shrinks the scrollable
    // area instead of covering it.
    Scaffold(
        modifier = Modifier.appBackground(),
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.ping_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            painter = painterResource(ShellPilotIcons.back),
                            contentDescription = stringResource(R.string.common_back),
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
        containerColor = Color.Transparent,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            Row(
                modifier = Modifier.padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The Uri keyboard type suits host names. ImeAction.Done maps the keyboard's
                // action key to the onDone handler below.
                OutlinedTextField(
                    value = host,
                    onValueChange = { host = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text(stringResource(R.string.ping_input_hint)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Uri,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = {
                        if (host.isNotBlank()) {
                            // The same blank check as the button, so whitespace-only input never
                            // reaches ping. The text is passed untrimmed.
                            viewModel.ping(host)
                        }
                    }),
                )
                Spacer(modifier = Modifier.width(12.dp))
                // The button is disabled while a ping is running or the field is blank. onClick
                // still repeats the blank check.
                Button(
                    onClick = {
                        if (host.isNotBlank()) {
                            viewModel.ping(host)
                        }
                    },
                    modifier = Modifier.height(48.dp),
                    enabled = host.isNotBlank() && !uiState.running,
                ) {
                    Text(stringResource(R.string.ping_run))
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Order matters here. running is checked first, so an older result is hidden while a
            // new ping runs. The empty state appears only when nothing is running and no result
            // exists.
            when {
                uiState.running -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp))
                        Spacer(modifier = Modifier.width(12.dp))
                        // The name comes from the in-flight result when there is one, otherwise
                        // from the trimmed field, so typing " host " shows "host".
                        Text(
                            text = stringResource(
                                R.string.ping_pinging,
                                uiState.result?.host ?: host.trim(),
                            ),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                // The compiler cannot smart-cast a property read such as uiState.result, so the
                // else branch asserts non-null. This branch has already excluded null.
                uiState.result == null -> EmptyState(
                    icon = ShellPilotIcons.diagnostics,
                    title = stringResource(R.string.ping_empty_title),
                    description = stringResource(R.string.ping_empty_desc),
                )
                else -> PingResultView(result = uiState.result!!)
            }

            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

@Composable
private fun PingResultView(result: PingResult) {
    // An error outranks every other field. The early return skips the header, the statistics and
    // the replies.
    if (result.error != null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                painter = painterResource(ShellPilotIcons.errorCircle),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.error,
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = pingErrorText(result.error),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        return
    }

    // reachable picks the icon, the tint and the label together, so all three always agree.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            painter = painterResource(
                if (result.reachable) ShellPilotIcons.checkCircle else ShellPilotIcons.errorCircle,
            ),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = if (result.reachable) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = stringResource(
                if (result.reachable) R.string.ping_reachable else R.string.ping_unreachable,
            ),
            color = if (result.reachable) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.titleMedium,
        )
        val resolved = result.resolvedIp
        // The resolved address is shown only when it differs from the host text, so a host entered
        // as a literal address is not printed twice.
        if (resolved != null && resolved != result.host) {
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = resolved,
                color = MaterialTheme.colorScheme.onSurfaceTertiary,
                style = monoDataStyle,
            )
        }
    }

    SectionTitle(title = stringResource(R.string.ping_statistics), topPadding = 16.dp)
    // transmitted comes before received, and this order must match the placeholders in
    // ping_packets_value.
    StatRow(
        label = stringResource(R.string.ping_packets),
        value = stringResource(
            R.string.ping_packets_value,
            result.transmitted,
            result.received,
        ),
    )
    // Loss colour: exactly 0 is primary, any value below 100 is neutral (negative values
    // included), and 100 or more is error.
    StatRow(
        label = stringResource(R.string.ping_packet_loss),
        value = stringResource(R.string.ping_loss_value, result.lossPercent),
        valueColor = when {
            result.lossPercent == 0 -> MaterialTheme.colorScheme.primary
            result.lossPercent < 100 -> MaterialTheme.colorScheme.onSurfaceVariant
            else -> MaterialTheme.colorScheme.error
        },
    )
    // With no average, a "--" placeholder is shown in its place.
    StatRow(
        label = stringResource(R.string.ping_average),
        value = result.avgMs?.let { formatMs(it) } ?: "--",
    )
    // Min and max are shown only as a pair. If either is null the row falls back to "--".
    StatRow(
        label = stringResource(R.string.ping_min_max),
        value = if (result.minMs != null && result.maxMs != null) {
            "${formatMs(result.minMs)} / ${formatMs(result.maxMs)}"
        } else {
            "--"
        },
    )

    // Labels number list positions from 1, not packet sequence numbers. If replyTimesMs holds only
    // answered packets, a lost packet leaves no gap, so replies to packets 1 and 3 show as 1 and
    // 2.
    if (result.replyTimesMs.isNotEmpty()) {
        SectionTitle(title = stringResource(R.string.ping_replies))
        result.replyTimesMs.forEachIndexed { index, ms ->
            StatRow(
                label = stringResource(R.string.ping_seq, index + 1),
                value = formatMs(ms),
            )
        }
    } else {
        // The Replies title always appears. An empty list gets a placeholder line instead of rows.
        SectionTitle(title = stringResource(R.string.ping_replies))
        Text(
            text = stringResource(R.string.ping_no_replies),
            modifier = Modifier.padding(horizontal = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceTertiary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * The label takes all spare width through weight(1f), so the value sits right-aligned at its
 * natural width. The monospace value style keeps digits lined up from row to row. A null
 * valueColor falls back to onSurface.
 */
@Composable
private fun StatRow(
    label: String,
    value: String,
    valueColor: Color? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = value,
            color = valueColor ?: MaterialTheme.colorScheme.onSurface,
            style = TextStyle(
                fontFamily = FontFamily.Monospace,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            ),
        )
    }
}

@Composable
private fun pingErrorText(error: String): String = when {
    error == "invalid_host" -> stringResource(R.string.ping_error_invalid_host)
    error == "cannot_resolve" -> stringResource(R.string.ping_error_cannot_resolve)
    error == "ipv6_unsupported" -> stringResource(R.string.ping_error_ipv6_unsupported)
    error == "ping_failed" -> stringResource(R.string.ping_error_failed)
    error == "ping_unavailable" -> stringResource(R.string.ping_error_unavailable)
    error == "timeout" -> stringResource(R.string.ping_error_timeout)
    error == "network_unreachable" -> stringResource(R.string.ping_error_network_unreachable)
    error == "address_family_error" -> stringResource(R.string.ping_error_address_family)
    // The prefix includes the colon, so the plain "ping_failed" code can never reach this branch.
    // For example, "ping_failed_detail:socket closed" puts "socket closed" into the string.
    error.startsWith("ping_failed_detail:") -> stringResource(
        R.string.ping_error_failed_detail,
        error.removePrefix("ping_failed_detail:"),
    )
    else -> error
}

/**
 * Two decimals below 10 ms, one at or above: 3.456 gives "3.46 ms" and 12.34 gives "12.3 ms". The
 * branch is chosen before rounding, so 9.996 gives "10.00 ms". String.format uses the default
 * locale, so the decimal separator may be a comma.
 */
private fun formatMs(ms: Double): String =
    if (ms < 10.0) "%.2f ms".format(ms) else "%.1f ms".format(ms)
