package com.fendato.shellpilot.ssh

import com.fendato.shellpilot.data.ForwardRule
import java.io.Closeable

/** Keeps the active forward's handle together with the rule that owns it. */
internal data class RunningForward(
    val rule: ForwardRule,
    val handle: Closeable,
)
