/*
 * Exercises SshConnectionManager and ForwardManager against the in-process TestSshServer over
 * loopback. connected builds a manager and registers it for closing. It signs in with the test
 * password, or with a PEM key when one is given, optionally through a JumpHop, and throws if the
 * connection fails. The host-key test depends on its order of calls: a first connect meets an
 * unknown key, a saved wrong fingerprint is then reported as changed, and saving the right
 * fingerprint lets the connect succeed. The forwarding test starts a local echo server and checks
 * that bytes make the round trip through local, remote and SOCKS forwards.
 */
package com.fendato.shellpilot

import com.fendato.shellpilot.data.ForwardRule
import com.fendato.shellpilot.data.Server
import com.fendato.shellpilot.ssh.ForwardManager
import com.fendato.shellpilot.ssh.HostKeyChangedException
import com.fendato.shellpilot.ssh.JumpHop
import com.fendato.shellpilot.ssh.KnownHostsStore
import com.fendato.shellpilot.ssh.SshConnectionManager
import com.fendato.shellpilot.ssh.SshKeyUtils
import com.fendato.shellpilot.ssh.UnknownHostKeyException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.TimeoutException
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SshTest : AppTest() {
    /**
     * A new KnownHostsStore on each read. The host-key test needs a save made through one instance
     * to be seen by the next.
     */
    private val known get() = KnownHostsStore(app)

    private fun server(srv: TestSshServer) = Server(name = "t", host = "127.0.0.1", port = srv.port, username = TestSshServer.USER)

    private fun connected(srv: TestSshServer, pem: String? = null, jump: JumpHop? = null) = runBlocking {
        SshConnectionManager(app.cacheDir).also { m ->
            closeLater(AutoCloseable { m.close() })
            // The password is passed only when pem is null, so key auth is tried on its own. The
            // manager is registered for closing before connect, so it is closed even when
            // getOrThrow throws.
            m.connect(server(srv), if (pem == null) TestSshServer.PASSWORD else null, pem, null, known, jump).getOrThrow()
        }
    }

    /**
     * Daemon threads keep the JVM from waiting on them. The accept loop ends when closeLater
     * closes the socket and accept throws. Each connection copies its input back until EOF.
     */
    private fun echoServer(): Int {
        val ss = closeLater(ServerSocket(0))
        thread(isDaemon = true) {
            while (true) {
                val s = runCatching { ss.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { s.use { it.getInputStream().copyTo(it.getOutputStream()) } }
            }
        }
        return ss.localPort
    }

    private fun echoes(socket: Socket): Boolean = socket.use {
        it.soTimeout = 10_000
        it.getOutputStream().apply { write("ping\n".toByteArray()); flush() }
        // Passes only if the same line comes back within the 10 s read timeout. use closes the
        // socket either way.
        it.getInputStream().bufferedReader().readLine() == "ping"
    }

    private fun freePort() = ServerSocket(0).use { it.localPort }

    @Test fun passwordAndKeyAuthExecAndTimeout() = runBlocking {
        val srv = sshServer()
        val m = connected(srv)
        assertTrue(m.isConnected)
        assertEquals("hello\n", m.exec("echo hello").getOrThrow())
        // A 300 ms limit against sleep 5 must fail with TimeoutException rather than a result.
        assertTrue(m.exec("sleep 5", timeoutMs = 300).exceptionOrNull() is TimeoutException)
        val key = SshKeyUtils.generateEd25519()
        // Without this, the key-based connect below is refused: the server accepts only keys added
        // through authorize.
        srv.authorize(key.publicKeyLine)
        assertEquals("key\n", connected(srv, pem = key.pem).exec("echo key").getOrThrow())
    }

    @Test fun hostKeyUnknownTrustedAndChanged() = runBlocking {
        val srv = sshServer(trust = false)
        val m = SshConnectionManager().also { closeLater(AutoCloseable { it.close() }) }
        val unknown = m.connect(server(srv), TestSshServer.PASSWORD, null, null, known, null).exceptionOrNull()
        assertEquals(srv.fingerprint, (unknown as UnknownHostKeyException).fingerprint)
        // A stored fingerprint that differs from the server's makes connect fail with
        // HostKeyChangedException carrying both values.
        known.save("127.0.0.1", srv.port, "SHA256:old")
        val changed = m.connect(server(srv), TestSshServer.PASSWORD, null, null, known, null).exceptionOrNull() as HostKeyChangedException
        assertEquals("SHA256:old" to srv.fingerprint, changed.oldFingerprint to changed.newFingerprint)
        known.save("127.0.0.1", srv.port, srv.fingerprint)
        assertTrue(m.connect(server(srv), TestSshServer.PASSWORD, null, null, known, null).isSuccess)
    }

    @Test fun jumpHostReachesTarget() = runBlocking {
        val jumpSrv = sshServer()
        val target = sshServer()
        val m = connected(target, jump = JumpHop(server(jumpSrv), TestSshServer.PASSWORD, null, null))
        assertEquals("via\n", m.exec("echo via").getOrThrow())
    }

    @Test fun localRemoteAndDynamicForwardsCarryBytes() = runBlocking {
        val m = connected(sshServer())
        val echo = echoServer()
        val fm = ForwardManager()
        val local = ForwardRule(1, "l", ForwardRule.TYPE_LOCAL, freePort(), "127.0.0.1", echo, 1, true)
        assertTrue(fm.start(local, m).isSuccess)
        assertTrue(echoes(Socket("127.0.0.1", local.localPort)))
        // A second rule on the same local port, under another id, must be refused with a message
        // containing "already".
        assertTrue(fm.start(local.copy(id = 2), m).exceptionOrNull()!!.message!!.contains("already"))
        val remote = ForwardRule(3, "r", ForwardRule.TYPE_REMOTE, freePort(), "127.0.0.1", echo, 1, true)
        assertTrue(fm.start(remote, m).isSuccess)
        assertTrue(echoes(Socket("127.0.0.1", remote.localPort)))
        val socks = ForwardRule(4, "d", ForwardRule.TYPE_DYNAMIC, freePort(), "", 0, 1, true)
        assertTrue(fm.start(socks, m).isSuccess)
        // The JDK's SOCKS client asks the dynamic forward to reach the echo port, so the bytes
        // pass through the SSH session.
        val viaProxy = Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socks.localPort)))
        viaProxy.connect(InetSocketAddress("127.0.0.1", echo))
        assertTrue(echoes(viaProxy))
        fm.stopAll()
    }
}
