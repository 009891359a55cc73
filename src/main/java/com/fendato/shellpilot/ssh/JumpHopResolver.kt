package com.fendato.shellpilot.ssh

import android.app.Application
import com.fendato.shellpilot.data.Server
import com.fendato.shellpilot.data.ShellPilotDatabase

/**
 * Resolves [Server.jumpHostId] to a [JumpHop] containing the jump host's
 * saved credentials. Returns null when the target has no jump host. Throws
 * [IllegalStateException] with a user-friendly message when the jump host
 * is referenced but missing or has no saved credentials.
 */
object JumpHopResolver {

    suspend fun resolve(app: Application, target: Server): JumpHop? {
        // A target without a jump host returns before the database is opened.
        val jumpId = target.jumpHostId ?: return null
        val dao = ShellPilotDatabase.get(app).serverDao()
        val jump = dao.getById(jumpId)
            ?: throw IllegalStateException(
                "Jump host was deleted. Edit ${target.name} to pick another jump host or none."
            )
        // Only the exact string "key" selects key auth; every other authType value falls through
        // to the password branch.
        return when (jump.authType) {
            "key" -> {
                val keyStore = KeyStore(app)
                val (pem, pass) = keyStore.getForServer(jump.identityId, jump.id)
                    ?: throw IllegalStateException(
                        "Jump host ${jump.name}: no saved private key. " +
                            "Connect to it once and remember the credentials first."
                    )
                // Key hops carry an empty password rather than null, while password hops below set
                // both key fields to null.
                JumpHop(server = jump, password = "", keyPem = pem, keyPassphrase = pass)
            }
            else -> {
                val passwordStore = PasswordStore(app)
                val pass = passwordStore.get(jump.id)
                    ?: throw IllegalStateException(
                        "Jump host ${jump.name}: no saved password. " +
                            "Connect to it once and remember the credentials first."
                    )
                JumpHop(server = jump, password = pass, keyPem = null, keyPassphrase = null)
            }
        }
    }
}
