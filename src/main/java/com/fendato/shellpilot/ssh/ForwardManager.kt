/*
 * Tracks forward rules that were started through an SshConnectionManager, keyed by rule id, and
 * publishes each rule's run state as a StateFlow map. For local and dynamic rules, start first
 * checks the local port against other running rules and then by binding a throwaway socket. It
 * then dispatches on the rule type and stores the Closeable handle it gets back. The stop methods
 * close those handles and update the published states.
 */
package com.fendato.shellpilot.ssh

import com.fendato.shellpilot.data.ForwardRule
import com.fendato.shellpilot.util.SpLog
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the live state of running forward rules and exposes per-rule run state for the UI.
 */
class ForwardManager {

    /**
     * Insertion-ordered map from rule id to its rule and close handle; an entry here is what
     * isRunning and start's duplicate check rely on.
     */
    private val running = LinkedHashMap<Long, RunningForward>()
    private val _states = MutableStateFlow<Map<Long, ForwardRunState>>(emptyMap())
    val states: StateFlow<Map<Long, ForwardRunState>> = _states.asStateFlow()

    private fun setState(ruleId: Long, s: ForwardRunState) {
        // Builds a new map instead of mutating, so the StateFlow sees a new value; e.g. {1:
        // Running} + (2 to Stopped) holds both, and re-adding id 1 replaces its entry.
        _states.value = _states.value + (ruleId to s)
    }

    /** Start a rule through the given connection manager. */
    suspend fun start(rule: ForwardRule, manager: SshConnectionManager): Result<Unit> {
        // Starting an id that is already running only republishes Running and never calls the
        // manager again.
        if (running.containsKey(rule.id)) {
            setState(rule.id, ForwardRunState.Running)
            return Result.success(Unit)
        }
        // Check that the local port is free before starting the forward.
        if (rule.type == ForwardRule.TYPE_LOCAL || rule.type == ForwardRule.TYPE_DYNAMIC) {
            running.values.firstOrNull {
                (it.rule.type == ForwardRule.TYPE_LOCAL || it.rule.type == ForwardRule.TYPE_DYNAMIC) &&
                    it.rule.localPort == rule.localPort
            }?.let {
                val msg = "Local port ${rule.localPort} is already used by rule \"${it.rule.name}\""
                setState(rule.id, ForwardRunState.Error(msg))
                return Result.failure(IllegalStateException(msg))
            }
            try {
                // Binding on loopback with backlog 1 and closing at once shows the port was free
                // only at this moment; another process can still take it before the forward binds.
                ServerSocket(rule.localPort, 1, InetAddress.getByName("127.0.0.1")).close()
            } catch (_: Exception) {
                val msg = "Local port ${rule.localPort} is already in use"
                setState(rule.id, ForwardRunState.Error(msg))
                return Result.failure(IllegalStateException(msg))
            }
        }
        val result: Result<Closeable> = when (rule.type) {
            ForwardRule.TYPE_LOCAL -> manager.startLocalForward(rule)
            ForwardRule.TYPE_REMOTE -> manager.startRemoteForward(rule)
            ForwardRule.TYPE_DYNAMIC -> manager.startDynamicForward(rule)
            else -> Result.failure(IllegalArgumentException("Unknown forward type ${rule.type}"))
        }
        return result.fold(
            onSuccess = { handle ->
                running[rule.id] = RunningForward(rule, handle)
                setState(rule.id, ForwardRunState.Running)
                SpLog.i("Forward", "started rule ${rule.id} (${rule.type})")
                Result.success(Unit)
            },
            onFailure = { ex ->
                val msg = ex.message?.take(100)?.takeIf { it.isNotBlank() }
                    ?: "Failed to start"
                setState(rule.id, ForwardRunState.Error(msg))
                SpLog.e("Forward", "start rule ${rule.id} failed: ${ex.message}")
                Result.failure(ex)
            },
        )
    }

    fun stop(ruleId: Long) {
        // Close failures are swallowed, and Stopped is published even for an id that was not
        // running.
        running.remove(ruleId)?.let { runCatching { it.handle.close() } }
        setState(ruleId, ForwardRunState.Stopped)
        SpLog.i("Forward", "stopped rule $ruleId")
    }

    /** Stop all forwards belonging to a server. */
    fun stopForServer(serverId: Long) {
        // Ids are collected first so stop can remove entries without changing the map being
        // iterated.
        val ids = running.values.filter { it.rule.serverId == serverId }.map { it.rule.id }
        ids.forEach { stop(it) }
    }

    fun isRunning(ruleId: Long) = running.containsKey(ruleId)

    /** Stop every running forward. */
    fun stopAll() {
        // Returning early leaves states untouched, so existing Error entries survive when nothing
        // is running.
        if (running.isEmpty()) return
        running.values.forEach { runCatching { it.handle.close() } }
        running.clear()
        // Clears every entry, including Error and Stopped ones, not just those that were running.
        _states.value = emptyMap()
        SpLog.i("Forward", "stopped all forwards")
    }
}
