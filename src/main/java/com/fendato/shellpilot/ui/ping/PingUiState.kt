/*
 * Holds the ping screen's running flag and latest result.
 */
package com.fendato.shellpilot.ui.ping

data class PingUiState(
    val running: Boolean = false,
    val result: PingResult? = null
)
