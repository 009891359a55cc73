/*
 * Runs one preset shell command on a server in the background and publishes its progress as a
 * RunState flow. run cancels any earlier job and sets Running. It then executes on the app-wide
 * SSH session if that session is for the same server and still connected. Otherwise it looks up
 * credentials and jump hosts and opens a one-off connection. The result becomes Done with the
 * elapsed time, or Failed with a message cut to 300 characters. reset cancels the job and returns
 * to Idle.
 */
package com.fendato.shellpilot.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fendato.shellpilot.R
import com.fendato.shellpilot.ShellPilotApp
import com.fendato.shellpilot.data.Server
import com.fendato.shellpilot.ssh.JumpHopResolver
import com.fendato.shellpilot.ssh.KeyStore
import com.fendato.shellpilot.ssh.KnownHostsStore
import com.fendato.shellpilot.ssh.PasswordStore
import com.fendato.shellpilot.ssh.SshConnectionManager
import com.fendato.shellpilot.util.SpLog
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Each preset has its own timeout. 2>&1 merges stderr into the output, so a command's error text
 * appears in the Done output.
 */
val QuickCommands = listOf(
    QuickCommand(R.string.home_quick_update_system, "apt update && apt upgrade -y 2>&1", 180_000L),
    QuickCommand(R.string.home_quick_check_disk, "df -h / 2>&1", 30_000L),
    QuickCommand(R.string.home_quick_restart_service, "systemctl restart hysteria-server 2>&1", 60_000L)
)

/**
 * 首页快捷命令的后台执行 VM。
 *
 * 设计要点：
 * - **重入退化为单任务**：再次点任何命令会先 cancel 旧 job 再启动新 job。
 *
 * - **复用现有终端会话**：如果 [ShellPilotApp.sshSession] 当前持有同一 server 且仍连接着，
 *   直接走 [SshConnectionManager.exec]。
 *   否则新建连接：按 authType 从 KeyStore / PasswordStore 取凭据 + KnownHostsStore。
 *   若凭据缺失直接 fail。
 */
class QuickRunViewModel(app: Application) : AndroidViewModel(app) {

    // Idle holds before any run and after reset. Done and Failed keep the server and command so
    // the UI can show which run ended.
    sealed interface RunState {
        data object Idle : RunState
        data class Running(val server: Server, val command: QuickCommand) : RunState
        data class Done(
            val server: Server,
            val command: QuickCommand,
            val output: String,
            val durationMs: Long,
        ) : RunState
        data class Failed(
            val server: Server,
            val command: QuickCommand,
            val message: String,
            val noCredentials: Boolean = false,
        ) : RunState
    }

    private val _state = MutableStateFlow<RunState>(RunState.Idle)
    val state: StateFlow<RunState> = _state.asStateFlow()

    private var job: Job? = null

    fun run(server: Server, command: QuickCommand) {
        // Cancelling before the state change keeps at most one job alive. The new Running state
        // replaces whatever the old job last published.
        job?.cancel()
        _state.value = RunState.Running(server, command)
        job = viewModelScope.launch {
            val startMs = android.os.SystemClock.elapsedRealtime()
            val app = getApplication<Application>() as ShellPilotApp
            val reused = app.sshSession
            // The shared session is used only when its server id matches and it is still
            // connected. It is left open afterwards, unlike a fresh connection.
            val result = if (reused != null && reused.server.id == server.id && reused.manager.isConnected) {
                SpLog.i("QuickRun", "exec on live session: ${command.command}")
                reused.manager.exec(command.command, command.timeoutMs)
            } else {
                runOnFreshConnection(server, command)
            }
            // On the fresh-connection path this time includes credential lookup, jump resolution
            // and the connect, not just the command.
            val duration = android.os.SystemClock.elapsedRealtime() - startMs
            result.fold(
                onSuccess = { text ->
                    _state.value = RunState.Done(server, command, text, duration)
                },
                onFailure = { t ->
                    val msg = t.message?.take(300) ?: getApplication<Application>().getString(R.string.home_run_failed)
                    _state.value = RunState.Failed(server, command, msg, noCredentials = t is NoCredentialsException)
                },
            )
        }
    }

    /**
     * 解析本服务器的真实凭据 + 跳板机拓扑后建一次性连接跑命令，跑完立即断开。
     */
    private suspend fun runOnFreshConnection(server: Server, command: QuickCommand): Result<String> {
        val app = getApplication<Application>()
        // 1. 凭据 ----------------------------------------------------------
        val auth: Triple<String, String?, String?>
        try {
            // A key server gives an empty password plus the PEM and passphrase. A password server
            // gives the password with null key fields. Missing credentials return
            // NoCredentialsException before any connect.
            auth = if (server.authType == "key") {
                val k = KeyStore(app).getForServer(server.identityId, server.id)
                    ?: return Result.failure(NoCredentialsException())
                Triple("", k.first, k.second)
            } else {
                val pwd = PasswordStore(app).get(server.id)
                    ?: return Result.failure(NoCredentialsException())
                Triple(pwd, null, null)
            }
        } catch (e: Exception) {
            return Result.failure(e)
        }
        val (password, privateKeyPem, keyPassphrase) = auth

        // 2. 跳板机拓扑 -----------------------------------------------------
        val jump = try {
            JumpHopResolver.resolve(app, server)
        } catch (e: Exception) {
            return Result.failure(e)
        }

        // 3. 建连 + exec + 关闭（finally 防泄漏）-------------------------------
        val mgr = SshConnectionManager(app.cacheDir)
        return try {
            mgr.connect(server, password, privateKeyPem, keyPassphrase, KnownHostsStore(app), jump).fold(
                onSuccess = { mgr.exec(command.command, command.timeoutMs) },
                onFailure = {
                    Result.failure(it ?: IllegalStateException(getApplication<Application>().getString(R.string.home_run_connection_failed)))
                },
            )
        } finally {
            // runCatching stops a failure during close from replacing the command's result or an
            // exception already being thrown.
            runCatching { mgr.close() }
        }
    }

    fun reset() {
        job?.cancel()
        job = null
        _state.value = RunState.Idle
    }

    // It is an inner class so its message can come from the application's string resources. run
    // checks for this type to set noCredentials on Failed.
    private inner class NoCredentialsException : IllegalStateException(
        getApplication<Application>().getString(R.string.home_run_no_credentials)
    )
}
