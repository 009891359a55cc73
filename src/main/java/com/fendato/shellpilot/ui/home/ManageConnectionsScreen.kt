/*
 * Renders connection management as a Scaffold whose top-bar actions, floating button and body all
 * switch on one tab index: 0 connections, 1 forwarding, 2 identities. The screen holds state that
 * crosses the Scaffold slots: the snackbar host, the add-identity flag and the rule being edited.
 * This lets the floating button open dialogs whose holders go into ForwardingTab and
 * IdentitiesTab. The connections tab filters servers and shows per-row status. A tap connects, a
 * long press or the menu button opens that row's dropdown, and deletion passes through a
 * confirmation dialog. showLatest and ManageSearchField are shared helpers.
 */
package com.fendato.shellpilot.ui.home

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.fendato.shellpilot.R
import com.fendato.shellpilot.ShellPilotApp
import com.fendato.shellpilot.data.ForwardRule
import com.fendato.shellpilot.data.Server
import com.fendato.shellpilot.ui.ForwardViewModel
import com.fendato.shellpilot.ui.IdentityViewModel
import com.fendato.shellpilot.ui.common.EmptyState
import com.fendato.shellpilot.ui.icons.ShellPilotIcons
import com.fendato.shellpilot.ui.theme.ShellPilotColors
import com.fendato.shellpilot.ui.theme.appBackground
import com.fendato.shellpilot.ui.theme.monoDataStyle
import com.fendato.shellpilot.ui.theme.onSurfaceTertiary
import com.fendato.shellpilot.ui.theme.warning

/**
 * 连接管理：连接 / 身份 / 转发 三个标签。initialTab 为打开时的标签序号（0 连接，1 转发，2 身份；首页「转发」入口传 1）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ManageConnectionsScreen(
    servers: List<Server>,
    latencyMs: Map<Long, Long>,
    onlineIds: Set<Long>,
    missingCredentialIds: Set<Long>,
    initialTab: Int,
    identityViewModel: IdentityViewModel,
    forwardViewModel: ForwardViewModel,
    onBack: () -> Unit,
    onConnect: (Server) -> Unit,
    onAdd: () -> Unit,
    onEdit: (Server) -> Unit,
    onDelete: (Server) -> Unit,
    onPing: (Server) -> Unit,
    onPingAll: () -> Unit,
) {
    // Keyed on initialTab, so entering again from another shortcut opens that shortcut's tab.
    var tab by rememberSaveable(initialTab) { mutableIntStateOf(initialTab.coerceIn(0, 2)) }
    // One host serves all three tabs, so a message from any tab appears in the same place, and the
    // tab passes it on when it needs to show something.
    val snackbar = remember { SnackbarHostState() }
    // 身份、转发标签的添加对话框状态放在这里，悬浮按钮在 Scaffold 里（提示条出现时会被抬起，不被遮住）
    val addIdentityOpen = remember { mutableStateOf(false) }
    // Non-null means the rule editor is open for that rule. The forwarding FAB fills it with
    // newRule, and ForwardingTab receives the holder itself.
    val ruleEditing = remember { mutableStateOf<ForwardRule?>(null) }
    // This is a hard cast: any application type other than ShellPilotApp throws ClassCastException
    // here. It has no fallback like the one in HomeScreen.
    val app = LocalContext.current.applicationContext as ShellPilotApp

    Scaffold(
        modifier = Modifier.appBackground(),
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.home_manage_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(painterResource(ShellPilotIcons.back), contentDescription = stringResource(R.string.common_back))
                    }
                },
                actions = {
                    if (tab == 0) {
                        // Ping-all appears only on the connections tab; the actions slot is empty
                        // on the other two.
                        IconButton(onClick = onPingAll, modifier = Modifier.testTag("ping_all")) {
                            Icon(painterResource(ShellPilotIcons.diagnostics), contentDescription = stringResource(R.string.home_ping_all))
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            when (tab) {
                // The FAB action and test tag follow the selected tab, so each tab's add button is
                // tested under its own tag.
                0 -> ManageFab(R.string.home_add_server, "add_server", onAdd)
                // The new rule is built from the current server list and app before the editor
                // opens, because setting ruleEditing is what opens it.
                1 -> ManageFab(R.string.home_add_rule, "add_rule") { ruleEditing.value = newRule(servers, app) }
                else -> ManageFab(R.string.home_add_identity, "add_identity") { addIdentityOpen.value = true }
            }
        },
        containerColor = Color.Transparent,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // TabRow and the body read the same tab value. tab is coerced to 0..2 when created, so
            // initialTab 5 opens identities and -1 opens connections.
            TabRow(selectedTabIndex = tab, containerColor = Color.Transparent) {
                Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text(stringResource(R.string.home_tab_connections)) })
                Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text(stringResource(R.string.home_tab_forwarding)) })
                Tab(selected = tab == 2, onClick = { tab = 2 }, text = { Text(stringResource(R.string.home_tab_identities)) })
            }
            // The else branch covers index 2.
            when (tab) {
                // Arguments are positional in ManageConnectionsTab's parameter order. The five
                // lambdas all take a Server or nothing, so swapping two of them would still
                // compile.
                0 -> ManageConnectionsTab(
                    servers, latencyMs, onlineIds, missingCredentialIds, snackbar,
                    onConnect, onAdd, onEdit, onDelete, onPing,
                )
                1 -> ForwardingTab(forwardViewModel, servers, snackbar, onConnect, ruleEditing)
                else -> IdentitiesTab(identityViewModel, snackbar, addIdentityOpen)
            }
        }
    }
}

/** 连接标签：搜索、服务器行（在线、延迟、缺凭据标记），点按连接，长按或 ⋮ 打开菜单 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ManageConnectionsTab(
    servers: List<Server>,
    latencyMs: Map<Long, Long>,
    onlineIds: Set<Long>,
    missingCredentialIds: Set<Long>,
    snackbar: SnackbarHostState,
    onConnect: (Server) -> Unit,
    onAdd: () -> Unit,
    onEdit: (Server) -> Unit,
    onDelete: (Server) -> Unit,
    onPing: (Server) -> Unit,
) {
    // The query survives configuration changes. The menu and delete targets below use plain
    // remember and are cleared on recreation.
    var query by rememberSaveable { mutableStateOf("") }
    // 菜单与删除确认各自记住目标服务器；null = 未打开
    val menuServer = remember { mutableStateOf<Server?>(null) }
    // Set from the row menu and read by the confirmation dialog at the end of this function.
    var deleteTarget by remember { mutableStateOf<Server?>(null) }
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Unlike HomeScreen, the filter is not remembered and runs on every recomposition. It applies
    // the same trimmed, case-insensitive test on name, host and username.
    val q = query.trim()
    val shown = if (q.isEmpty()) servers else servers.filter {
        it.name.contains(q, true) || it.host.contains(q, true) || it.username.contains(q, true)
    }

    Column(Modifier.fillMaxSize()) {
        ManageSearchField(query, { query = it }, stringResource(R.string.home_search_connections))
        // Order matters. An empty server list shows the add-server state even while a query is
        // typed, and the no-match state appears only when servers exist but none match.
        when {
            servers.isEmpty() -> EmptyState(
                icon = ShellPilotIcons.server,
                title = stringResource(R.string.home_empty_title),
                description = stringResource(R.string.home_empty_desc),
                actionLabel = stringResource(R.string.home_empty_action),
                onAction = onAdd,
            )
            shown.isEmpty() -> EmptyState(
                icon = ShellPilotIcons.search,
                title = stringResource(R.string.home_no_match_servers),
                description = stringResource(R.string.home_no_match_hint),
            )
            else -> LazyColumn(
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 88.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Rows are keyed by server id, so they keep their identity as the filter changes.
                // The card is clipped to its shape before combinedClickable, so the press ripple
                // follows its rounded corners.
                items(shown, key = { it.id }) { server ->
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("server_row_${server.id}")
                            .clip(CardDefaults.shape)
                            .combinedClickable(
                                onClick = { onConnect(server) },
                                onLongClick = { menuServer.value = server },
                            ),
                    ) {
                        Row(Modifier.padding(start = 16.dp, top = 12.dp, bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                            ServerRowText(
                                server = server,
                                online = server.id in onlineIds,
                                latency = latencyMs[server.id],
                                missingCredential = server.id in missingCredentialIds,
                                modifier = Modifier.weight(1f),
                            )
                            Box {
                                // The menu button sets the same menuServer as a long press on the
                                // card.
                                IconButton(onClick = { menuServer.value = server }, modifier = Modifier.testTag("server_menu_${server.id}")) {
                                    Icon(painterResource(ShellPilotIcons.chevronDown), contentDescription = stringResource(R.string.home_more_options))
                                }
                                // Each row's menu is expanded only when the stored server has this
                                // row's id. At most one menu is open, and opening another row's
                                // menu closes the previous one.
                                DropdownMenu(
                                    expanded = menuServer.value?.id == server.id,
                                    onDismissRequest = { menuServer.value = null },
                                ) {
                                    // 删除先经确认框，菜单本身只记下目标
                                    with(
                                        ManageConnectionsMenuContent(
                                            onEdit, server, onPing, clipboard, scope, context,
                                            { deleteTarget = it }, menuServer, snackbar,
                                        ),
                                    ) { Content() }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Confirm clears the target, then calls onDelete with the server captured when the dialog
    // opened. Dismiss and cancel only clear it.
    deleteTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = { Text(stringResource(R.string.action_delete)) },
            text = { Text(stringResource(R.string.home_server_delete_confirm, target.name)) },
            confirmButton = {
                TextButton(onClick = {
                    deleteTarget = null
                    onDelete(target)
                }, modifier = Modifier.testTag("confirm_delete")) { Text(stringResource(R.string.dialog_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget = null }) { Text(stringResource(R.string.dialog_cancel)) }
            },
        )
    }
}

@Composable
private fun ServerRowText(
    server: Server,
    online: Boolean,
    latency: Long?,
    missingCredential: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The name and the user@host:port line are each limited to one line, and longer text ends
        // in an ellipsis.
        Text(server.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            "${server.username}@${server.host}:${server.port}",
            style = monoDataStyle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An empty 8dp circular Surface serves as the status dot, green when online and the
            // tertiary surface colour otherwise.
            Surface(
                modifier = Modifier.size(8.dp),
                shape = CircleShape,
                color = if (online) ShellPilotColors.terminalGreen else MaterialTheme.colorScheme.onSurfaceTertiary,
            ) {}
            Spacer(Modifier.width(6.dp))
            Text(
                stringResource(if (online) R.string.home_online else R.string.home_offline),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The latency and missing-credential labels appear only when present, each after an
            // 8dp gap; latency is passed to the resource as a number.
            if (latency != null) {
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.terminal_session_latency, latency), style = monoDataStyle, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (missingCredential) {
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.home_no_credentials), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.warning)
            }
        }
    }
}

@Composable
private fun ManageFab(label: Int, tag: String, onClick: () -> Unit) {
    // Every FAB shows the add icon. label is a string resource id used only as the content
    // description, and tag becomes the test tag.
    FloatingActionButton(onClick = onClick, modifier = Modifier.testTag(tag)) {
        Icon(painterResource(ShellPilotIcons.add), contentDescription = stringResource(label))
    }
}

/** 先收起正在显示的提示条再显示新的，新结果不必排在旧提示之后 */
internal suspend fun SnackbarHostState.showLatest(
    message: String,
    actionLabel: String? = null,
    withDismissAction: Boolean = false,
    duration: SnackbarDuration = if (actionLabel == null) SnackbarDuration.Short else SnackbarDuration.Indefinite,
): SnackbarResult {
    // Dismissing the current snackbar makes its pending showSnackbar call return Dismissed, so
    // this message shows right away instead of waiting in the host's queue.
    currentSnackbarData?.dismiss()
    // The default duration is Indefinite when an action label is given, keeping the bar until it
    // is acted on or dismissed, and Short otherwise.
    return showSnackbar(message, actionLabel, withDismissAction, duration)
}

/** 三个标签共用的搜索框 */
@Composable
internal fun ManageSearchField(query: String, onQueryChange: (String) -> Unit, placeholder: String) {
    // The clear icon appears only while there is text, and clearing sends an empty string. Every
    // tab using this field shares the manage_search test tag.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).testTag("manage_search"),
        placeholder = { Text(placeholder) },
        leadingIcon = { Icon(painterResource(ShellPilotIcons.search), contentDescription = null) },
        trailingIcon = if (query.isNotEmpty()) {
            {
                IconButton(onClick = { onQueryChange("") }) {
                    Icon(painterResource(ShellPilotIcons.close), contentDescription = stringResource(R.string.common_clear))
                }
            }
        } else null,
        singleLine = true,
    )
}
