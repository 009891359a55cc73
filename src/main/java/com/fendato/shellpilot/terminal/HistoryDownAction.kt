/*
 * Wraps historyDown as a no-argument callback over the history list, current index, saved draft
 * and compose text it needs.
 */
package com.fendato.shellpilot.terminal

import androidx.compose.runtime.MutableState

internal class HistoryDownAction(
    private val historyIndex: MutableState<Int>,
    private val composeHistory: MutableState<List<String>>,
    private val historyDraft: MutableState<String>,
    private val composeText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // historyDraft and composeText are both MutableState<String>, so naming the arguments
        // keeps them from being swapped.
        historyDown(
            historyIndex = historyIndex,
            composeHistory = composeHistory,
            historyDraft = historyDraft,
            composeText = composeText,
        )
    }
}
