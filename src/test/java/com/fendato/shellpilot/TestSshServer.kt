package com.fendato.shellpilot

import java.nio.file.Files
import java.nio.file.Path
import java.security.PublicKey
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.apache.sshd.common.config.keys.AuthorizedKeyEntry
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator
import org.apache.sshd.server.forward.AcceptAllForwardingFilter
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.command.CommandFactory
import org.apache.sshd.server.session.ServerSession
import org.apache.sshd.server.shell.ProcessShellFactory
import org.apache.sshd.sftp.server.Handle
import org.apache.sshd.sftp.server.SftpEventListener
import org.apache.sshd.sftp.server.SftpSubsystemFactory

/**
 * The real SSH server the tests connect to: Apache MINA SSHD on 127.0.0.1 and a free port, with password and
 * public-key auth, /bin/sh for shell and exec, SFTP (can be switched off) and TCP forwarding.
 */
class TestSshServer(sftp: Boolean = true) : AutoCloseable {
    private val authorized = CopyOnWriteArrayList<PublicKey>()
    private val hostKeys = SimpleGeneratorHostKeyProvider().apply { algorithm = KeyUtils.EC_ALGORITHM }
    /** A scratch folder for files the tests list, read and write. */
    val dir: Path = Files.createTempDirectory("sshd")
    /** SFTP handles (files and folders) opened and not yet closed. */
    val openHandles = AtomicInteger()
    private val sshd = SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        port = 0
        keyPairProvider = hostKeys
        passwordAuthenticator = PasswordAuthenticator { u, p, _ -> u == USER && p == PASSWORD }
        publickeyAuthenticator = PublickeyAuthenticator { u, k, _ -> u == USER && authorized.any { KeyUtils.compareKeys(it, k) } }
        // No real pty here, so the shell's stderr (its prompt) is joined to stdout as a pty would.
        shellFactory = ProcessShellFactory("/bin/sh", "/bin/sh", "-c", "exec /bin/sh -i 2>&1")
        // Exec runs through /bin/sh with the systemctl/journalctl stand-ins (stubs/bin) first on PATH, units in dir/units.
        commandFactory = CommandFactory { ch, cmd ->
            ProcessShellFactory(cmd, "/bin/sh", "-c", "PATH='$STUB_BIN':\$PATH SP_UNITS_DIR='$dir/units'; export PATH SP_UNITS_DIR; $cmd").createShell(ch)
        }
        if (sftp) subsystemFactories = listOf(SftpSubsystemFactory().apply {
            addSftpEventListener(object : SftpEventListener {
                override fun open(s: ServerSession, remote: String, h: Handle) { openHandles.incrementAndGet() }
                override fun closed(s: ServerSession, remote: String, h: Handle, e: Throwable?) { openHandles.decrementAndGet() }
            })
        })
        forwardingFilter = AcceptAllForwardingFilter.INSTANCE
        start()
    }
    val port: Int get() = sshd.port

    /** Host key fingerprint as the app computes it ("SHA256:…"). */
    val fingerprint: String
        get() = com.fendato.shellpilot.ssh.SshKeyUtils.fingerprint(hostKeys.loadKeys(null).first().public)

    /** Accepts public-key auth for an authorized_keys line such as "ssh-ed25519 AAAA…". */
    fun authorize(publicKeyLine: String) {
        authorized += AuthorizedKeyEntry.parseAuthorizedKeyEntry(publicKeyLine).resolvePublicKey(null, PublicKeyEntryResolver.IGNORING)
    }

    override fun close() = sshd.stop(true)

    companion object {
        const val USER = "tester"
        const val PASSWORD = "secret"
        private val STUB_BIN = java.io.File("stubs/bin").absolutePath
    }
}
