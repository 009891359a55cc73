package com.fendato.shellpilot

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.fendato.shellpilot.data.PagerPageStore
import com.fendato.shellpilot.data.Server
import com.fendato.shellpilot.terminal.TerminalBridge
import com.fendato.shellpilot.ui.ServerListViewModel
import com.fendato.shellpilot.ui.TerminalViewModel
import com.fendato.shellpilot.ui.common.EmptyState
import com.fendato.shellpilot.ui.events.EventLogViewModel
import com.fendato.shellpilot.ui.home.ServerCardPerfViewModel
import com.fendato.shellpilot.ui.icons.ShellPilotIcons
import com.fendato.shellpilot.ui.theme.appBackground
import kotlinx.coroutines.CoroutineScope

/** 带底部标签栏的路由（其余路由全屏绘制） */
internal val TabRoutes: Set<Route> = setOf(Route.Home, Route.Snippets, Route.EventLog, Route.Settings)

/** 底部标签栏的一项：路由、文字、图标 */
private data class BottomTab(val route: Route, val label: Int, val icon: Int)

private val bottomTabs = listOf(
    BottomTab(Route.Home, R.string.main_tab_servers, ShellPilotIcons.server),
    BottomTab(Route.Snippets, R.string.main_tab_snippets, ShellPilotIcons.code),
    BottomTab(Route.EventLog, R.string.main_tab_logs, ShellPilotIcons.log),
    BottomTab(Route.Settings, R.string.common_settings, ShellPilotIcons.settings),
)

/**
 * Scaffold 的 bottomBar：首页 / 片段 / 日志 / 设置。
 * 从标签栏进片段页时清除「从终端进入」标记（片段页不显示返回终端）。
 */
internal fun mainBottomBar(
    route: MutableState<Route>,
    snippetsFromTerminal: MutableState<Boolean>,
): @Composable () -> Unit = {
    NavigationBar {
        bottomTabs.forEach { tab ->
            NavigationBarItem(
                selected = route.value == tab.route,
                onClick = {
                    if (tab.route == Route.Snippets) snippetsFromTerminal.value = false
                    route.value = tab.route
                },
                icon = { Icon(painterResource(tab.icon), contentDescription = null) },
                label = { Text(stringResource(tab.label)) },
            )
        }
    }
}

/** Scaffold 内容区：用这些状态构建 [MainContentLambda]，并以 Scaffold 的 padding 调用 */
@Composable
internal fun MainScaffoldContent(
    innerPadding: PaddingValues,
    tabs: State<List<ActiveSshSession>>,
    termVm: TerminalViewModel,
    pagerPageStore: PagerPageStore,
    eventLogVm: EventLogViewModel,
    context: Context,
    scope: CoroutineScope,
    vm: ServerListViewModel,
    app: ShellPilotApp,
    servers: State<List<Server>>,
    bridge: TerminalBridge?,
    route: MutableState<Route>,
    cardPerf: State<ServerCardPerfViewModel.UiState>,
    lastConnectedMap: State<Map<Long, Long>>,
    currentServer: MutableState<Server?>,
    terminalInitialPage: MutableIntState,
    pwPromptForceNew: MutableState<Boolean>,
    pwPromptServer: MutableState<Server?>,
    showAddDialog: MutableState<Boolean>,
    manageInitialTab: MutableIntState,
    snippetsFromTerminal: MutableState<Boolean>,
    pendingPagerPage: MutableState<Int?>,
    pingHost: MutableState<String?>,
    pingReturnRoute: MutableState<Route>,
    pendingTerminalCommand: MutableState<Pair<Long, String>?>,
) {
    MainContentLambda(
        tabs, termVm, pagerPageStore, eventLogVm, context, scope, vm, app, servers, bridge, route,
        cardPerf, lastConnectedMap, currentServer, terminalInitialPage, pwPromptForceNew, pwPromptServer,
        showAddDialog, manageInitialTab, snippetsFromTerminal, pendingPagerPage, pingHost, pingReturnRoute,
        pendingTerminalCommand,
    )(innerPadding)
}

/** 尚未实现的页面：标题 + 返回 + 「即将推出」 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaceholderScreen(title: String, onBack: () -> Unit) {
    Scaffold(
        modifier = Modifier.appBackground(),
        containerColor = Color.Transparent,
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(painterResource(ShellPilotIcons.back), contentDescription = stringResource(R.string.common_back))
                    }
                },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            EmptyState(icon = ShellPilotIcons.infoCircle, title = stringResource(R.string.main_placeholder_coming))
        }
    }
}
