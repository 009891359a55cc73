/*
 * Holds one preset: a string resource title, the shell command text and its exec timeout in
 * milliseconds.
 */
package com.fendato.shellpilot.ui.home

import androidx.annotation.StringRes

data class QuickCommand(
    @StringRes val titleRes: Int,
    val command: String,
    val timeoutMs: Long
)
