/*
 * Shows a live terminal and an SFTP panel for one server as two horizontally swipeable pages. The
 * pager state drives which page is visible. Each change of the current page is written to a
 * PagerPageStore, and the system Back key is taken over only while the file panel is showing. The
 * terminal's SFTP action and the panel's close action both move the pager in a coroutine from the
 * remembered scope.
 */
package com.fendato.shellpilot.terminal

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.fendato.shellpilot.data.PagerPageStore
import com.fendato.shellpilot.data.Server
import com.fendato.shellpilot.ui.sftp.SftpPanel
import kotlinx.coroutines.launch

/**
 * The tab list, active tab and tab callbacks are not used here; they are passed straight to the
 * terminal page.
 */
@Composable
fun TerminalPagerScreen(
    server: Server, bridge: TerminalBridge, latencyMs: Long?, initialPage: Int,
    tabs: List<TerminalTabInfo> = emptyList(), activeTabId: Long? = null,
    onSwitchTab: (Long) -> Unit = {}, onCloseTab: (Long) -> Unit = {}, onAddTab: () -> Unit = {},
    onBack: () -> Unit, onDisconnect: () -> Unit, onReconnect: () -> Unit, onOpenSnippets: () -> Unit,
    onOpenSettings: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val ctx = LocalContext.current
    // remember keeps one store for as long as this composable stays in the composition, rather
    // than making a new one on each recomposition.
    val store = remember { PagerPageStore(ctx) }
    // The page count is fixed at 2, so the start page is clamped into 0..1, for example 5 becomes
    // 1 and -3 becomes 0.
    val pager = rememberPagerState(initialPage = initialPage.coerceIn(0, 1)) { 2 }
    val scope = rememberCoroutineScope()
    // Remember the last visible page
    LaunchedEffect(pager.currentPage) { store.set(pager.currentPage) }
    // On page 0 this handler is disabled, so Back falls through to other handlers instead of being
    // swallowed.
    BackHandler(enabled = pager.currentPage == 1) { scope.launch { pager.animateScrollToPage(0) } }
    HorizontalPager(state = pager, modifier = modifier.fillMaxSize()) { page ->
        when (page) {
            0 -> TerminalScreen(server.name, bridge, server = server, latencyMs = latencyMs,
                onBack = onBack, onOpenSnippets = onOpenSnippets,
                onOpenSftp = { scope.launch { pager.animateScrollToPage(1) } },
                onDisconnect = onDisconnect, onReconnect = onReconnect,
                onOpenSettings = onOpenSettings,
                tabs = tabs, activeTabId = activeTabId,
                onSwitchTab = onSwitchTab, onCloseTab = onCloseTab, onAddTab = onAddTab)
            // With no active tab, -1L is passed as the session id.
            1 -> SftpPanel(server = server,
                onClose = { scope.launch { pager.animateScrollToPage(0) } },
                modifier = Modifier.fillMaxSize(), quickConnect = true,
                sessionId = activeTabId ?: -1L)
        }
    }
}
