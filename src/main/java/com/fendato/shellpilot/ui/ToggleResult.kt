/*
 * Four toggle outcomes; only NeedConnect and Failed carry data: a server id or a message.
 */
package com.fendato.shellpilot.ui

sealed interface ToggleResult {
    data object Started : ToggleResult
    data object Stopped : ToggleResult
    data class NeedConnect(val serverId: Long) : ToggleResult
    data class Failed(val message: String) : ToggleResult
}
