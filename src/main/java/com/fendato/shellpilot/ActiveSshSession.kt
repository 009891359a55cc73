package com.fendato.shellpilot

import com.fendato.shellpilot.data.Server
import com.fendato.shellpilot.ssh.ShellSession
import com.fendato.shellpilot.ssh.SshConnectionManager
import com.fendato.shellpilot.terminal.TerminalBridge
import java.util.concurrent.atomic.AtomicLong

/**
 * SSH tab 实例：每个 tab 互相独立 shell / bridge / manager / server。
 *
 * id 是稳定 tab id（不是列表 index）。
 *  - close 中间 tab 后剩余 tab 的 id 不变
 *  - 新 tab 拿到的 id 来自递增计数器，不会复用
 */
data class ActiveSshSession(
    val manager: SshConnectionManager,
    val shell: ShellSession,
    val bridge: TerminalBridge,
    val server: Server,
    val id: Long = nextTabId(),
) {
    /**
     * The counter is shared process-wide and starts at 0, so the first id is 1. incrementAndGet
     * keeps ids distinct across threads.
     */
    companion object {
        private val tabIdCounter = AtomicLong(0L)
        private fun nextTabId(): Long = tabIdCounter.incrementAndGet()
    }
}
