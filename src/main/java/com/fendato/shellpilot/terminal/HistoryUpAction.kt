/*
 * Captures the state historyUp needs and forwards it on each call, so it can serve as a
 * no-argument callback.
 */
package com.fendato.shellpilot.terminal

import androidx.compose.runtime.MutableState

internal class HistoryUpAction(
    private val composeHistory: MutableState<List<String>>,
    private val historyIndex: MutableState<Int>,
    private val composeText: MutableState<String>,
    private val historyDraft: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Named arguments keep composeText and historyDraft, the two MutableState<String> holders,
        // from being swapped.
        historyUp(
            composeHistory = composeHistory,
            historyIndex = historyIndex,
            composeText = composeText,
            historyDraft = historyDraft,
        )
    }
}
