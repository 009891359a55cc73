/*
 * Draws the app's main content area for whichever route is currently selected, using a set of
 * shared state holders and view models that the class receives. It is invoked with the scaffold's
 * inner padding. Most callbacks only write to these holders, such as the route, dialog flags or
 * pending pager pages; Compose then recomposes and shows a different screen. Home receives tap
 * handlers that either reuse a connected tab or start a new connection. Snippets can send a line
 * through the terminal bridge. Routes without a branch here draw nothing from this class.
 */
package com.fendato.shellpilot

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.fendato.shellpilot.data.PagerPageStore
import com.fendato.shellpilot.data.Server
import com.fendato.shellpilot.terminal.TerminalBridge
import com.fendato.shellpilot.ui.ServerListViewModel
import com.fendato.shellpilot.ui.TerminalViewModel
import com.fendato.shellpilot.ui.events.EventLogScreen
import com.fendato.shellpilot.ui.events.EventLogViewModel
import com.fendato.shellpilot.ui.home.HomeScreen
import com.fendato.shellpilot.ui.home.ServerCardPerfViewModel
import com.fendato.shellpilot.ui.settings.SettingsScreen
import com.fendato.shellpilot.ui.snippets.SnippetsScreen

import kotlinx.coroutines.CoroutineScope

/**
 * Holds State and MutableState objects rather than plain values, so each callback built below
 * reads and writes the live value when it runs, not a copy taken when the callback was created.
 */
internal class MainContentLambda(
    val tabs: State<List<ActiveSshSession>>,
    val terminalViewModel: TerminalViewModel,
    val pageStore: PagerPageStore,
    val eventLogViewModel: EventLogViewModel,
    val context: Context,
    val scope: CoroutineScope,
    val listViewModel: ServerListViewModel,
    val app: ShellPilotApp,
    val servers: State<List<Server>>,
    val bridge: TerminalBridge?,
    val route: MutableState<Route>,
    val cardPerf: State<ServerCardPerfViewModel.UiState>,
    val lastConnected: State<Map<Long, Long>>,
    val currentServer: MutableState<Server?>,
    val terminalInitialPage: MutableIntState,
    val pwPromptForceNew: MutableState<Boolean>,
    val pwPromptServer: MutableState<Server?>,
    val showAddDialog: MutableState<Boolean>,
    val manageInitialTab: MutableIntState,
    val snippetsFromTerminal: MutableState<Boolean>,
    val pendingPagerPage: MutableState<Int?>,
    val pingHost: MutableState<String?>,
    val pingReturnRoute: MutableState<Route>,
    val pendingTerminalCommand: MutableState<Pair<Long, String>?>
) {
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // Only the bottom inset is applied to each screen, and the top inset of innerPadding is
        // ignored here.
        val bottomPadding = innerPadding.calculateBottomPadding()
        when (route.value) {
            Route.Home -> {
                HomeScreen(
                    servers = servers.value,
                    stats = cardPerf.value.stats,
                    latencyMs = cardPerf.value.latencyMs,
                    onlineIds = cardPerf.value.onlineIds,
                    lastConnectedMs = lastConnected.value,
                    onServerClick = remember(
                        tabs,
                        terminalViewModel,
                        pageStore,
                        eventLogViewModel,
                        context,
                        scope,
                        listViewModel
                    ) {
                        // This handler is remembered with the view models, scope, context, tabs
                        // and page store as keys, and is rebuilt only when one of them changes
                        // identity. The MutableState holders are not keys; they are passed as
                        // holder objects, so a new value in them does not require a new handler.
                        ServerTapHandler(
                            tabsProvider = tabs,
                            currentServer = currentServer,
                            terminalInitialPage = terminalInitialPage,
                            route = route,
                            eventLogViewModel = eventLogViewModel,
                            context = context,
                            scope = scope,
                            listViewModel = listViewModel,
                            pwPromptForceNew = pwPromptForceNew,
                            pwPromptServer = pwPromptServer,
                            terminalViewModel = terminalViewModel,
                            pageStore = pageStore,
                        )
                    },
                    onAddClick = remember {
                        {
                            // Only raises the flag; whatever shows the add dialog reads
                            // showAddDialog.
                            showAddDialog.value = true
                        }
                    },
                    onManageClick = remember {
                        {
                            // Sets the initial tab before switching route, so ManageConnections
                            // opens on tab 0. onForwardsClick uses tab 1.
                            manageInitialTab.intValue = 0
                            route.value = Route.ManageConnections
                        }
                    },
                    onSnippetsClick = remember {
                        {
                            // Clears the flag so SnippetsScreen gets a null onBackToTerminal and
                            // offers no way back to the terminal when it was opened from Home.
                            snippetsFromTerminal.value = false
                            route.value = Route.Snippets
                        }
                    },
                    onEventLogClick = remember {
                        {
                            route.value = Route.EventLog
                        }
                    },
                    onFilesClick = remember(
                        app,
                        servers,
                        tabs,
                        terminalViewModel,
                        eventLogViewModel,
                        context,
                        scope,
                        listViewModel
                    ) {
                        {
                            // Runs openServerOrAddDialog, which picks a server to show or, if no
                            // server exists at all, falls back to the add dialog.
                            openServerOrAddDialog(
                                app = app,
                                currentServer = currentServer,
                                servers = servers,
                                showAddDialog = showAddDialog,
                                tabs = tabs,
                                terminalInitialPage = terminalInitialPage,
                                route = route,
                                pendingPagerPage = pendingPagerPage,
                                eventLogViewModel = eventLogViewModel,
                                context = context,
                                scope = scope,
                                listViewModel = listViewModel,
                                pwPromptForceNew = pwPromptForceNew,
                                pwPromptServer = pwPromptServer,
                                terminalViewModel = terminalViewModel,
                            )
                        }
                    },
                    onForwardsClick = remember {
                        {
                            manageInitialTab.intValue = 1
                            route.value = Route.ManageConnections
                        }
                    },
                    onPingClick = remember {
                        {
                            // Clears any preset host and stores Home as the return route before
                            // switching, so the Ping route starts with no host filled in.
                            pingHost.value = null
                            pingReturnRoute.value = Route.Home
                            route.value = Route.Ping
                        }
                    },
                    onServicesClick = remember {
                        {
                            route.value = Route.Services
                        }
                    },
                    onCloudClick = remember {
                        {
                            route.value = Route.CloudCone
                        }
                    },
                    onRunInTerminal = remember(
                        tabs,
                        terminalViewModel,
                        eventLogViewModel,
                        context,
                        scope,
                        listViewModel
                    ) {
                        // Unlike the server tap handler, this one gets pendingTerminalCommand and
                        // no pageStore. The command to run is stored in that holder, as a pair of
                        // a Long and the command text, for the terminal side to pick up.
                        SessionTapHandler(
                            tabsProvider = tabs,
                            currentServer = currentServer,
                            terminalInitialPage = terminalInitialPage,
                            route = route,
                            pendingTerminalCommand = pendingTerminalCommand,
                            eventLogViewModel = eventLogViewModel,
                            context = context,
                            scope = scope,
                            listViewModel = listViewModel,
                            pwPromptForceNew = pwPromptForceNew,
                            pwPromptServer = pwPromptServer,
                            terminalViewModel = terminalViewModel,
                        )
                    },
                    modifier = Modifier.padding(bottom = bottomPadding),
                )
            }

            Route.Snippets -> {
                SnippetsScreen(
                    onBackToTerminal = if (snippetsFromTerminal.value) {
                        // This remember sits inside a branch, so its slot exists only while
                        // snippetsFromTerminal is true. When the flag changes, the lambda is
                        // dropped or created again.
                        remember {
                            {
                                route.value = Route.Terminal
                            }
                        }
                    } else {
                        null
                    },
                    onSendToSession = remember(bridge) {
                        { cmd: String ->
                            val b = bridge
                            // Copies the bridge into a local before the null check. With no
                            // bridge, it returns false and leaves the route unchanged.
                            if (b == null) {
                                false
                            } else {
                                // Sends the line first and then switches to Terminal, returning
                                // true so the screen knows the command went out.
                                b.sendLine(cmd)
                                route.value = Route.Terminal
                                true
                            }
                        }
                    },
                    modifier = Modifier.padding(bottom = bottomPadding),
                )
            }

            Route.EventLog -> {
                // The event log screen only receives the padding here, and eventLogViewModel is
                // not passed in.
                EventLogScreen(
                    modifier = Modifier.padding(bottom = bottomPadding),
                )
            }

            Route.Settings -> {
                SettingsScreen(
                    modifier = Modifier.padding(bottom = bottomPadding),
                )
            }

            else -> {
            }
        }
    }

    // Opens the current, active or first server; with no server at all, shows the add dialog.
    private fun openServerOrAddDialog(
        app: ShellPilotApp,
        terminalViewModel: TerminalViewModel,
        currentServer: MutableState<Server?>,
        servers: State<List<Server>>,
        showAddDialog: MutableState<Boolean>,
        tabs: State<List<ActiveSshSession>>,
        terminalInitialPage: MutableIntState,
        route: MutableState<Route>,
        pendingPagerPage: MutableState<Int?>,
        eventLogViewModel: EventLogViewModel,
        context: Context,
        scope: CoroutineScope,
        listViewModel: ServerListViewModel,
        pwPromptForceNew: MutableState<Boolean>,
        pwPromptServer: MutableState<Server?>
    ) {
        // Uses the first non-null value in order: the server already selected, then the server of
        // the app's sshSession, then the first saved server. For example, with no selection, no
        // session and servers [A, B], the target is A.
        val target = currentServer.value
            ?: app.sshSession?.server
            ?: servers.value.firstOrNull()
        if (target != null) {
            // A tab counts only if it is for the same server id and its manager still reports
            // connected. A tab whose connection has dropped is skipped, and a new connection is
            // made instead.
            val liveTab = tabs.value.firstOrNull { it.server.id == target.id && it.manager.isConnected }
            if (liveTab != null) {
                // Activates the existing tab, then sets page 1 and the Terminal route, so no new
                // connection is opened.
                terminalViewModel.switchTab(liveTab.id)
                currentServer.value = target
                // Page 1 is the same page requested as pendingPagerPage in the new-connection
                // branch, so both branches ask for the same terminal page.
                terminalInitialPage.intValue = 1
                route.value = Route.Terminal
            } else {
                currentServer.value = target
                // Unlike the live-tab branch, this does not write terminalInitialPage or route. It
                // stores page 1 as pending and leaves the screen change to connectTo and whatever
                // reads pendingPagerPage.
                pendingPagerPage.value = 1
                // Receives currentServer and both password prompt holders, so a connection that
                // needs a password can set pwPromptServer and pwPromptForceNew.
                OnCreateContent.connectTo(
                    eventLogViewModel,
                    context,
                    scope,
                    currentServer,
                    listViewModel,
                    terminalViewModel,
                    pwPromptForceNew,
                    pwPromptServer,
                    target,
                )
            }
        } else {
            // Reached only when there is no selected server, no session server and the server list
            // is empty.
            showAddDialog.value = true
        }
    }
}
