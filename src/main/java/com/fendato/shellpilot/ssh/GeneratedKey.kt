package com.fendato.shellpilot.ssh

/** A freshly generated key pair with its public key line and fingerprint. */
data class GeneratedKey(val pem: String, val publicKeyLine: String, val fingerprint: String)
