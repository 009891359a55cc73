/*
 * Builds the main activity's whole Compose UI. It collects state from several view models, the
 * app-wide tab flows and two stores, and keeps navigation and dialog flags in remembered state. It
 * then draws either the bottom-bar scaffold or a secondary screen, depending on `route`. A
 * LaunchedEffect on the terminal view model's connect state drives navigation and flushes a
 * pending command. The companion helpers start or reuse connections from any entry point, sharing
 * the same MutableState holders that invoke creates. Dialogs for adding or editing servers,
 * passwords, host keys, picking a tab's server and connect failures are layered over whichever
 * screen is showing.
 */
package com.fendato.shellpilot

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fendato.shellpilot.data.LastConnectedStore
import com.fendato.shellpilot.data.PagerPageStore
import com.fendato.shellpilot.data.Server
import com.fendato.shellpilot.terminal.TerminalPagerScreen
import com.fendato.shellpilot.terminal.TerminalTabInfo
import com.fendato.shellpilot.ui.AddServerDialog
import com.fendato.shellpilot.ui.ConnectState
import com.fendato.shellpilot.ui.ForwardViewModel
import com.fendato.shellpilot.ui.IdentityViewModel
import com.fendato.shellpilot.ui.ServerDraft
import com.fendato.shellpilot.ui.ServerListViewModel
import com.fendato.shellpilot.ui.TerminalViewModel
import com.fendato.shellpilot.ui.cloudcone.CloudConeScreen
import com.fendato.shellpilot.ui.events.EventLogViewModel
import com.fendato.shellpilot.ui.home.ManageConnectionsScreen
import com.fendato.shellpilot.ui.home.ServerCardPerfViewModel
import com.fendato.shellpilot.ui.home.setServers
import com.fendato.shellpilot.ui.ping.PingScreen
import com.fendato.shellpilot.ui.services.ServiceLogScreen
import com.fendato.shellpilot.ui.services.ServiceManagerScreen
import com.fendato.shellpilot.ui.theme.appBackground
import com.fendato.shellpilot.util.SpLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * MainActivity.onCreate 的 setContent 内容。写回字段走 [activity]。
 */
class OnCreateContent(
    private val activity: MainActivity,
) : @Composable () -> Unit {

    /**
     * Runs as the activity's content lambda, so every remembered value below lives as long as this
     * composition. All routing, dialogs and connection callbacks read and write these same state
     * objects.
     */
    @Composable
    override fun invoke() {
        val context = LocalContext.current
        // The cast assumes the manifest's application class is ShellPilotApp; any other
        // Application type would throw here. The app object owns the tab list and the current SSH
        // session shared with TerminalViewModel.
        val app = context.applicationContext as ShellPilotApp
        // viewModel() scopes each instance to the nearest ViewModelStoreOwner, so the same
        // instances are returned across recompositions rather than being recreated.
        val vm: ServerListViewModel = viewModel()
        val termVm: TerminalViewModel = viewModel()
        val idVm: IdentityViewModel = viewModel()
        val fwdVm: ForwardViewModel = viewModel()
        val cardPerfVm: ServerCardPerfViewModel = viewModel()
        val eventLogVm: EventLogViewModel = viewModel()
        // Both stores are wrapped in remember and built on the application context, so each is
        // constructed once per composition and holds no reference to the activity.
        val lastConnectedStore = remember { LastConnectedStore(activity.applicationContext) }
        val pagerPageStore = remember { PagerPageStore(activity.applicationContext) }
        val scope = rememberCoroutineScope()
        // 当前页面（顶层 Route；终端页面数据存于 tabs）
        val route = remember { mutableStateOf(Route.Home) }
        val placeholderTitle = remember { mutableStateOf("") }
        val manageInitialTab = remember { mutableIntStateOf(0) } // 管理页初始标签序号
        val terminalInitialPage = remember { mutableIntStateOf(0) } // 终端默认进终端页
        // One-shot override for the terminal pager page. The next Connected state uses it instead
        // of the stored page and then resets it to null.
        val pendingPagerPage = remember { mutableStateOf<Int?>(null) }
        val snippetsFromTerminal = remember { mutableStateOf(false) } // 片段页的「返回」回终端
        // 等待连接后发送到终端的命令：(serverId, command)；连接确认时匹配并发送
        val pendingTerminalCommand = remember { mutableStateOf<Pair<Long, String>?>(null) }
        val pingHost = remember { mutableStateOf<String?>(null) } // null = 全部已知主机
        val pingReturnRoute = remember { mutableStateOf(Route.ManageConnections) } // Ping 返回到哪
        // Holds the (server, unit) pair for ServiceLogScreen. It is set when a log is opened from
        // the service manager.
        val serviceLogTarget = remember { mutableStateOf<Pair<Server, String>?>(null) } // 日志页目标
        val showAddDialog = remember { mutableStateOf(false) }
        val showTabServerPicker = remember { mutableStateOf(false) }
        val editServer = remember { mutableStateOf<Server?>(null) }
        // A non-null value shows PasswordPromptDialog for that server. connectTo sets it when a
        // password-auth server has no saved password.
        val pwPromptServer = remember { mutableStateOf<Server?>(null) }
        // 待密码连接是否强制新开通道
        val pwPromptForceNew = remember { mutableStateOf(false) }
        // 终端当前操作的 server
        val currentServer = remember { mutableStateOf(app.sshSession?.server) }

        // collectAsState turns each StateFlow into Compose State, so any emission recomposes the
        // readers below.
        val connectState = termVm.state.collectAsState()
        val servers = vm.servers.collectAsState()
        val missingCredentialIds = vm.missingCredentialIds.collectAsState()
        val identities = idVm.identities.collectAsState()
        val cardPerf = cardPerfVm.uiState.collectAsState()
        val lastConnectedMap = lastConnectedStore.lastConnected.collectAsState()
        // 多标签：活动 Tab 的会话/桥（null = 尚未连接，如从首页新开连接）
        val tabs = app.tabs.collectAsState()
        val activeTabId = app.activeTabId.collectAsState()
        // Recomputed on every recomposition from the tab list and the active id. It is null when
        // no tab carries that id, for example before the first connection.
        val activeTab = tabs.value.firstOrNull { it.id == activeTabId.value }

        // 探活仅在首页可见时进行，离开首页即停
        LaunchedEffect(servers.value) { cardPerfVm.setServers(servers.value) }
        // Only a change of isHome restarts the effect below. Going from home to another screen
        // runs onDispose, which calls onHidden. Coming back runs onDispose (onHidden) first and
        // then onVisible. Leaving the composition also calls onHidden.
        val isHome = route.value == Route.Home
        DisposableEffect(isHome) {
            if (isHome) cardPerfVm.onVisible()
            onDispose { cardPerfVm.onHidden() }
        }
        // 当前 Tab 的终端桥；无 Tab 时为 null（未连接）
        val bridge = activeTab?.bridge

        // 连接状态变化：连接成功 → 进终端页；空闲 → 回首页
        LaunchedEffect(connectState.value) {
            // The effect restarts whenever connectState changes value, cancelling the previous
            // run, so each state is handled once per transition.
            when (val s = connectState.value) {
                is ConnectState.Connected -> {
                    // 待跳转页优先，否则上次停留的终端页
                    terminalInitialPage.intValue = pendingPagerPage.value ?: pagerPageStore.get()
                    // Cleared right after use so a later reconnect falls back to the stored page.
                    pendingPagerPage.value = null
                    // Back on an open tab (failure dialog, cancelled host key, recreated activity): no new connection.
                    val fresh = s.takeFresh()
                    // When the Connected state is not fresh, currentServer is re-read from the
                    // app's current session so it matches the tab being shown again.
                    if (!fresh) currentServer.value = app.sshSession?.server
                    val sv = currentServer.value
                    // Logging, the last-connected record and the auto-start of port forwards run
                    // only for fresh connections. Returning to an existing tab does not duplicate
                    // them.
                    if (sv != null && fresh) {
                        eventLogVm.log(sv.name, context.getString(R.string.main_event_connected))
                        lastConnectedStore.record(sv.id)
                        // 自动恢复已保存的端口转发
                        fwdVm.autoStart(sv.id)
                    }
                    // 若有等待连接后发送的命令且匹配当前 server，发送到终端
                    pendingTerminalCommand.value?.let { (id, cmd) ->
                        if (id == sv?.id) {
                            // The command goes through the bridge carried by the Connected state
                            // itself. It is cleared only when its server id matches, so a command
                            // queued for a different server stays pending.
                            s.bridge.sendLine(cmd)
                            pendingTerminalCommand.value = null
                        }
                    }
                    // The route is set after terminalInitialPage, so the terminal screen composes
                    // with the page chosen above.
                    route.value = Route.Terminal
                }
                is ConnectState.Idle -> {
                    // Idle only leaves the terminal page. Other routes, such as management or
                    // settings, stay where they are.
                    if (route.value == Route.Terminal) { route.value = Route.Home }
                }
                is ConnectState.Failed -> {
                    // Only logs here. The failure dialog further down is drawn from the same
                    // Failed state until resetError is called.
                    currentServer.value?.let { sv ->
                        eventLogVm.log(sv.name, context.getString(R.string.main_event_connect_failed))
                        SpLog.w("MainActivity", "connect failed: " + sv.name)
                    }
                }
                else -> {}
            }
        }

        // 点击快捷设置磁贴 → 直接连接对应服务器
        val tileConnectId = activity.tileConnectId.value
        // Keyed on both the tile id and the server list. If a tile request arrives before servers
        // have loaded, the effect returns early and runs again once the list contains that id.
        LaunchedEffect(tileConnectId, servers.value) {
            val id = tileConnectId ?: return@LaunchedEffect
            val srv = servers.value.firstOrNull { it.id == id } ?: return@LaunchedEffect
            // The tile id is cleared before connecting so the same tap is not handled again when
            // servers later re-emit.
            activity.tileConnectId.value = null
            openOrConnect(termVm, pagerPageStore, tabs, currentServer, terminalInitialPage, route, eventLogVm, context, scope, vm, pwPromptForceNew, pwPromptServer, srv)
        }

        // Routes in TabRoutes share the bottom-bar scaffold and are dispatched inside
        // MainScaffoldContent. Every other route is handled by the when below without a bar.
        if (route.value in TabRoutes) {
            // 底部标签栏；内容区按当前 Route 分发
            Scaffold(
                modifier = Modifier.appBackground(),
                bottomBar = mainBottomBar(route, snippetsFromTerminal),
                containerColor = Color.Transparent,
            ) { innerPadding ->
                MainScaffoldContent(
                    innerPadding,
                    tabs, termVm, pagerPageStore, eventLogVm, context, scope,
                    vm, app, servers, bridge, route,
                    cardPerf, lastConnectedMap, currentServer,
                    terminalInitialPage, pwPromptForceNew, pwPromptServer, showAddDialog,
                    manageInitialTab, snippetsFromTerminal,
                    pendingPagerPage, pingHost, pingReturnRoute, pendingTerminalCommand,
                )
            }
        } else {
            // 二级页（终端/连接管理/Ping/服务等）——无标签栏
            when (route.value) {
                // The terminal page needs an active tab with both a server and a bridge. Otherwise
                // nothing is drawn for this route.
                Route.Terminal -> {
                    val srv = activeTab?.server
                    val b = activeTab?.bridge
                    // Writing state during composition schedules another recomposition. Resetting
                    // to Home therefore takes effect on the next frame, and only when no connect
                    // or host-key step is still in progress.
                    if (srv == null || b == null) {
                        // 连接中或等待主机密钥确认时尚无 Tab，保持当前页
                        if (connectState.value !is ConnectState.Connecting &&
                            connectState.value !is ConnectState.HostKeyPrompt
                        ) {
                            // 无标签：返回首页
                            currentServer.value = null
                            route.value = Route.Home
                        }
                    } else {
                        // The tab switch, close, disconnect and reconnect callbacks keep
                        // currentServer in step with the tab that remains active.
                        TerminalPagerScreen(
                            server = srv,
                            bridge = b,
                            latencyMs = cardPerf.value.latencyMs[srv.id],
                            initialPage = terminalInitialPage.intValue,
                            tabs = tabs.value.map { TerminalTabInfo(it.id, it.server.name) },
                            activeTabId = activeTabId.value,
                            onSwitchTab = { id ->
                                termVm.switchTab(id)
                                currentServer.value = tabs.value.firstOrNull { it.id == id }?.server
                            },
                            onCloseTab = { id ->
                                termVm.closeTab(id)
                                if (termVm.tabs.value.isEmpty()) {
                                    // Closing the last tab returns home with no current server.
                                    currentServer.value = null
                                    route.value = Route.Home
                                } else {
                                    // When other tabs remain, currentServer is re-read from the
                                    // app's session rather than assumed from the closed tab's
                                    // neighbours.
                                    currentServer.value = app.sshSession?.server
                                }
                            },
                            onAddTab = {
                                if (servers.value.isEmpty()) showAddDialog.value = true else showTabServerPicker.value = true
                            },
                            onBack = { route.value = Route.Home },
                            onDisconnect = {
                                termVm.closeActiveTab()
                                if (termVm.tabs.value.isEmpty()) {
                                    // Same handling as closing a tab, applied to the active tab
                                    // only.
                                    currentServer.value = null
                                    route.value = Route.Home
                                } else {
                                    // Re-read from the app's session so currentServer follows
                                    // whichever tab is current after the close.
                                    currentServer.value = app.sshSession?.server
                                }
                            },
                            onReconnect = {
                                currentServer.value?.let { server ->
                                    connectTo(eventLogVm, context, scope, currentServer, vm, termVm, pwPromptForceNew, pwPromptServer, server)
                                }
                            },
                            onOpenSnippets = {
                                snippetsFromTerminal.value = true
                                route.value = Route.Snippets
                            },
                            onOpenSettings = { route.value = Route.Settings },
                        )
                    }
                }
                Route.ManageConnections -> {
                    // onConnect goes through openOrConnect, so a server with a live tab is
                    // switched to instead of opening a second session. onDelete also drops that
                    // server's last-connected record.
                    ManageConnectionsScreen(
                        servers = servers.value,
                        latencyMs = cardPerf.value.latencyMs,
                        onlineIds = cardPerf.value.onlineIds,
                        missingCredentialIds = missingCredentialIds.value,
                        initialTab = manageInitialTab.intValue,
                        identityViewModel = idVm,
                        forwardViewModel = fwdVm,
                        onBack = { route.value = Route.Home },
                        onConnect = { server ->
                            openOrConnect(termVm, pagerPageStore, tabs, currentServer, terminalInitialPage, route, eventLogVm, context, scope, vm, pwPromptForceNew, pwPromptServer, server)
                        },
                        onAdd = { showAddDialog.value = true },
                        onEdit = { server -> editServer.value = server },
                        onDelete = { server ->
                            vm.deleteServer(server)
                            lastConnectedStore.clear(server.id)
                        },
                        onPing = { server ->
                            pingHost.value = server.host
                            pingReturnRoute.value = Route.ManageConnections
                            route.value = Route.Ping
                        },
                        onPingAll = {
                            pingHost.value = null
                            pingReturnRoute.value = Route.ManageConnections
                            route.value = Route.Ping
                        },
                    )
                }
                // The back target comes from pingReturnRoute, so Ping can return to whichever
                // screen opened it. A null pingHost means all known hosts.
                Route.Ping -> {
                    PingScreen(initialHost = pingHost.value, onBack = { route.value = pingReturnRoute.value })
                }
                Route.Services -> {
                    ServiceManagerScreen(
                        servers = servers.value,
                        onBack = { route.value = Route.Home },
                        onOpenLog = { server, service ->
                            serviceLogTarget.value = server to service
                            route.value = Route.ServiceLog
                        },
                    )
                }
                // If no log target is set, the route falls back to Services during composition.
                // That state write takes effect on the next frame.
                Route.ServiceLog -> {
                    val target = serviceLogTarget.value
                    if (target != null) {
                        ServiceLogScreen(
                            server = target.first,
                            unit = target.second,
                            onBack = { route.value = Route.Services },
                            onOpenSettings = { route.value = Route.Settings },
                        )
                    } else route.value = Route.Services // 中间一帧，保持路由定义
                }
                // placeholderTitle supplies the heading for this generic screen.
                Route.Placeholder -> {
                    PlaceholderScreen(title = placeholderTitle.value, onBack = { route.value = Route.Home })
                }
                // The CloudCone screen can jump straight to Settings and returns Home on back.
                Route.CloudCone -> {
                    CloudConeScreen(onBack = { route.value = Route.Home }, onOpenSettings = { route.value = Route.Settings })
                }
                else -> {} // 其余路由在 TabRoutes 分支处理
            }
        }

        // 添加服务器弹窗
        if (showAddDialog.value) {
            // Add mode (editing = null). On a successful add, submitDraft closes this dialog and
            // connects to the new server right away.
            AddServerDialog(
                editing = null,
                identities = identities.value,
                jumpCandidates = servers.value,
                onDismiss = { showAddDialog.value = false },
                onSubmit = { d ->
                    submitDraft(vm, showAddDialog, eventLogVm, context, scope, currentServer, termVm, pwPromptForceNew, pwPromptServer, editServer, d, null)
                },
            )
        }

        // 编辑已有服务器（不自动连接）
        val editing = editServer.value
        // Edit mode keys the dialog to the server being edited. A successful update only clears
        // editServer and does not connect.
        if (editing != null) {
            AddServerDialog(
                editing = editing,
                identities = identities.value,
                jumpCandidates = servers.value,
                onDismiss = { editServer.value = null },
                onSubmit = { d ->
                    submitDraft(vm, showAddDialog, eventLogVm, context, scope, currentServer, termVm, pwPromptForceNew, pwPromptServer, editServer, d, editing)
                },
            )
        }

        // 密码提示弹窗（密码认证服务器的兜底入口）
        val pwSrv = pwPromptServer.value
        // On submit, the password is saved only if the user ticked remember, and the typed value
        // is used for this connection either way. The force-new flag is reset afterwards so later
        // prompts default to connecting without a new channel.
        if (pwSrv != null) {
            PasswordPromptDialog(
                server = pwSrv,
                onDismiss = { pwPromptServer.value = null },
                onSubmit = { password, remember ->
                    pwPromptServer.value = null
                    // 仅按用户选择记住密码，用本次输入的 password 连接
                    if (remember) vm.savePassword(pwSrv.id, password)
                    termVm.connect(pwSrv, password = password, asNewChannel = pwPromptForceNew.value)
                    pwPromptForceNew.value = false
                },
            )
        }

        // 「+」添加连接：先选服务器，选后新开 Tab 连接
        if (showTabServerPicker.value) {
            // A server chosen here is connected with forceNewChannel = true, so it opens an extra
            // tab rather than reusing the active one.
            TabServerPickerDialog(
                servers = servers.value,
                onDismiss = { showTabServerPicker.value = false },
                onSelect = { server ->
                    showTabServerPicker.value = false
                    connectTo(eventLogVm, context, scope, currentServer, vm, termVm, pwPromptForceNew, pwPromptServer, server, forceNewChannel = true)
                },
            )
        }

        // 主机密钥确认（首次连接）
        val hkPrompt = connectState.value as? ConnectState.HostKeyPrompt
        // Shown for as long as connectState is HostKeyPrompt. The decision is handed back to
        // termVm through confirm or dismiss.
        if (hkPrompt != null) {
            HostKeyDialog(
                prompt = hkPrompt,
                onConfirm = { termVm.confirmHostKey() },
                onDismiss = { termVm.dismissHostKeyPrompt() },
            )
        }

        // 连接失败对话框
        val failed = connectState.value as? ConnectState.Failed
        // Both dismissing and the OK button call resetError. The dialog stays visible while the
        // state remains Failed.
        if (failed != null) {
            AlertDialog(
                onDismissRequest = { termVm.resetError() },
                title = {
                    Text(stringResource(R.string.main_conn_failed_title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                },
                text = {
                    Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp)) {
                        // Shows the failure's headline, technical detail and suggestion in that
                        // order. The suggestion gets a localized label followed by a colon and a
                        // newline.
                        Text(failed.headline, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                        Text(
                            failed.technical, style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Text(stringResource(R.string.main_suggest) + ":" + "\n" + failed.suggestion, style = MaterialTheme.typography.bodySmall)
                    }
                },
                confirmButton = {
                    TextButton(onClick = { termVm.resetError() }) { Text(stringResource(R.string.common_ok)) }
                },
            )
        }
    }

    /**
     * The helpers take every state holder as a parameter, so MainScaffoldContent and the tile and
     * dialog handlers can reuse the same connect flow without owning the state.
     */
    companion object {
        /** 建立到指定服务器的连接（含事件日志），供各入口复用 */
        internal fun connectTo(
            eventLogVm: EventLogViewModel,
            context: Context,
            scope: CoroutineScope,
            currentServer: MutableState<Server?>,
            vm: ServerListViewModel,
            termVm: TerminalViewModel,
            pwPromptForceNew: MutableState<Boolean>,
            pwPromptServer: MutableState<Server?>,
            server: Server,
            forceNewChannel: Boolean = false,
        ) {
            // currentServer is set before authentication is resolved, so a later Failed or
            // Connected state logs against this server.
            currentServer.value = server
            val name = server.name
            // The log message is formatted with the server's host and port.
            eventLogVm.log(name, context.getString(R.string.main_event_connecting, server.host, server.port))
            // key 认证取已存密钥；否则走已保存密码或弹窗
            scope.launch {
                // Only the exact authType "key" takes the key path. Any other value falls through
                // to the password path.
                if (server.authType == "key") {
                    // The stored key is a pair whose first element is passed as the PEM and whose
                    // second as the key passphrase.
                    val stored = vm.storedKeyFor(server)
                    if (stored != null) {
                        termVm.connect(server, keyPem = stored.first, keyPassword = stored.second, asNewChannel = forceNewChannel)
                    } else {
                        eventLogVm.log(name, context.getString(R.string.main_event_key_not_found))
                        SpLog.w("MainActivity", "no key for server " + server.id)
                        // With no stored key the connection is not attempted. The error is
                        // reported through termVm.fail instead.
                        termVm.fail(context.getString(R.string.main_key_not_found))
                    }
                } else {
                    // A saved password connects directly. Otherwise the password dialog collects
                    // one.
                    val saved = vm.storedPassword(server.id)
                    if (saved != null) {
                        termVm.connect(server, password = saved, asNewChannel = forceNewChannel)
                    } else {
                        // The force flag is written before the server, so when the dialog appears
                        // and is submitted it reads the flag set for this request.
                        pwPromptForceNew.value = forceNewChannel
                        pwPromptServer.value = server
                    }
                }
            }
        }

        /**
         * 复用已有：若该服务器已有已连接的 Tab 则切换，无则新开连接，避免重复创建 session。
         */
        internal fun openOrConnect(
            termVm: TerminalViewModel,
            pagerPageStore: PagerPageStore,
            tabs: State<List<ActiveSshSession>>,
            currentServer: MutableState<Server?>,
            terminalInitialPage: MutableIntState,
            route: MutableState<Route>,
            eventLogVm: EventLogViewModel,
            context: Context,
            scope: CoroutineScope,
            vm: ServerListViewModel,
            pwPromptForceNew: MutableState<Boolean>,
            pwPromptServer: MutableState<Server?>,
            server: Server,
        ) {
            // A tab only counts as reusable if it belongs to the same server id and its manager
            // reports a connection. A tab for this server that has disconnected is ignored, and a
            // new connection is started instead.
            val liveTab = tabs.value.firstOrNull { it.server.id == server.id && it.manager.isConnected }
            if (liveTab != null) {
                termVm.switchTab(liveTab.id)
                currentServer.value = server
                // Reuses the stored pager page, like a normal Connected transition.
                terminalInitialPage.intValue = pagerPageStore.get()
                route.value = Route.Terminal
            } else {
                // No navigation happens here. The route changes when the Connected state reaches
                // the effect in invoke.
                connectTo(eventLogVm, context, scope, currentServer, vm, termVm, pwPromptForceNew, pwPromptServer, server)
            }
        }

        /**
         * 复用已有连接并向终端发送命令：若已连接该服务器 → 切换并直接发送；
         * 否则先连接，把命令作为待发送，连接确认后在 LaunchedEffect 里写入。
         */
        internal fun openInTerminal(
            termVm: TerminalViewModel,
            tabs: State<List<ActiveSshSession>>,
            currentServer: MutableState<Server?>,
            terminalInitialPage: MutableIntState,
            route: MutableState<Route>,
            pendingTerminalCommand: MutableState<Pair<Long, String>?>,
            eventLogVm: EventLogViewModel,
            context: Context,
            scope: CoroutineScope,
            vm: ServerListViewModel,
            pwPromptForceNew: MutableState<Boolean>,
            pwPromptServer: MutableState<Server?>,
            server: Server,
            command: String,
        ) {
            // Uses the same live-tab test as openOrConnect.
            val liveTab = tabs.value.firstOrNull { it.server.id == server.id && it.manager.isConnected }
            if (liveTab != null) {
                // 已连接：切换到该 Tab 并直接发送命令
                termVm.switchTab(liveTab.id)
                currentServer.value = server
                // The command is written before navigating, because the tab's session is already
                // open.
                liveTab.bridge.sendLine(command)
                // Page 0 is the terminal page (see terminalInitialPage), so the command's output
                // is visible.
                terminalInitialPage.intValue = 0
                route.value = Route.Terminal
            } else {
                // 未连接：先连接，连接确认后由 LaunchedEffect 发送命令
                pendingTerminalCommand.value = server.id to command
                connectTo(eventLogVm, context, scope, currentServer, vm, termVm, pwPromptForceNew, pwPromptServer, server)
            }
        }

        /** 提交编辑/添加弹窗草稿：写回 add/update，成功后关闭对应弹窗 */
        private fun submitDraft(
            vm: ServerListViewModel,
            showAddDialog: MutableState<Boolean>,
            eventLogVm: EventLogViewModel,
            context: Context,
            scope: CoroutineScope,
            currentServer: MutableState<Server?>,
            termVm: TerminalViewModel,
            pwPromptForceNew: MutableState<Boolean>,
            pwPromptServer: MutableState<Server?>,
            editServer: MutableState<Server?>,
            d: ServerDraft,
            editing: Server?,
        ) {
            // A null editing value means add mode. The add callback receives the saved server,
            // closes the add dialog and connects immediately.
            if (editing == null) {
                vm.addServer(d.name, d.host, d.port, d.username, d.password, d.rememberPassword,
                    d.authType, d.keyPem, d.keyName, d.keyPassphrase, d.identityId, d.jumpHostId) { server ->
                    showAddDialog.value = false
                    connectTo(eventLogVm, context, scope, currentServer, vm, termVm, pwPromptForceNew, pwPromptServer, server)
                }
            } else {
                // In edit mode the update callback only closes the edit dialog. An open session is
                // not reconnected.
                vm.updateServer(editing, d.name, d.host, d.port, d.username, d.password,
                    d.rememberPassword, d.authType, d.keyPem, d.keyName, d.keyPassphrase, d.identityId, d.jumpHostId) {
                    editServer.value = null
                }
            }
        }
    }
}
