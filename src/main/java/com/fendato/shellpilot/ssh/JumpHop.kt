package com.fendato.shellpilot.ssh

import com.fendato.shellpilot.data.Server

/**
 * One intermediate SSH hop on the way to the target.
 */
data class JumpHop(
    val server: Server,
    val password: String,
    val keyPem: String?,
    val keyPassphrase: String?,
)
