package com.fendato.shellpilot

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.fendato.shellpilot.data.PagerPageStore
import com.fendato.shellpilot.data.Server
import com.fendato.shellpilot.ui.ServerListViewModel
import com.fendato.shellpilot.ui.TerminalViewModel
import com.fendato.shellpilot.ui.events.EventLogViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * 首页点击服务器卡片：已有已连接 tab 则切换，否则新连接（[OnCreateContent.openOrConnect]）。
 */
internal class ServerTapHandler(
    private val tabsProvider: State<List<ActiveSshSession>>,
    private val currentServer: MutableState<Server?>,
    private val terminalInitialPage: MutableIntState,
    private val route: MutableState<Route>,
    private val eventLogViewModel: EventLogViewModel,
    private val context: Context,
    private val scope: CoroutineScope,
    private val listViewModel: ServerListViewModel,
    private val pwPromptForceNew: MutableState<Boolean>,
    private val pwPromptServer: MutableState<Server?>,
    private val terminalViewModel: TerminalViewModel,
    private val pageStore: PagerPageStore,
) : (Server) -> Unit {
    override fun invoke(server: Server) {
        OnCreateContent.openOrConnect(
            terminalViewModel, pageStore, tabsProvider, currentServer, terminalInitialPage, route,
            eventLogViewModel, context, scope, listViewModel, pwPromptForceNew, pwPromptServer, server,
        )
    }
}

/**
 * 在终端中运行命令（如快捷命令结果的「在终端打开」）：已连接则直接发送，
 * 否则先连接，连接后发送（[OnCreateContent.openInTerminal]）。
 */
internal class SessionTapHandler(
    private val tabsProvider: State<List<ActiveSshSession>>,
    private val currentServer: MutableState<Server?>,
    private val terminalInitialPage: MutableIntState,
    private val route: MutableState<Route>,
    private val pendingTerminalCommand: MutableState<Pair<Long, String>?>,
    private val eventLogViewModel: EventLogViewModel,
    private val context: Context,
    private val scope: CoroutineScope,
    private val listViewModel: ServerListViewModel,
    private val pwPromptForceNew: MutableState<Boolean>,
    private val pwPromptServer: MutableState<Server?>,
    private val terminalViewModel: TerminalViewModel,
) : (Server, String) -> Unit {
    override fun invoke(server: Server, command: String) {
        OnCreateContent.openInTerminal(
            terminalViewModel, tabsProvider, currentServer, terminalInitialPage, route, pendingTerminalCommand,
            eventLogViewModel, context, scope, listViewModel, pwPromptForceNew, pwPromptServer, server, command,
        )
    }
}
