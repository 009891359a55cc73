/*
 * Holds every argument of drawComposeBar so that later invoking it with a Composer and an Int
 * draws the bar with those stored values.
 */
package com.fendato.shellpilot.terminal

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextStyle

class ComposeBarContent(
    val command: String,
    val onCommandChange: (String) -> Unit,
    val onSend: () -> Unit,
    val onHistory: () -> Unit,
    val onSnippets: () -> Unit,
    val ctrlActive: Boolean,
    val altActive: Boolean,
    val enabled: Boolean,
    val textStyle: TextStyle,
    val onToggleKeyboard: () -> Unit,
    val focusRequester: FocusRequester,
    val onSendKeys: (String) -> Unit,
    val changed: Int,
    val defaults: Int
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, force: Int) {
        // The four () -> Unit callbacks share one type, as do the three Booleans, so a swapped
        // argument still compiles; keep this order matched to drawComposeBar.
        drawComposeBar(command, onCommandChange, onSend, onHistory, onSnippets, ctrlActive, altActive, enabled, textStyle, onToggleKeyboard, focusRequester, onSendKeys, changed, defaults, composer, force)
    }
}
