/*
 * Opens one authenticated SSH connection to a server, either directly or through a single jump
 * host whose direct-tcpip channel carries the target's transport, and then runs commands, shells,
 * SFTP and port forwards over it. connect must succeed first; every later operation reads client
 * and fails with "Not connected" while it is null. Host keys are not judged inside sshj:
 * openClient records the offered key through OfferedKeyCapture and compares its fingerprint with
 * KnownHostsStore itself. close disconnects both clients and clears them, so a later connect
 * starts from empty state.
 */
package com.fendato.shellpilot.ssh

import com.fendato.shellpilot.data.Server
import com.fendato.shellpilot.util.SpLog

import com.fendato.shellpilot.data.ForwardRule
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.connection.channel.direct.DirectConnection
import net.schmizz.sshj.connection.channel.direct.Parameters
import net.schmizz.sshj.connection.channel.direct.Session
import net.schmizz.sshj.connection.channel.forwarded.RemotePortForwarder
import net.schmizz.sshj.connection.channel.forwarded.SocketForwardingConnectListener
import net.schmizz.sshj.sftp.SFTPClient
import net.schmizz.sshj.userauth.password.PasswordUtils

/**
 * Owns the SSH client(s) for a Session. One-hop ProxyJump only ([JumpHop] == one
 * extra SSHClient + direct-tcpip tunnel).
 */
class SshConnectionManager(private val cacheDir: File? = null) {
    /**
     * Assigned only by connect, and only after the host key check and authentication have passed.
     */
    var client: SSHClient? = null
        private set
    /**
     * Kept so that close can also disconnect the jump host, whose channel carries the target
     * connection.
     */
    private var jumpClient: SSHClient? = null

    /**
     * Failures are returned as a failed [Result]. [UnknownHostKeyException] and
     * [HostKeyChangedException] from the jump host are kept unwrapped.
     */
    suspend fun connect(
        server: Server,
        password: String?,
        privateKeyPem: String?,
        keyPassphrase: String?,
        knownHostsStore: KnownHostsStore,
        jumpHost: JumpHop?,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // Two handshakes run back to back through a jump host, so that case gets 30 s instead
            // of 15 s.
            val handshakeTimeout = if (jumpHost != null) 30000L else 15000L
            withTimeout(handshakeTimeout) {
                if (jumpHost == null) {
                    client = openClient(server, password, privateKeyPem, keyPassphrase, knownHostsStore, null)
                } else {
                    // The host-key exceptions are re-thrown unwrapped; everything else
                    // from the jump host gets rewrapped as "Jump host <name>: …".
                    val jc = try {
                        // The jump host is opened directly (tunnel null) and checked against the
                        // same known-hosts store as the target.
                        openClient(jumpHost.server, jumpHost.password, jumpHost.keyPem, jumpHost.keyPassphrase, knownHostsStore, null)
                    } catch (e: UnknownHostKeyException) {
                        throw e
                    } catch (e: HostKeyChangedException) {
                        throw e
                    } catch (e: Exception) {
                        throw IllegalStateException("Jump host ${jumpHost.server.name}: ${e.message}", e)
                    }
                    jumpClient = jc
                    try {
                        // Opens a direct-tcpip channel from the jump host to the target's host and
                        // port; the target client then speaks SSH over this channel instead of a
                        // socket.
                        val tunnel = jc.newDirectConnection(server.host, server.port)
                        client = openClient(server, password, privateKeyPem, keyPassphrase, knownHostsStore, tunnel)
                    } catch (e: Exception) {
                        // If the target leg fails, the already connected jump client is dropped so
                        // no orphaned jump connection remains.
                        runCatching { jc.disconnect() }
                        jumpClient = null
                        throw e
                    }
                }
                SpLog.i(
                    "SSH",
                    "connected ${server.host}:${server.port}, auth=${server.authType}, keepalive=25s" +
                        (if (jumpHost != null) ", via jump ${jumpHost.server.name}" else ""),
                )
            }
        }.onFailure { SpLog.e("SSH", "connect failed: ${it.message}", it) }
    }

    /** 已握手且已认证 */
    val isConnected: Boolean
        get() = client?.let { it.isConnected && it.isAuthenticated } == true

    /**
     * 建立一条 SSH 连接（[tunnel] 非空时经跳板的 direct-tcpip 隧道）：校验主机密钥，再用密码或私钥认证。
     * 主机未知抛 [UnknownHostKeyException]，密钥变化抛 [HostKeyChangedException]。
     */
    private fun openClient(
        server: Server,
        password: String?,
        keyPem: String?,
        keyPassphrase: String?,
        knownHosts: KnownHostsStore,
        tunnel: DirectConnection?,
    ): SSHClient {
        // Filled by OfferedKeyCapture during key exchange; that verifier accepts every key, so the
        // real check happens after connect returns.
        val offered = Ref.ObjectRef<java.security.PublicKey?>()
        val c = SSHClient()
        c.addHostKeyVerifier(OfferedKeyCapture(offered))
        c.connectTimeout = 15_000
        try {
            if (tunnel != null) c.connectVia(tunnel) else c.connect(server.host, server.port)
            // If the verifier was never called, the connection fails with "No host key offered".
            val fp = SshKeyUtils.fingerprint(offered.element ?: error("No host key offered"))
            val trusted = knownHosts.get(server.host, server.port)
            // A host with no stored fingerprint is rejected with the offered one, so the caller
            // can ask the user to trust it.
            if (trusted == null) throw UnknownHostKeyException(server.host, server.port, fp)
            // A stored fingerprint that differs from the offered one is rejected with both values.
            if (trusted != fp) throw HostKeyChangedException(server.host, server.port, trusted, fp)
            c.connection.keepAlive.keepAliveInterval = 25
            // A non-blank PEM always wins; the password is then ignored.
            if (!keyPem.isNullOrBlank()) {
                // A null or empty passphrase gives a null finder, so the key is loaded as
                // unencrypted.
                val finder = keyPassphrase?.takeIf { it.isNotEmpty() }?.let { PasswordUtils.createOneOff(it.toCharArray()) }
                c.authPublickey(server.username, c.loadKeys(keyPem, null, finder))
            } else {
                c.authPassword(server.username, password.orEmpty())
            }
            return c
        } catch (e: Exception) {
            // Any failure in connect, host key check or auth disconnects this client before
            // rethrowing, so no half-open client escapes.
            runCatching { c.disconnect() }
            throw e
        }
    }

    /** 执行一条命令，返回其 stdout；超过 [timeoutMs] 关闭会话并失败。 */
    suspend fun exec(command: String, timeoutMs: Long = 15_000L): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val c = client ?: error("Not connected")
            c.startSession().use { session ->
                val cmd = session.exec(command)
                val err = ByteArrayOutputStream()
                // stderr is drained on its own daemon thread while stdout is read; the collected
                // text is not returned.
                val errReader = thread(isDaemon = true) { runCatching { cmd.errorStream.copyTo(err) } }
                val timedOut = AtomicBoolean(false)
                // Watchdog: after timeoutMs it marks the timeout and closes the session, which
                // ends the blocking stdout read.
                val killer = thread(isDaemon = true) {
                    try {
                        Thread.sleep(timeoutMs)
                        timedOut.set(true)
                        runCatching { session.close() }
                    } catch (_: InterruptedException) {
                    }
                }
                // Wrapped so a read broken by the watchdog's close can be reported as a timeout
                // instead of a stream error.
                val out = runCatching { readCommandOutput(cmd) }
                // Wakes the watchdog's sleep; its InterruptedException is swallowed and the
                // session is left open for use to close.
                killer.interrupt()
                errReader.join(1_000)
                // A timeout takes precedence over whatever the read returned; e.g. timeoutMs 15000
                // gives "Command timed out after 15000 ms".
                if (timedOut.get()) throw TimeoutException("Command timed out after $timeoutMs ms")
                out.getOrThrow()
            }
        }
    }

    /** 打开交互式 shell（xterm-256color 伪终端）。 */
    suspend fun openShell(cols: Int = 80, rows: Int = 24): Result<ShellSession> = withContext(Dispatchers.IO) {
        runCatching {
            val session = (client ?: error("Not connected")).startSession()
            try {
                // Pixel width and height are 0 and no terminal modes are sent; only cols and rows
                // size the terminal.
                session.allocatePTY("xterm-256color", cols, rows, 0, 0, emptyMap())
                ShellSession(session, session.startShell())
            } catch (e: Exception) {
                // If PTY allocation or shell start fails, the session is closed before the error
                // is returned.
                runCatching { session.close() }
                throw e
            }
        }
    }

    /**
     * The returned SFTP client runs over the current connection and is the caller's to close.
     */
    suspend fun openSftp(): Result<SFTPClient> = withContext(Dispatchers.IO) {
        runCatching { (client ?: error("Not connected")).newSFTPClient() }
    }

    /** 本地转发：127.0.0.1:localPort → (经服务器) remoteHost:remotePort */
    fun startLocalForward(rule: ForwardRule): Result<Closeable> = runCatching {
        val c = client ?: error("Not connected")
        val socket = ServerSocket()
        socket.reuseAddress = true
        // Binds loopback only, so the forward port is reachable only from this device; a port
        // already in use fails the Result here.
        socket.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), rule.localPort))
        val fwd = c.newLocalPortForwarder(Parameters("127.0.0.1", rule.localPort, rule.remoteHost, rule.remotePort), socket)
        // listen blocks until the forwarder or socket is closed; its end is logged as a warning.
        thread(isDaemon = true, name = "sp-local-fwd-${rule.localPort}") {
            runCatching { fwd.listen() }.onFailure { SpLog.w("Forward", "local forward ${rule.localPort} ended: ${it.message}") }
        }
        // Closing stops the forwarder first, then frees the local port.
        Closeable {
            runCatching { fwd.close() }
            runCatching { socket.close() }
        }
    }

    /** 远程转发：服务器监听 localPort → (经本机) remoteHost:remotePort */
    fun startRemoteForward(rule: ForwardRule): Result<Closeable> = runCatching {
        val c = client ?: error("Not connected")
        val forwarder = c.remotePortForwarder
        // Asks the server to listen on rule.localPort; each incoming connection is connected from
        // this device to remoteHost:remotePort.
        val bound = forwarder.bind(
            RemotePortForwarder.Forward(rule.localPort),
            SocketForwardingConnectListener(InetSocketAddress(rule.remoteHost, rule.remotePort)),
        )
        // Cancelling asks the server to stop listening on that port.
        Closeable { runCatching { forwarder.cancel(bound) } }
    }

    /** 动态转发：127.0.0.1:localPort 上的 SOCKS5 代理 */
    fun startDynamicForward(rule: ForwardRule): Result<Closeable> = runCatching {
        val c = client ?: error("Not connected")
        // The forwarder is started before being returned and is itself the Closeable handed back.
        Socks5Forwarder(c.connection, rule.localPort).also { it.start() }
    }

    /** 断开目标连接与跳板连接 */
    fun close() {
        // Target first, then jump host; each disconnect is guarded so a failure in one does not
        // skip the other.
        runCatching { client?.disconnect() }
        runCatching { jumpClient?.disconnect() }
        client = null
        jumpClient = null
    }

    /** Blocking read of a command's stdout as UTF-8. */
    suspend fun readCommandOutput(cmd: Session.Command): String =
        cmd.inputStream.readBytes().toString(Charsets.UTF_8)
}
