package com.fendato.shellpilot.ssh

import com.fendato.shellpilot.data.Server
import com.fendato.shellpilot.util.SpLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.connection.channel.direct.Session

/**
 * Owns the SSH client(s) for a Session. One-hop ProxyJump only ([JumpHop] == one
 * extra SSHClient + direct-tcpip tunnel).
 */
class SshConnectionManager {
    /**
     * Set only after a handshake returns; stays null if connecting fails.
     */
    var client: SSHClient? = null
        private set
    private var jumpClient: SSHClient? = null

    /**
     * Failures are returned as a failed [Result]. [UnknownHostKeyException] and
     * [HostKeyChangedException] from the jump host are kept unwrapped.
     */
    suspend fun connect(
        jump: JumpHop?,
        server: Server,
        password: String?,
        keyPem: String?,
        keyPassphrase: String?,
        knownHosts: KnownHostsStore,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // A handshake timeout is caught here too, so it reaches the caller as a failed Result
        // instead of being thrown.
        runCatching {
            // Both handshakes share one timeout, so the jump path gets double the budget: 30000 ms
            // against 15000 ms for a direct connection.
            val handshakeTimeout = if (jump != null) 30000L else 15000L
            withTimeout(handshakeTimeout) {
                if (jump == null) {
                    client = openClient(server, password, keyPem, keyPassphrase, knownHosts, null)
                } else {
                    // The host-key exceptions are re-thrown unwrapped; everything else
                    // from the jump host gets rewrapped as "Jump host <name>: …".
                    val jc = try {
                        openClient(jump.server, jump.password, jump.keyPem, jump.keyPassphrase, knownHosts, null)
                    } catch (e: UnknownHostKeyException) {
                        throw e
                    } catch (e: HostKeyChangedException) {
                        throw e
                    } catch (e: Exception) {
                        throw IllegalStateException("Jump host ${jump.server.name}: ${e.message}", e)
                    }
                    jumpClient = jc
                    try {
                        // The target host and port are reached from the jump host over a
                        // direct-tcpip channel.
                        val tunnel = jc.newDirectConnection(server.host, server.port)
                        client = openClient(server, password, keyPem, keyPassphrase, knownHosts, tunnel)
                    } catch (e: Exception) {
                        // Closes the jump connection so a failed second hop leaves nothing open.
                        // runCatching keeps a disconnect error from replacing the original
                        // exception.
                        runCatching { jc.disconnect() }
                        jumpClient = null
                        throw e
                    }
                }
                SpLog.i(
                    "SSH",
                    "connected ${server.host}:${server.port}, auth=${server.authType}, keepalive=25s" +
                        (if (jump != null) ", via jump ${jump.server.name}" else ""),
                )
            }
        }.onFailure { SpLog.e("SSH", "connect failed: ${it.message}", it) }
    }

    /** Blocking read of a command's stdout as UTF-8. */
    suspend fun readCommandOutput(cmd: Session.Command): String =
        cmd.inputStream.readBytes().toString(Charsets.UTF_8)
}
