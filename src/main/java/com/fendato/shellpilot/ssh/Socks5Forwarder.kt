/*
 * Runs a SOCKS5 CONNECT proxy that carries each accepted client through an SSH direct-tcpip
 * channel on the given connection. start launches a daemon accept thread, and each accepted socket
 * gets its own handler thread. The handler does the no-auth handshake, reads the target address
 * and port, opens the channel, then starts two pump threads that copy bytes in each direction.
 * Channels are tracked in a shared synchronized set so close can stop the listener and close every
 * tracked channel.
 */
package com.fendato.shellpilot.ssh

import com.fendato.shellpilot.util.SpLog
import net.schmizz.sshj.connection.Connection
import net.schmizz.sshj.connection.channel.Channel
import net.schmizz.sshj.connection.channel.direct.Parameters
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.Collections

class Socks5Forwarder(
    private val conn: Connection,
    private val listenPort: Int,
) : Closeable {

    /**
     * Backlog of 50; the socket binds during construction, so a port already in use fails here,
     * before start.
     */
    private val serverSocket: ServerSocket = ServerSocket(listenPort, 50, InetAddress.getByName(""))
    /**
     * Cleared before the server socket closes, so the accept failure that follows is not logged.
     */
    @Volatile private var running = true
    private val acceptThread: Thread = Thread({ acceptLoop() }, "sp-socks5-accept").apply { isDaemon = true }
    /**
     * Holds channels from a successful reply until their pumps end; pump threads remove entries
     * concurrently, hence the synchronized wrapper.
     */
    private val openChannels = Collections.synchronizedSet(mutableSetOf<Closeable>())

    fun start() {
        SpLog.i("SOCKS", "listening on 127.0.0.1:$listenPort")
        acceptThread.start()
    }

    private fun acceptLoop() {
        while (running) {
            val sock: Socket = try {
                serverSocket.accept()
            } catch (e: SocketException) {
                if (running) SpLog.w("SOCKS", "accept failed: ${e.message}")
                break
            } catch (e: IOException) {
                if (running) SpLog.w("SOCKS", "accept failed: ${e.message}")
                break
            }
            Thread({ handleClient(sock) }, "sp-socks5-client").apply { isDaemon = true }.start()
        }
    }

    private fun handleClient(sock: Socket) {
        try {
            // A 15-second timeout applies only to the handshake, so a silent client is dropped and
            // the socket is closed in finally.
            sock.soTimeout = 15_000
            val input = sock.getInputStream()
            val output = sock.getOutputStream()
            val ver = input.read()
            if (ver != 5) return
            val nMethods = input.read()
            if (nMethods < 0) return
            val methods = readExact(input, nMethods) ?: return
            // Only method 0x00 (no authentication) is accepted; otherwise the reply is 0xFF and
            // the connection is dropped.
            if (!methods.contains(0x00.toByte())) {
                output.write(byteArrayOf(0x05, 0xFF.toByte())); output.flush(); return
            }
            output.write(byteArrayOf(0x05, 0x00)); output.flush()

            val hdr = readExact(input, 4) ?: return
            if (hdr[0] != 0x05.toByte()) return
            // Only CONNECT (0x01) is served; BIND and UDP get reply 0x07.
            if (hdr[1] != 0x01.toByte()) { replyError(output, 0x07); return }
            val atyp = hdr[3].toInt()
            // 0x01 is 4 IPv4 bytes, 0x03 is a length-prefixed name passed unresolved to the remote
            // side, 0x04 is 16 IPv6 bytes; other types get 0x08.
            val host: String = when (atyp) {
                0x01 -> { val b = readExact(input, 4) ?: return; InetAddress.getByAddress(b).hostAddress }
                0x03 -> { val len = input.read(); if (len < 0) return
                    val b = readExact(input, len) ?: return; String(b, Charsets.US_ASCII) }
                0x04 -> { val b = readExact(input, 16) ?: return; InetAddress.getByAddress(b).hostAddress }
                else -> { replyError(output, 0x08); return }
            }
            val portBytes = readExact(input, 2) ?: return
            // Big-endian: bytes 0x1F 0x90 give (31 shl 8) or 144 = 8080.
            val port = ((portBytes[0].toInt() and 0xFF) shl 8) or (portBytes[1].toInt() and 0xFF)

            val chan = SocksDirectChannel(conn, Parameters("", listenPort, host, port))
            // On failure the client gets reply 0x04 and the partly opened channel is closed.
            try { chan.open() } catch (e: Exception) {
                SpLog.w("SOCKS", "channel open failed $host:$port: ${e.message}"); replyError(output, 0x04)
                runCatching { chan.close() }; return
            }
            openChannels.add(chan)
            output.write(byteArrayOf(0x05, 0x00, 0x00, 0x01, 0, 0, 0, 0, 0, 0)); output.flush()
            // Relaying has no timeout, so idle tunnels stay open.
            sock.soTimeout = 0

            val t1 = pump(input, chan.outputStream, sock, chan)
            val t2 = pump(chan.inputStream, output, sock, chan)
            // Either pump ending closes both the socket and the channel, which ends the other
            // pump's read, so both joins return.
            t1.join(); t2.join()
        } catch (e: Exception) {
            SpLog.w("SOCKS", "client handler: ${e.javaClass.simpleName}: ${e.message}")
        } finally { runCatching { sock.close() } }
    }

    private fun replyError(output: OutputStream, rep: Int) {
        runCatching { output.write(byteArrayOf(0x05, rep.toByte(), 0x00, 0x01, 0, 0, 0, 0, 0, 0)); output.flush() }
    }

    /**
     * Copies in 8 KB chunks and flushes each one so interactive traffic is not held. It stops on
     * end of stream or any exception, then closes both ends and untracks the channel.
     */
    private fun pump(input: InputStream, output: OutputStream, sock: Socket, chan: Channel): Thread =
        Thread({
            try {
                val buf = ByteArray(8192)
                while (true) {
                    val n = input.read(buf); if (n < 0) break
                    output.write(buf, 0, n); output.flush()
                }
            } catch (_: Exception) {}
            finally { runCatching { sock.close() }; runCatching { chan.close() }; openChannels.remove(chan) }
        }, "sp-socks5-pump").apply { isDaemon = true; start() }

    private fun readExact(input: InputStream, n: Int): ByteArray? {
        // A zero length gives an empty array, so a client that lists no methods gets the 0xFF
        // reply.
        if (n <= 0) return ByteArray(0)
        val buf = ByteArray(n); var off = 0
        // Loops because read may return fewer bytes than asked; returns null if the stream ends
        // early.
        while (off < n) { val r = input.read(buf, off, n - off); if (r < 0) return null; off += r }
        return buf
    }

    override fun close() {
        running = false
        // Closing the server socket makes the blocked accept throw, which ends the accept loop.
        runCatching { serverSocket.close() }; acceptThread.interrupt()
        // Copies the set under its lock first, since each close makes a pump thread remove that
        // entry.
        synchronized(openChannels) { openChannels.toList() }.forEach { runCatching { it.close() } }
        SpLog.i("SOCKS", "closed listener on 127.0.0.1:$listenPort")
    }
}
