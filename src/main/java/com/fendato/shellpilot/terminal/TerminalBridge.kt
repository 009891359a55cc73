package com.fendato.shellpilot.terminal

import com.fendato.shellpilot.ssh.ShellSession
import com.fendato.shellpilot.util.SpLog
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 一个 SSH shell 与终端界面之间的桥：后台线程读取 [ShellSession.output] 喂给 [TerminalEmulator]，
 * 按键 / 命令经单线程写出（保持顺序，且不在主线程碰网络）。
 */
class TerminalBridge(val shell: ShellSession) {
    internal val emulator = TerminalEmulator().also { emu ->
        emu.onResponse = { sendBytes(it.toByteArray()) }
    }

    /** 屏幕内容版本，UI 观察它刷新。 */
    val version: StateFlow<Long> get() = emulator.version

    private val _connected = MutableStateFlow(true)

    /** shell 仍可读写；输出流结束、写失败或 [close] 后为 false。 */
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    private val writer: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "TerminalBridge-writer").apply { isDaemon = true }
    }

    @Volatile
    private var reader: Thread? = null

    @Volatile
    private var closed = false

    /** 方向键是否用应用模式（ESC O x）。 */
    val applicationCursorKeys: Boolean get() = emulator.appCursorKeys

    /** 远端是否开启了括号粘贴。 */
    val bracketedPaste: Boolean get() = emulator.bracketedPaste

    /** 启动后台读线程；重复调用无效。 */
    fun start() {
        synchronized(this) {
            if (reader != null || closed) return
            reader = thread(name = "TerminalBridge-reader", isDaemon = true) { readLoop() }
        }
    }

    private fun readLoop() {
        val buf = ByteArray(8192)
        try {
            val input = shell.output
            while (!closed) {
                val n = input.read(buf)
                if (n < 0) break
                if (n > 0) emulator.feed(buf, 0, n)
            }
        } catch (e: Exception) {
            if (!closed) SpLog.w(TAG, "shell read failed: ${e.message}", e)
        } finally {
            SpLog.i(TAG, "shell output closed")
            _connected.value = false
        }
    }

    /** 发送一行命令（cmd + "\n"）。 */
    fun sendLine(cmd: String) = sendBytes("$cmd\n".toByteArray())

    /** 原样发送按键字节（控制字符、转义序列等）。 */
    fun sendBytes(bytes: ByteArray) {
        if (closed || bytes.isEmpty()) return
        runCatching {
            writer.execute {
                runCatching {
                    shell.input.write(bytes)
                    shell.input.flush()
                }.onFailure {
                    SpLog.w(TAG, "shell write failed: ${it.message}", it)
                    _connected.value = false
                }
            }
        }
    }

    /** 终端窗口尺寸变化：更新本地屏幕并通知远端 pty。 */
    fun resize(cols: Int, rows: Int) {
        if (closed || (cols == emulator.cols && rows == emulator.rows)) return
        emulator.resize(cols, rows)
        runCatching { writer.execute { shell.resize(cols, rows) } }
    }

    /** 当前全部行的 UI 快照（回滚区 + 屏幕）。 */
    internal fun snapshot(): List<LineSnapshot> = emulator.snapshot()

    /** 最近 [count] 行纯文本。 */
    fun recentLines(count: Int = 200): List<String> = emulator.recentLines(count)

    fun close() {
        if (closed) return
        closed = true
        _connected.value = false
        writer.shutdown()
        runCatching { shell.close() }
        reader?.interrupt()
    }

    private companion object {
        const val TAG = "TerminalBridge"
    }
}
