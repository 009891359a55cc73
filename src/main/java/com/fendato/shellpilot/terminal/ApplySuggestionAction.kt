/*
 * Packages the two focus requesters, the compose-bar and direct-line state holders and the
 * terminal bridge into one object that can be passed wherever a (String) -> Unit callback is
 * expected. Each call forwards all of them, with the chosen suggestion, to applySuggestion.
 */
package com.fendato.shellpilot.terminal

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class ApplySuggestionAction(
    private val composeBarFocusRequester: FocusRequester,
    private val focusRequester: FocusRequester,
    private val composeBarFocused: MutableState<Boolean>,
    private val composeExpanded: MutableState<Boolean>,
    private val composeText: MutableState<String>,
    private val historyIndex: MutableState<Int>,
    private val directLineKnown: MutableState<Boolean>,
    private val directLine: MutableState<String>,
    private val bridge: TerminalBridge,
) : (String) -> Unit {
    override fun invoke(suggestion: String) {
        // Arguments are passed by name because composeText and directLine are both
        // MutableState<String>, and composeBarFocused, composeExpanded and directLineKnown are all
        // MutableState<Boolean>. A positional swap of any of these would still compile.
        applySuggestion(
            composeBarFocusRequester = composeBarFocusRequester,
            focusRequester = focusRequester,
            composeBarFocused = composeBarFocused,
            composeExpanded = composeExpanded,
            composeText = composeText,
            historyIndex = historyIndex,
            directLineKnown = directLineKnown,
            directLine = directLine,
            bridge = bridge,
            suggestion = suggestion,
        )
    }
}
