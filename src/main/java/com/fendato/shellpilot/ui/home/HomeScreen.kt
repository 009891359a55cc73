/*
 * Renders the home dashboard as one lazy list. The list holds a header with online and total
 * counts, shortcut entries, chips for open SSH sessions, a quick-command row, and a searchable
 * list of server cards. The cards are fed from the id-keyed maps the caller passes in. HomeScreen
 * owns the screen-local state: the search query, the selected gauge detail, and the server and
 * command pair for the quick-run sheet. Both sheet holders go to QuickCommandsRow. The bottom
 * sheet shows only while both are non-null, reads QuickRunViewModel's state, and on close clears
 * both and resets the view model.
 */
package com.fendato.shellpilot.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.fendato.shellpilot.ActiveSshSession
import com.fendato.shellpilot.R
import com.fendato.shellpilot.ShellPilotApp
import com.fendato.shellpilot.data.Server
import com.fendato.shellpilot.ui.common.EmptyState
import com.fendato.shellpilot.ui.common.SectionTitle
import com.fendato.shellpilot.ui.icons.ShellPilotIcons
import com.fendato.shellpilot.ui.perf.PerfStats
import com.fendato.shellpilot.ui.theme.ShellPilotColors
import com.fendato.shellpilot.ui.theme.appBackground
import com.fendato.shellpilot.ui.theme.monoBodyStyle
import com.fendato.shellpilot.ui.theme.monoDataStyle

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 首页看板：概要、快捷入口、已打开的会话、快捷命令（结果在底部弹层）、服务器卡片列表。
 *
 * 卡片的在线 / 延迟 / 性能数据来自 [ServerCardPerfViewModel]，由调用方传入。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    servers: List<Server>,
    stats: Map<Long, PerfStats>,
    latencyMs: Map<Long, Long>,
    onlineIds: Set<Long>,
    lastConnectedMs: Map<Long, Long>,
    onServerClick: (Server) -> Unit,
    onAddClick: () -> Unit,
    onManageClick: () -> Unit,
    onSnippetsClick: () -> Unit,
    onEventLogClick: () -> Unit,
    onFilesClick: () -> Unit,
    onForwardsClick: () -> Unit,
    onPingClick: () -> Unit,
    onServicesClick: () -> Unit,
    onCloudClick: () -> Unit,
    // Opens this server in the terminal and sends this command (the quick-command sheet's "open in terminal").
    onRunInTerminal: (Server, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so the object
    // handed to QuickCommandsRow is the same one whose state the sheet reads and whose reset() the
    // close action calls.
    val quickRunVm: QuickRunViewModel = viewModel()
    // Collected as Compose state: each new RunState recomposes the screen, and the sheet content
    // switches between its running, done and failed layouts.
    val runState by quickRunVm.state.collectAsState()
    // The as? cast yields null when the application object is not a ShellPilotApp; the next line
    // handles that case.
    val app = LocalContext.current.applicationContext as? ShellPilotApp
    // Remembered per app, so the same flow is collected across recompositions. With a null app, a
    // fresh empty MutableStateFlow is collected, tabs stays an empty list, and the open-sessions
    // item is never emitted.
    val tabsFlow = remember(app) { app?.tabs ?: MutableStateFlow(emptyList<ActiveSshSession>()) }
    val tabs by tabsFlow.collectAsState()

    // rememberSaveable keeps the search text across configuration changes. The sheet and detail
    // states below use plain remember and start empty again after recreation.
    var query by rememberSaveable { mutableStateOf("") }
    // Kept as MutableState objects rather than delegated vars because the holders themselves are
    // passed to QuickCommandsRow; the sheet needs both this and sheetCommand to be non-null.
    val sheetServer = remember { mutableStateOf<Server?>(null) }
    val sheetCommand = remember { mutableStateOf<QuickCommand?>(null) }
    // 打开详情的 (serverId, 指标)；数据随 stats 刷新
    var detail by remember { mutableStateOf<Pair<Long, GaugeMetric>?>(null) }

    // Recomputed only when servers or query change. The query is trimmed first, so whitespace-only
    // input counts as empty and returns the full list unfiltered.
    val filtered = remember(servers, query) {
        val q = query.trim()
        if (q.isEmpty()) {
            servers
        } else {
            // A server matches when its name, host or username contains the trimmed query,
            // ignoring case. For example, "PROD" matches a host named prod-db.
            servers.filter {
                it.name.contains(q, ignoreCase = true) || it.host.contains(q, ignoreCase = true) ||
                    it.username.contains(q, ignoreCase = true)
            }
        }
    }
    // Both providers are rebuilt only when the filtered list changes, so items() gets the same
    // objects on recompositions that leave the list alone. The key extractor casts each entry to
    // Server, which holds because it is built over filtered.
    val itemKey = remember(filtered) { ItemKeyLambda({ (it as Server).id }, filtered) }
    val itemContentType = remember(filtered) { ItemContentTypeLambda(DefaultContentType, filtered) }
    // Counted over all servers rather than the filtered list, so the header summary does not
    // change while searching. Ids in onlineIds that match no server are not counted.
    val onlineCount = servers.count { it.id in onlineIds }

    // Every item has an explicit string key, so optional sections such as sessions, quick
    // commands, empty or no-match can appear and vanish without shifting the identity of their
    // neighbours.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .appBackground(),
        contentPadding = PaddingValues(bottom = 16.dp),
    ) {
        // The header receives the unfiltered counts computed above. For example, 2 of 5 servers
        // online gives online = 2 and total = 5.
        item(key = "header") {
            HomeHeader(
                online = onlineCount,
                total = servers.size,
                onAddClick = onAddClick,
                onManageClick = onManageClick,
            )
        }
        item(key = "entries") {
            QuickEntriesRow(
                onFiles = onFilesClick,
                onSnippets = onSnippetsClick,
                onForwards = onForwardsClick,
                onEventLog = onEventLogClick,
                onPing = onPingClick,
                onServices = onServicesClick,
                onCloudCone = onCloudClick,
            )
        }
        // Emitted only while at least one SSH tab is open.
        if (tabs.isNotEmpty()) {
            item(key = "sessions") {
                OpenSessionsRow(tabs = tabs, onServerClick = onServerClick)
            }
        }
        // 没有服务器时快捷命令无处可跑，不显示
        if (servers.isNotEmpty()) {
            item(key = "quick") {
                // The title and the row sit in one lazy item, so they appear and disappear
                // together.
                Column {
                    SectionTitle(
                        stringResource(R.string.home_section_quick_commands),
                        Modifier.padding(horizontal = 16.dp),
                    )
                    // The two sheet holders are passed only here and to the close action below.
                    // This row is therefore where a quick command and its target server get
                    // chosen.
                    QuickCommandsRow(
                        servers = servers,
                        onlineIds = onlineIds,
                        quickRunVm = quickRunVm,
                        sheetServerState = sheetServer,
                        sheetCommandState = sheetCommand,
                    )
                }
            }
        }
        // The servers title is always emitted, even when the empty-state item follows it.
        item(key = "servers-title") {
            SectionTitle(
                stringResource(R.string.home_section_servers),
                Modifier.padding(horizontal = 16.dp),
                topPadding = 16.dp,
            )
        }
        // With no servers at all, the add-server empty state replaces both search and results, so
        // the search field never shows on an empty list.
        if (servers.isEmpty()) {
            item(key = "empty") { EmptyServersItem(onAddServer = onAddClick) }
        } else {
            item(key = "search") {
                // Writing query invalidates the remembered filtered list, which in turn rebuilds
                // itemKey and itemContentType.
                SearchField(query = query, onQueryChange = { query = it })
            }
            // Reached only when servers exist but none match the trimmed query.
            if (filtered.isEmpty()) {
                item(key = "no-match") {
                    EmptyState(
                        icon = ShellPilotIcons.search,
                        title = stringResource(R.string.home_no_match_servers),
                        description = stringResource(R.string.home_no_match_hint),
                    )
                }
            } else {
                // items() 要非空 key：ItemKeyLambda 总给出服务器 id，退回下标只为满足类型
                items(count = filtered.size, key = { itemKey(it) ?: it }, contentType = itemContentType) { index ->
                    val server = filtered[index]
                    // Each card looks up its own entries in the id-keyed maps, and a missing entry
                    // passes null; for example, a server with no measurement yet gets latencyMs =
                    // null. The click action is remembered per server and callback. A gauge tap
                    // stores the server id with the metric, which opens the detail dialog below.
                    ServerCard(
                        server = server,
                        stats = stats[server.id],
                        latencyMs = latencyMs[server.id],
                        online = server.id in onlineIds,
                        lastConnectedMs = lastConnectedMs[server.id],
                        onClick = remember(server, onServerClick) { connectServerAction(onServerClick, server) },
                        onGaugeClick = { metric -> detail = server.id to metric },
                    )
                }
            }
        }
    }

    // Only the id and the metric are stored. The server and its stats are looked up on every
    // recomposition, so the dialog shows each refresh of stats. While either lookup returns null,
    // no dialog is drawn and detail keeps its value.
    detail?.let { (id, metric) ->
        val server = servers.firstOrNull { it.id == id }
        val st = stats[id]
        if (server != null && st != null) {
            GaugeDetailsDialog(server = server, metric = metric, stats = st, onDismiss = { detail = null })
        }
    }

    // Copying the states into locals gives non-null smart casts inside the sheet lambdas and fixes
    // the values the open-in-terminal action captures.
    val cmd = sheetCommand.value
    val target = sheetServer.value
    if (cmd != null && target != null) {
        // Shared by swipe or outside dismissal, the close button and open-in-terminal. Nulling the
        // holders removes the sheet on the next recomposition, and quickRunVm is reset.
        val close = {
            sheetCommand.value = null
            sheetServer.value = null
            quickRunVm.reset()
        }
        // skipPartiallyExpanded makes the sheet open fully expanded, with no half-height stop.
        ModalBottomSheet(
            onDismissRequest = close,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            // Open-in-terminal passes the target and the raw command string out first, then
            // closes, so the caller receives the values shown in the sheet.
            QuickRunSheetContent(
                server = target,
                command = cmd,
                state = runState,
                onOpenInTerminal = {
                    onRunInTerminal(target, cmd.command)
                    close()
                },
                onClose = close,
            )
        }
    }
}

// ---------- Header ----------

@Composable
private fun HomeHeader(online: Int, total: Int, onAddClick: () -> Unit, onManageClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 8.dp, top = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title column all width left after the two icon buttons, keeping
        // those buttons at the end of the row.
        Column(Modifier.weight(1f)) {
            Text(
                text = stringResource(R.string.app_name),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The status dot is green when at least one server is online and uses the outline
                // colour otherwise. For example, 0 of 3 online gives outline.
                Box(
                    Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(
                            if (online > 0) ShellPilotColors.terminalGreen else MaterialTheme.colorScheme.outline
                        ),
                )
                Spacer(Modifier.width(6.dp))
                // Counts are formatted through string resources that take the number as an
                // argument.
                Text(
                    text = stringResource(R.string.home_summary_online, online),
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    text = " / ",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    text = stringResource(R.string.home_summary_total, total),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        IconButton(onClick = onAddClick) {
            Icon(
                painterResource(ShellPilotIcons.add),
                contentDescription = stringResource(R.string.home_add_server),
                modifier = Modifier.size(24.dp),
            )
        }
        IconButton(onClick = onManageClick) {
            Icon(
                painterResource(ShellPilotIcons.manage),
                contentDescription = stringResource(R.string.home_manage_connections_cd),
                modifier = Modifier.size(24.dp),
            )
        }
    }
}

/** 已打开的 SSH 会话，点一下回到该服务器 */
@Composable
private fun OpenSessionsRow(tabs: List<ActiveSshSession>, onServerClick: (Server) -> Unit) {
    // Horizontal scroll lets any number of session chips run past the screen width.
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Several tabs can point at the same server. distinctBy keeps the first tab per server id,
        // giving one chip per server, and a click routes that server through onServerClick.
        for (tab in tabs.distinctBy { it.server.id }) {
            AssistChip(
                onClick = { onServerClick(tab.server) },
                label = { Text(tab.server.name) },
                leadingIcon = {
                    Box(
                        Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(ShellPilotColors.terminalGreen),
                    )
                },
            )
        }
    }
}

@Composable
private fun SearchField(query: String, onQueryChange: (String) -> Unit) {
    // The clear button exists only while there is text. Pressing it sends an empty string through
    // onQueryChange, which brings back the full list.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        placeholder = { Text(stringResource(R.string.home_search_connections)) },
        leadingIcon = { Icon(painterResource(ShellPilotIcons.search), contentDescription = null, modifier = Modifier.size(20.dp)) },
        trailingIcon = if (query.isNotEmpty()) {
            {
                IconButton(onClick = { onQueryChange("") }) {
                    Icon(
                        painterResource(ShellPilotIcons.close),
                        contentDescription = stringResource(R.string.common_clear),
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
        } else {
            null
        },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
    )
}

// ---------- Quick command sheet ----------

@Composable
private fun QuickRunSheetContent(
    server: Server,
    command: QuickCommand,
    state: QuickRunViewModel.RunState,
    onOpenInTerminal: () -> Unit,
    onClose: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(text = stringResource(command.titleRes), style = MaterialTheme.typography.titleLarge)
        Text(
            text = stringResource(R.string.home_run_on_server, server.name),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(text = command.command, style = monoDataStyle, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Done and Failed are matched explicitly. Every other RunState value, whatever its
        // subtype, shows the spinner and running label.
        when (state) {
            is QuickRunViewModel.RunState.Done -> {
                Text(
                    text = stringResource(R.string.home_run_done_took, state.durationMs),
                    style = MaterialTheme.typography.labelMedium,
                    color = ShellPilotColors.terminalGreen,
                )
                // trimEnd drops trailing newlines. Output that is empty after trimming shows the
                // no-output message. Height is capped at 320dp with vertical scrolling, and
                // because padding comes after verticalScroll, the padding is part of the scrolled
                // content.
                Text(
                    text = state.output.trimEnd().ifEmpty { stringResource(R.string.home_run_no_output) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 320.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(ShellPilotColors.terminalBackground)
                        .verticalScroll(rememberScrollState())
                        .padding(12.dp),
                    style = monoBodyStyle,
                    color = ShellPilotColors.terminalForeground,
                )
            }
            is QuickRunViewModel.RunState.Failed -> {
                Text(
                    text = stringResource(R.string.home_run_failed_with_message, state.message),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.error,
                )
                // The extra hint appears only when the failure is flagged as missing credentials.
                if (state.noCredentials) {
                    Text(
                        text = stringResource(R.string.home_run_no_credentials_hint),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            else -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    Text(text = stringResource(R.string.home_run_running), style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        // Buttons are right-aligned with 8dp gaps. Open-in-terminal is offered in every state,
        // including while the command is still running.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            TextButton(onClick = onClose) { Text(stringResource(R.string.common_close)) }
            Button(onClick = onOpenInTerminal) { Text(stringResource(R.string.home_run_open_in_terminal)) }
        }
    }
}
