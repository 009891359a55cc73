package com.fendato.shellpilot.ssh

/** Run state of an individual forward rule. */
sealed interface ForwardRunState {
    data object Running : ForwardRunState
    data object Stopped : ForwardRunState
    /**
     * ForwardManager always sets a non-blank message here.
     */
    data class Error(val message: String) : ForwardRunState
}
