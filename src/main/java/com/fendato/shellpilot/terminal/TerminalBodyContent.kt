/*
 * Holds all nineteen inputs of drawTerminalBody so the terminal body can be drawn later as a
 * Function2 over a Composer and an Int.
 */
package com.fendato.shellpilot.terminal

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.fendato.shellpilot.data.Server

/**
 * tabs is star-projected, so no element type is enforced here; the nullable sessionId and
 * selectedTabId are forwarded unchanged.
 */
class TerminalBodyContent(
    val title: String,
    val bridge: TerminalBridge,
    val server: Server,
    val sessionId: Long?,
    val onBack: () -> Unit,
    val onReconnect: () -> Unit,
    val onDisconnect: () -> Unit,
    val onOpenSnippets: () -> Unit,
    val onOpenHistory: () -> Unit,
    val onOpenSettings: () -> Unit,
    val tabs: List<*>,
    val selectedTabId: Long?,
    val onSelectTab: (Long) -> Unit,
    val onCloseTab: (Long) -> Unit,
    val onNewTab: () -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : Function2<Composer, Int, Unit> {

    /**
     * Only the Composer and Int arrive at call time; they are appended after the stored values.
     */
    override fun invoke(composer: Composer, force: Int) {
        // The six () -> Unit callbacks, onSelectTab/onCloseTab, sessionId/selectedTabId and
        // changed/changed1/defaults each share a type, so a misordered argument compiles
        // unnoticed; keep this order matched to drawTerminalBody.
        drawTerminalBody(title, bridge, server, sessionId, onBack, onReconnect, onDisconnect, onOpenSnippets, onOpenHistory, onOpenSettings, tabs, selectedTabId, onSelectTab, onCloseTab, onNewTab, modifier, changed, changed1, defaults, composer, force)
    }
}
