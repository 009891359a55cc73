package com.fendato.shellpilot.ssh

import java.security.PublicKey

import kotlin.jvm.internal.Ref

import net.schmizz.sshj.transport.verification.HostKeyVerifier

/** Accepts any offered host key and records it in [offeredKey] for the caller to check. */
internal class OfferedKeyCapture(private val offeredKey: Ref.ObjectRef<PublicKey?>) : HostKeyVerifier {
    override fun verify(hostname: String, port: Int, key: PublicKey): Boolean {
        // Accepts every key, so the handshake continues; the caller must compare the captured key.
        offeredKey.element = key
        return true
    }
    /**
     * Empty list gives no preferred host-key algorithms.
     */
    override fun findExistingAlgorithms(hostname: String, port: Int): List<String> = emptyList()
}
