/*
 * Builds the home-screen server card and the dialog that explains one of its gauges. ServerCard
 * shows an online dot, the name, user@host:port, latency or an offline label, and a last-connected
 * line from formatLastConnected. When stats is non-null it adds a row of four GaugeCells. Tapping
 * a cell reports a GaugeMetric through onGaugeClick, and the caller can then open
 * GaugeDetailsDialog for that metric. The dialog draws only the PerfStats it is passed, so it
 * shows newer numbers whenever the caller passes newer stats. DetailRow (label/value) and
 * DetailNote (footnote) are the shared building blocks of the dialog's content.
 */
package com.fendato.shellpilot.ui.home

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.fendato.shellpilot.R
import com.fendato.shellpilot.data.Server
import com.fendato.shellpilot.ui.icons.ShellPilotIcons
import com.fendato.shellpilot.ui.perf.PerfStats
import com.fendato.shellpilot.ui.perf.formatBytes
import com.fendato.shellpilot.ui.perf.formatRate
import com.fendato.shellpilot.ui.theme.ShellPilotColors
import com.fendato.shellpilot.ui.theme.monoDataStyle
import com.fendato.shellpilot.ui.theme.onSurfaceTertiary

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// ---------- Server card ----------

/**
 * 一台服务器的卡片：在线点、名称、地址、延迟、上次连接，有性能数据时再加四格仪表。
 * 点卡片连接，点仪表看该项详情。
 */
@Composable
internal fun ServerCard(
    server: Server,
    stats: PerfStats?,
    latencyMs: Long?,
    online: Boolean,
    lastConnectedMs: Long?,
    onClick: () -> Unit,
    onGaugeClick: (GaugeMetric) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The context is read here because formatLastConnected is a plain function and needs a Context
    // to resolve string resources.
    val context = LocalContext.current
    // The whole card calls onClick. Gauge cells have their own clickable, so a tap on a cell goes
    // to onGaugeClick instead.
    Card(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The 8dp status dot is terminal green when online and the tertiary text color
                // otherwise.
                Box(
                    Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(if (online) ShellPilotColors.terminalGreen else MaterialTheme.colorScheme.onSurfaceTertiary),
                )
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives the name and address all remaining width and lets them
                // ellipsize, so the latency or offline label at the right edge stays visible.
                Column(Modifier.weight(1f)) {
                    Text(
                        text = server.name,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = "${server.username}@${server.host}:${server.port}",
                        style = monoDataStyle,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // 有延迟显示毫秒；连不上显示离线；经跳板机在线但测不到延迟时不显示
                when {
                    // Latency is checked first, so a server with a latency value never shows the
                    // offline label, whatever online says.
                    latencyMs != null -> Text(
                        text = stringResource(R.string.terminal_session_latency, latencyMs),
                        style = monoDataStyle,
                        color = ShellPilotColors.terminalGreen,
                    )
                    !online -> Text(
                        text = stringResource(R.string.home_offline),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceTertiary,
                    )
                }
            }
            // This line is shown even without stats. A null or non-positive timestamp yields the
            // never-connected text.
            Text(
                text = formatLastConnected(context, lastConnectedMs),
                modifier = Modifier.padding(top = 6.dp),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceTertiary,
            )
            // The whole gauge row is left out while stats is null, so the card then stays a
            // compact header.
            if (stats != null) {
                // height(IntrinsicSize.Min), together with fillMaxHeight in each GaugeCell, makes
                // all four cells as tall as the tallest one, usually the two-line network cell.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Min)
                        .padding(top = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // CPU 标签与 "VPS" 一样不翻译
                    GaugeCell("CPU", stats.cpuText, stats.cpuFraction, { onGaugeClick(GaugeMetric.CPU) }, Modifier.weight(1f))
                    GaugeCell(
                        stringResource(R.string.home_gauge_memory), stats.memText, stats.memFraction,
                        { onGaugeClick(GaugeMetric.MEM) }, Modifier.weight(1f),
                    )
                    GaugeCell(
                        stringResource(R.string.home_gauge_disk), stats.diskText, stats.diskFraction,
                        { onGaugeClick(GaugeMetric.DISK) }, Modifier.weight(1f),
                    )
                    // A netRateText of "--" is treated as "no rate yet". Otherwise the cell shows
                    // down and up on two lines, e.g. "↓ 1.5 KB/s\n↑ 512 B/s". It passes no
                    // fraction, so it draws no bar.
                    GaugeCell(
                        stringResource(R.string.home_gauge_network),
                        if (stats.netRateText == "--") "--" else "↓ ${formatRate(stats.netDownBps)}\n↑ ${formatRate(stats.netUpBps)}",
                        null,
                        { onGaugeClick(GaugeMetric.NET) }, Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/** 仪表一格：标签、数值，可选一条占用条 */
@Composable
private fun GaugeCell(label: String, value: String, fraction: Float?, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The clip comes before the background and clickable, so both the fill and the ripple follow
    // the 8dp corners. fillMaxHeight stretches the cell to the row's intrinsic height.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .clickable(onClick = onClick)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Two lines are allowed so the network cell's down/up value fits without truncation.
        Text(text = value, style = monoDataStyle, maxLines = 2)
        if (fraction != null) {
            // The bar's progress is clamped to 0..1, but the color thresholds use the raw
            // fraction. For example, 0.75 is drawn in the warning color, 0.95 in the error color,
            // and anything below 0.7, including negatives, in primary.
            LinearProgressIndicator(
                progress = { fraction.coerceIn(0f, 1f) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp)),
                color = when {
                    fraction >= 0.9f -> MaterialTheme.colorScheme.error
                    fraction >= 0.7f -> ShellPilotColors.warning
                    else -> MaterialTheme.colorScheme.primary
                },
                trackColor = MaterialTheme.colorScheme.surfaceVariant,
            )
        }
    }
}

// ---------- Details ----------

/** 某一项仪表的详情；stats 每轮刷新时跟着更新。 */
@Composable
internal fun GaugeDetailsDialog(server: Server, metric: GaugeMetric, stats: PerfStats, onDismiss: () -> Unit) {
    // This `when` is an expression with no else, so adding a GaugeMetric value means adding a
    // title resource here.
    val title = when (metric) {
        GaugeMetric.CPU -> R.string.home_gauge_cpu_details
        GaugeMetric.MEM -> R.string.home_gauge_memory_details
        GaugeMetric.DISK -> R.string.home_gauge_disk_details
        GaugeMetric.NET -> R.string.home_gauge_network_details
    }
    // Closing, tapping outside and the close button all go through onDismiss. The dialog holds no
    // state of its own apart from NetDetails' expand flag.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_close)) }
        },
        title = {
            Column {
                // The server name under the title tells servers apart, since every card opens the
                // same dialog.
                Text(stringResource(title))
                Text(
                    text = server.name,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each metric shows its own rows. Empty memory and disk capacity strings become
                // "--", and an empty CPU detail note is omitted.
                when (metric) {
                    GaugeMetric.CPU -> {
                        DetailRow(stringResource(R.string.home_detail_cpu_usage), stats.cpuText)
                        DetailRow(stringResource(R.string.home_detail_load_avg), stats.loadText)
                        DetailRow(stringResource(R.string.home_detail_uptime), stats.uptimeText)
                        if (stats.cpuDetail.isNotEmpty()) DetailNote(stats.cpuDetail)
                    }
                    GaugeMetric.MEM -> {
                        DetailRow(stringResource(R.string.home_detail_memory_usage), stats.memText)
                        DetailRow(stringResource(R.string.home_detail_capacity), stats.memDetail.ifEmpty { "--" })
                    }
                    GaugeMetric.DISK -> {
                        DetailRow(stringResource(R.string.home_detail_disk_usage), stats.diskText)
                        DetailRow(stringResource(R.string.home_detail_capacity), stats.diskDetail.ifEmpty { "--" })
                    }
                    // The network view is a separate composable because it keeps its own
                    // expand/collapse state.
                    GaugeMetric.NET -> NetDetails(stats)
                }
            }
        },
    )
}

@Composable
private fun NetDetails(stats: PerfStats) {
    // The card uses the same "--" check, so download and upload here always agree with the card's
    // network cell.
    val noRate = stats.netRateText == "--"
    DetailRow(stringResource(R.string.home_detail_download), if (noRate) "--" else formatRate(stats.netDownBps))
    DetailRow(stringResource(R.string.home_detail_upload), if (noRate) "--" else formatRate(stats.netUpBps))
    // With no interfaces the traffic section is skipped before remember runs. If the list empties
    // and later refills, the section starts collapsed again.
    if (stats.netIfaces.isEmpty()) return
    // remember (not rememberSaveable) keeps the expanded flag across stats refreshes while the
    // dialog is open, but it resets once the dialog closes.
    var expanded by remember { mutableStateOf(false) }
    // The whole header row toggles expanded, not just the chevron.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .clickable { expanded = !expanded }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.home_traffic_title),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
        )
        // The chevron direction and its content description both follow the current state.
        Icon(
            painterResource(if (expanded) ShellPilotIcons.chevronUp else ShellPilotIcons.chevronDown),
            contentDescription = stringResource(
                if (expanded) R.string.home_traffic_collapse_cd else R.string.home_traffic_expand_cd
            ),
            modifier = Modifier.size(18.dp),
        )
    }
    if (expanded) {
        if (stats.netDetail.isNotEmpty()) DetailNote(stats.netDetail)
        // This header row labels the interface table columns as "Download / Upload".
        DetailRow(
            stringResource(R.string.home_detail_interface),
            stringResource(R.string.home_detail_download) + " / " + stringResource(R.string.home_detail_upload),
        )
        // An interface with hasRates shows per-second rates. Otherwise, e.g. on its first sample,
        // it shows cumulative received/sent bytes through the same format string.
        for (iface in stats.netIfaces) {
            DetailRow(
                iface.name,
                if (iface.hasRates) {
                    stringResource(R.string.home_perf_net_rate, formatRate(iface.downBps), formatRate(iface.upBps))
                } else {
                    stringResource(R.string.home_perf_net_rate, formatBytes(iface.rxBytes), formatBytes(iface.txBytes))
                },
            )
        }
        // The sampling note always closes the expanded table.
        DetailNote(stringResource(R.string.home_traffic_sample_note))
    }
}

@Composable
private fun DetailRow(label: String, value: String) {
    // The label takes the spare width, so values line up at the right edge in the monospace data
    // style.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(text = value, style = monoDataStyle)
    }
}

@Composable
private fun DetailNote(text: String) {
    // Footnotes use the small tertiary style so they read below the data rows.
    Text(text = text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceTertiary)
}

/**
 * 上次连接时间：今天 / 昨天 带时分，更早的给日期，没有记录为「从未连接」。
 */
internal fun formatLastConnected(context: Context, atMs: Long?, nowMs: Long = System.currentTimeMillis()): String {
    // A missing timestamp, or one that is zero or negative, counts as never connected.
    if (atMs == null || atMs <= 0L) return context.getString(R.string.home_last_connected_never)
    val locale = Locale.getDefault()
    // Both calendars use the default time zone, so "today" and "yesterday" follow the device's
    // local day, not 24-hour windows.
    val then = Calendar.getInstance().apply { timeInMillis = atMs }
    val day = Calendar.getInstance().apply { timeInMillis = nowMs }
    // The time is formatted once and shared by the today and yesterday branches.
    val time = SimpleDateFormat("HH:mm", locale).format(Date(atMs))
    if (sameDay(day, then)) return context.getString(R.string.home_last_connected_today, time)
    // Moving "now" back one day by DAY_OF_YEAR also adjusts YEAR when needed. On a year's first
    // day, a timestamp from the previous year's last day still matches as yesterday.
    day.add(Calendar.DAY_OF_YEAR, -1)
    if (sameDay(day, then)) return context.getString(R.string.home_last_connected_yesterday, time)
    // Anything else, older or later than today, falls through to the full yyyy-MM-dd date.
    return context.getString(R.string.home_last_connected_date, SimpleDateFormat("yyyy-MM-dd", locale).format(Date(atMs)))
}

/**
 * The check compares calendar fields, not elapsed time, so 23:59 and 00:01 two minutes later are
 * different days.
 */
private fun sameDay(a: Calendar, b: Calendar): Boolean =
    a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
