/*
 * Holds one screen state per selected server and drives SSH commands against it. setServers picks
 * a server, selectServer loads that server's stored unit names from ServiceListStore and calls
 * refresh, which sends one batched status command and parses its output into statuses. addUnit and
 * removeUnit save the list before updating state, and performAction runs a systemctl verb with an
 * exit marker appended, then refreshes. Every method replaces _uiState with a copy, and only the
 * refresh coroutine is kept in job, so a newer refresh or a server switch cancels it.
 */
package com.fendato.shellpilot.ui.services

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fendato.shellpilot.R
import com.fendato.shellpilot.data.Server
import com.fendato.shellpilot.data.ServiceListStore
import com.fendato.shellpilot.ssh.SshExecHelper
import com.fendato.shellpilot.util.SpLog
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 系统服务管理 — 为选中的服务器维护托管服务列表，通过一条 systemctl show 命令读取状态，
 * 并在服务器上执行 start / stop / restart。
 */
class ServiceManagerViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * actionUnit names the unit whose action is running, and while it is set no other action
     * starts; noCredentials is true only when the last failure was a NoCredentialsException.
     */
    data class UiState(
        val server: Server? = null,
        val units: List<String> = emptyList(),
        val statuses: Map<String, ServiceStatus> = emptyMap(),
        val loading: Boolean = false,
        val actionUnit: String? = null,
        val error: String? = null,
        val noCredentials: Boolean = false
    )

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    private val store = ServiceListStore(app)
    /**
     * Only refresh stores its coroutine here, so refresh and selectServer never cancel a running
     * performAction.
     */
    private var job: Job? = null
    private var servers: List<Server> = emptyList()

    /** 同步服务器列表；当前服务器不在列表中时选中第一台。 */
    fun setServers(list: List<Server>) {
        servers = list
        val cur = _uiState.value.server
        // An empty list resets everything to a blank UiState, including the selected server.
        if (list.isEmpty()) {
            _uiState.value = UiState()
            return
        }
        // Servers are matched by id, so a selected server that is still in the list stays selected
        // even if the object changed.
        if (cur == null || list.none { it.id == cur.id }) selectServer(list.first())
    }

    /** 切换当前管理的服务器，加载其托管服务列表并立即刷新状态。*/
    fun selectServer(server: Server) {
        // Selecting the same id again does nothing, which avoids reloading the list and sending
        // another status command.
        if (_uiState.value.server?.id == server.id) return
        job?.cancel()
        // A fresh UiState drops the previous server's statuses, error and actionUnit.
        _uiState.value = UiState(server = server, units = store.getUnits(server.id))
        refresh()
    }

    /** 重新探测当前列表中所有服务单元的状态（单条批量命令）。*/
    fun refresh() {
        val server = _uiState.value.server ?: return
        val units = _uiState.value.units
        // With no units no command is sent; an earlier refresh job is not cancelled on this path.
        if (units.isEmpty()) {
            _uiState.value = _uiState.value.copy(statuses = emptyMap(), loading = false)
            return
        }
        job?.cancel()
        _uiState.value = _uiState.value.copy(loading = true, error = null, noCredentials = false)
        job = viewModelScope.launch {
            val app = getApplication<Application>()
            SshExecHelper.execOnServer(app, server, statusCommand(units))
                .onSuccess { out ->
                    _uiState.value = _uiState.value.copy(
                        statuses = parseServiceStatuses(out), loading = false
                    )
                }
                .onFailure { e ->
                    SpLog.w("Services", "status refresh failed: ${e.message}")
                    // Statuses from the last successful refresh are kept on failure.
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        error = e.message?.take(2000),
                        noCredentials = e is SshExecHelper.NoCredentialsException
                    )
                }
        }
    }

    /** 新增托管服务单元。若名称非法/重复返回错误字符串，成功返回 null。*/
    fun addUnit(rawName: String): String? {
        val app = getApplication<Application>()
        val server = _uiState.value.server ?: return app.getString(R.string.services_error_no_server)
        // For example, "  nginx.service " becomes "nginx"; only one trailing ".service" is
        // removed.
        val name = rawName.trim().removeSuffix(".service")
        if (name.isEmpty()) return app.getString(R.string.services_error_empty_name)
        if (!ServiceListStore.isValidUnitName(name)) return app.getString(R.string.services_error_invalid_name)
        val units = _uiState.value.units
        // The check ignores case, so "Nginx" is rejected when "nginx" is already listed.
        if (units.any { it.equals(name, ignoreCase = true) }) {
            return app.getString(R.string.services_error_duplicate)
        }
        val next = units + name
        // The list is saved first, and refresh then probes every unit, not just the new one.
        store.setUnits(server.id, next)
        _uiState.value = _uiState.value.copy(units = next)
        refresh()
        return null
    }

    /** 从托管列表移除该单元（不停止服务器上的服务）。*/
    fun removeUnit(name: String) {
        val server = _uiState.value.server ?: return
        // Removal matches the exact name, sends nothing to the server and does not refresh.
        val next = _uiState.value.units - name
        store.setUnits(server.id, next)
        _uiState.value = _uiState.value.copy(
            units = next,
            statuses = _uiState.value.statuses - name
        )
    }

    /** 在服务器上执行 start / stop / restart。*/
    fun performAction(unit: String, action: ServiceAction) {
        val server = _uiState.value.server ?: return
        if (_uiState.value.actionUnit != null) return
        _uiState.value = _uiState.value.copy(
            actionUnit = unit, error = null, noCredentials = false
        )
        viewModelScope.launch {
            val app = getApplication<Application>()
            // 2>&1 puts systemctl's messages into the body, and the echo appends "__EXIT__:" plus
            // the exit status, so output "Failed\n__EXIT__:5" yields code 5.
            val cmd = "systemctl ${action.systemctlVerb} '$unit' 2>&1; echo $EXIT_MARKER:\$?"
            SshExecHelper.execOnServer(app, server, cmd, ACTION_TIMEOUT_MS)
                .onSuccess { out ->
                    val (body, code) = splitExitMarker(out)
                    if (code == 0) {
                        SpLog.i("Services", "${action.systemctlVerb} $unit ok")
                        // actionUnit is cleared before refresh, so the action buttons are free
                        // while the status loads.
                        _uiState.value = _uiState.value.copy(actionUnit = null)
                        refresh()
                    } else {
                        SpLog.w("Services", "${action.systemctlVerb} $unit failed (exit=$code)")
                        // The status is refreshed after a non-zero exit too, because a failed
                        // start or stop can still change the unit's state; refresh() clears the
                        // error, so it runs before the error is set.
                        refresh()
                        _uiState.value = _uiState.value.copy(
                            actionUnit = null,
                            error = app.getString(
                                R.string.services_action_failed,
                                action.systemctlVerb, unit, code,
                                body.ifBlank { app.getString(R.string.services_no_output) }
                            )
                        )
                    }
                }.onFailure { e ->
                    SpLog.w("Services", "action failed: ${e.message}")
                    _uiState.value = _uiState.value.copy(
                        actionUnit = null,
                        error = e.message?.take(2000),
                        noCredentials = e is SshExecHelper.NoCredentialsException
                    )
                }
        }
    }

    fun dismissError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    companion object {
        /**
         * Only actions pass this timeout; refresh calls execOnServer without one.
         */
        private const val ACTION_TIMEOUT_MS = 30_000L
        private const val EXIT_MARKER = "__EXIT__"

        /** 构造一次性探测 [units] 全部状态的命令。*/
        fun statusCommand(units: List<String>): String {
            // Each name is wrapped in single quotes, so ["a", "b"] becomes 'a' 'b'.
            val list = units.joinToString(" ") { "'$it'" }
            // For each unit the script prints a "== unit" header, then tr puts the three property
            // values on one line and echo ends it, giving for example "== nginx" followed by
            // "loaded active running".
            return "for u in $list; do " +
                "echo \"== \$u\"; " +
                "systemctl show -p LoadState,ActiveState,SubState --value \"\$u\" " +
                "2>&1 | tr '\\n' ' '; echo; done"
        }

        /** 解析 [statusCommand] 的输出为 unit → ServiceStatus。*/
        fun parseServiceStatuses(out: String): Map<String, ServiceStatus> {
            // LinkedHashMap keeps units in the order their headers appear.
            val result = LinkedHashMap<String, ServiceStatus>()
            var current: String? = null
            out.lineSequence().forEach { line ->
                val t = line.trim()
                when {
                    t.startsWith("== ") -> current = t.substring(3).trim()
                    current != null -> {
                        val unit = current!!
                        val parts = t.split(Regex("\\s+")).filter { it.isNotEmpty() }
                        // The first three tokens map to LoadState, ActiveState and SubState in
                        // that order, so "loaded inactive dead" gives ServiceStatus(unit,
                        // "loaded", "inactive", "dead"); clearing current makes later lines before
                        // the next header ignored.
                        if (parts.size >= 3) {
                            result[unit] = ServiceStatus(unit, parts[0], parts[1], parts[2])
                            current = null
                        }
                        // 行未完整：保持 current，忽略多余片段
                    }
                }
            }
            return result
        }

        /** 从输出末尾剥离 `__EXIT__:<code>` 标记：返回 (正文, 退出码)，缺失返回 -1。*/
        fun splitExitMarker(out: String): Pair<String, Int> {
            val marker = "$EXIT_MARKER:"
            // lastIndexOf takes the final marker, so marker text printed earlier stays in the
            // body.
            val idx = out.lastIndexOf(marker)
            if (idx < 0) return out to -1
            // Only the first token after the marker is read: "ok\n__EXIT__:3\n" gives ("ok", 3),
            // and a non-numeric token gives -1.
            val code = out.substring(idx + marker.length)
                .trim().split(Regex("\\s+")).firstOrNull()?.toIntOrNull() ?: -1
            return out.substring(0, idx).trimEnd() to code
        }
    }
}
