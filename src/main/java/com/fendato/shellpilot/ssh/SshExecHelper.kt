package com.fendato.shellpilot.ssh

import android.app.Application
import com.fendato.shellpilot.ShellPilotApp
import com.fendato.shellpilot.data.Server
import com.fendato.shellpilot.util.SpLog

/**
 * One-shot SSH command runner that reuses saved credentials but opens a fresh
 * connection for the lifetime of the call.
 *
 * Behavior:
 *   1. If the process-wide [ShellPilotApp.sshSession] is bound to the SAME
 *      server AND is currently connected, reuse it for exec — no password
 *      lookup, no second handshake.
 *   2. Otherwise look up the password / key from the local stores and open
 *      a one-shot connection. Closed before we return.
 */
object SshExecHelper {

    /** Failure reported when the server has no stored password/key. */
    class NoCredentialsException : IllegalStateException(
        "No saved credentials for this server. Connect once and remember the credentials first."
    )

    suspend fun execOnServer(
        app: Application,
        server: Server,
        command: String,
        timeoutMs: Long = 15_000L,
    ): Result<String> {
        val live = (app as? ShellPilotApp)?.sshSession
        /**
         * Reuse needs both the same server id and a connected manager; a session for another
         * server or a dropped one falls through to a fresh connection.
         */
        if (live != null && live.server.id == server.id && live.manager.isConnected) {
            SpLog.i("SshExec", "exec on live session: ${server.name}")
            return live.manager.exec(command, timeoutMs)
        }
        return runOnFreshConnection(app, server, command, timeoutMs)
    }

    private suspend fun runOnFreshConnection(
        app: Application,
        server: Server,
        command: String,
        timeoutMs: Long,
    ): Result<String> {
        val password: String
        val keyPem: String?
        val keyPass: String?
        // Credential lookup errors are reported as a failed result.
        try {
            if (server.authType == "key") {
                password = ""
                val keyStore = KeyStore(app)
                val pair = keyStore.getForServer(server.identityId, server.id)
                    ?: return Result.failure(NoCredentialsException())
                keyPem = pair.first
                keyPass = pair.second
            } else {
                password = PasswordStore(app).get(server.id)
                    ?: return Result.failure(NoCredentialsException())
                keyPem = null
                keyPass = null
            }
        } catch (e: Exception) {
            return Result.failure(e)
        }
        // Jump-host lookup failures are returned before any connection is opened, so there is
        // nothing to close.
        val jumpHop = try { JumpHopResolver.resolve(app, server) }
                     catch (e: Exception) { return Result.failure(e) }
        // A new manager per call, never shared with the live session.
        val mgr = SshConnectionManager(app.cacheDir)
        return try {
            mgr.connect(server, password = password,
                        privateKeyPem = keyPem, keyPassphrase = keyPass,
                        knownHostsStore = KnownHostsStore(app),
                        jumpHost = jumpHop)
                .onFailure { return Result.failure(it) }
            mgr.exec(command, timeoutMs = timeoutMs)
        } finally {
            // Runs even when the connect failure returns early from inside onFailure, so a
            // half-open connection is still closed. runCatching keeps a close error from replacing
            // the result.
            runCatching { mgr.close() }
        }
    }
}
