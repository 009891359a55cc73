/*
 * Wraps an sshj session and its interactive shell so callers can write keystrokes, read terminal
 * output, resize the pseudo-terminal and close both.
 */
package com.fendato.shellpilot.ssh

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import net.schmizz.sshj.connection.channel.direct.Session

class ShellSession(
    private val session: Session,
    private val shell: Session.Shell,
) : Closeable {
    val input: OutputStream
        get() = shell.outputStream
    val output: InputStream
        get() = shell.inputStream

    override fun close() {
        // Each close is wrapped separately, so a failure closing the shell still lets the session
        // close.
        runCatching { shell.close() }
        runCatching { session.close() }
    }

    /** 通知远端伪终端窗口尺寸变化 */
    fun resize(cols: Int, rows: Int) {
        runCatching { shell.changeWindowDimensions(cols, rows, 0, 0) }
    }

    @Throws(IOException::class)
    fun sendCommand(command: String) {
        // Appends a newline only if missing, so "ls" and "ls\n" each send one line.
        val normalized = if (command.endsWith("\n")) command else "$command\n"
        input.write(normalized.toByteArray())
        input.flush()
    }
}
