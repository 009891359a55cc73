/*
 * Runs the terminal connection flow. connect packs its arguments into a request, cancels any job
 * still running and launches runConnect, which resolves an optional jump host, connects and opens
 * a shell through SshConnectionManager, starts a TerminalBridge and adds the session as a tab in
 * ShellPilotApp. Progress and outcome go to one ConnectState flow: Connecting, Connected, a
 * HostKeyPrompt that carries the request so confirmHostKey can trust the key and retry, or Failed
 * with a headline and suggestion picked from the exception chain. Tabs live in the app object;
 * closeTab frees their resources on the app scope. resetError and closeTab bring the state back to
 * Connected or Idle.
 */
package com.fendato.shellpilot.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fendato.shellpilot.ActiveSshSession
import com.fendato.shellpilot.R
import com.fendato.shellpilot.ShellPilotApp
import com.fendato.shellpilot.data.Server
import com.fendato.shellpilot.data.ShellPilotDatabase
import com.fendato.shellpilot.ssh.HostKeyChangedException
import com.fendato.shellpilot.ssh.JumpHop
import com.fendato.shellpilot.ssh.JumpHopResolver
import com.fendato.shellpilot.ssh.KnownHostsStore
import com.fendato.shellpilot.ssh.SshConnectionManager
import com.fendato.shellpilot.ssh.UnknownHostKeyException
import com.fendato.shellpilot.terminal.TerminalBridge
import com.fendato.shellpilot.util.SpLog
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 连接状态（驱动 OnCreateContent 的路由与弹窗） */
sealed class ConnectState {
    data object Idle : ConnectState()
    data object Connecting : ConnectState()

    /**
     * 主机密钥待确认：[oldFingerprint] 为 null 表示首次连接，否则是密钥已变更。
     * [jumpHostName] 非空时该密钥属于跳板机。[request] 是确认后重试所需的连接参数。
     */
    data class HostKeyPrompt(
        val host: String,
        val port: Int,
        val fingerprint: String,
        val oldFingerprint: String?,
        val jumpHostName: String?,
        val request: ConnectRequest,
    ) : ConnectState() {
        /**
         * True when a fingerprint was already known for this host and port, i.e. the key changed
         * rather than being seen for the first time.
         */
        val changed: Boolean get() = oldFingerprint != null
    }

    data class Connected(val manager: SshConnectionManager, val bridge: TerminalBridge) : ConnectState() {
        /**
         * Declared in the body, so it is not part of equals or copy; a copy starts fresh again.
         */
        private var fresh = true

        /** True once for a new connection; false for a return to an open tab and on a recreated activity. */
        fun takeFresh(): Boolean = fresh.also { fresh = false }
    }

    /** 失败：通俗标题、技术细节、建议 */
    data class Failed(val headline: String, val technical: String, val suggestion: String) : ConnectState()
}

/** One connect call's arguments, kept so a host-key prompt can retry it. Not a data class: no secrets in toString. */
class ConnectRequest(
    val server: Server,
    val password: String?,
    val keyPem: String?,
    val keyPassword: String?,
    val asNewChannel: Boolean,
)

/**
 * 终端连接：建立 SSH 连接、打开 shell 与 [TerminalBridge]，作为 tab 加入 [ShellPilotApp]。
 */
class TerminalViewModel(app: Application) : AndroidViewModel(app) {

    private val shellApp = app as ShellPilotApp
    private val knownHosts = KnownHostsStore(app)
    private val db = ShellPilotDatabase.get(app)

    private val _state = MutableStateFlow<ConnectState>(ConnectState.Idle)
    val state: StateFlow<ConnectState> = _state.asStateFlow()

    /** 全部 tab（即 ShellPilotApp.tabs） */
    val tabs: StateFlow<List<ActiveSshSession>> = shellApp.tabs

    private var connectJob: Job? = null

    /**
     * 连接 [server]：密码或私钥（PEM + passphrase）。[asNewChannel] 为 false 时，
     * 成功后替换该服务器的当前（或已断开的）tab；为 true 时总是新开一个 tab。
     */
    fun connect(
        server: Server,
        password: String? = null,
        keyPem: String? = null,
        keyPassword: String? = null,
        asNewChannel: Boolean = false,
    ) {
        // The request keeps the password and key, so a retry after a host-key prompt needs nothing
        // from the caller.
        val request = ConnectRequest(server, password, keyPem, keyPassword, asNewChannel)
        // A newer request replaces one still in flight.
        connectJob?.cancel()
        // Set before launching, so the UI leaves any old Failed or prompt state at once.
        _state.value = ConnectState.Connecting
        connectJob = viewModelScope.launch { runConnect(request) }
    }

    private suspend fun runConnect(req: ConnectRequest) {
        val server = req.server
        // Each attempt gets its own manager; it is closed on failure and handed to the tab on
        // success.
        val manager = SshConnectionManager(getApplication<Application>().cacheDir)
        var jump: JumpHop? = null
        var jumpName: String? = null
        // After this is set the manager belongs to a tab: later failures neither close it nor
        // change the state.
        var connected = false
        try {
            if (server.jumpHostId != null) {
                // The jump host's name is looked up before resolving, so an error can name the
                // jump host even when resolving fails.
                jumpName = withContext(Dispatchers.IO) { db.serverDao().getById(server.jumpHostId)?.name }
                jump = try {
                    JumpHopResolver.resolve(getApplication(), server)
                } catch (e: IllegalStateException) {
                    // Resolving fails only on the jump host's own record or credentials.
                    throw JumpFailure(e)
                }
            }
            // getOrThrow turns a failed result into an exception for the catch below, where
            // host-key exceptions become a prompt.
            manager.connect(server, req.password, req.keyPem, req.keyPassword, knownHosts, jump).getOrThrow()
            val shell = try {
                manager.openShell().getOrThrow()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ShellFailure(e)
            }
            val bridge = TerminalBridge(shell).also { it.start() }
            connected = true
            // The old tab is closed before the new one is added, so closeTab sees neither the new
            // tab nor a Connected state for it.
            if (!req.asNewChannel) replaceOldTab(server)
            shellApp.addTab(ActiveSshSession(manager, shell, bridge, server))
            _state.value = ConnectState.Connected(manager, bridge)
            SpLog.i(TAG, "connected ${server.name}, tabs=${shellApp.tabs.value.size}")
            // Runs after Connected is published; its failures reach the catch with connected true
            // and are only logged.
            runAutoSnippets(bridge)
        } catch (e: Throwable) {
            // NonCancellable lets the close finish even while this job is being cancelled.
            if (!connected) withContext(NonCancellable + Dispatchers.IO) { runCatching { manager.close() } }
            // Cancelled by a newer connect, or the view model went away: that one owns the state.
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            if (connected) {
                SpLog.w(TAG, "after connect: ${e.message}", e)
                return
            }
            _state.value = toState(e, req, jump, jumpName)
        }
    }

    /** 非新通道：关闭同一服务器的当前 tab（或已断开的 tab），由新连接代替 */
    private fun replaceOldTab(server: Server) {
        // The active tab is replaced only if it is this server's; otherwise the first disconnected
        // tab of this server. A connected tab of this server that is not active stays open.
        val old = shellApp.sshSession?.takeIf { it.server.id == server.id }
            ?: shellApp.tabs.value.firstOrNull { it.server.id == server.id && !it.manager.isConnected }
            ?: return
        closeTab(old.id)
    }

    /** 连接后发送标记为「连接时自动运行」的片段 */
    private suspend fun runAutoSnippets(bridge: TerminalBridge) {
        withContext(Dispatchers.IO) {
            runCatching {
                // Commands are sent one line each in the order the DAO returns them; a failure
                // stops the remaining ones.
                db.snippetDao().getAutoRun().forEach { bridge.sendLine(it.command) }
            }.onFailure { SpLog.w(TAG, "auto-run snippets failed: ${it.message}") }
        }
    }

    /** 信任提示中的主机密钥，保存到 KnownHostsStore 后重新连接 */
    fun confirmHostKey() {
        // Acts only while a prompt is shown. The fingerprint is saved on IO before the original
        // request runs again, which can raise a second prompt, e.g. for the target after the jump
        // host.
        val prompt = _state.value as? ConnectState.HostKeyPrompt ?: return
        _state.value = ConnectState.Connecting
        connectJob?.cancel()
        connectJob = viewModelScope.launch {
            withContext(Dispatchers.IO) { knownHosts.save(prompt.host, prompt.port, prompt.fingerprint) }
            SpLog.i(TAG, "host key trusted for ${prompt.host}:${prompt.port}")
            runConnect(prompt.request)
        }
    }

    /** 拒绝主机密钥：取消本次连接，仍有 tab 时回到当前 tab */
    fun dismissHostKeyPrompt() {
        if (_state.value is ConnectState.HostKeyPrompt) resetError()
    }

    /** 连接前的失败（如找不到私钥） */
    fun fail(message: String) {
        connectJob?.cancel()
        // Cancelling first lets a running attempt stop, so its later state does not replace this
        // Failed one.
        _state.value = ConnectState.Failed(message, "", str(R.string.main_err_generic_suggest))
    }

    /** 关闭失败对话框：仍有 tab 时回到当前 tab 的 Connected，否则 Idle */
    fun resetError() {
        val active = shellApp.sshSession
        _state.value = if (active != null) {
            // takeFresh is called so a returning tab is not treated as a new connection.
            ConnectState.Connected(active.manager, active.bridge).apply { takeFresh() }
        } else {
            ConnectState.Idle
        }
    }

    fun switchTab(id: Long) {
        shellApp.setActiveTab(id)
    }

    /** 关闭 tab：关闭 shell / bridge / 连接，并停止该服务器的端口转发 */
    fun closeTab(id: Long) {
        // An unknown id is ignored.
        val session = shellApp.tabs.value.firstOrNull { it.id == id } ?: return
        val left = shellApp.removeTab(id)
        shellApp.forwardManager.stopForServer(session.server.id)
        // Closing may wait on the network, so it runs off the main thread.
        shellApp.appScope.launch(Dispatchers.IO) {
            // Bridge, shell and connection close in that order; each runs in runCatching so one
            // failure does not skip the others.
            runCatching { session.bridge.close() }
            runCatching { session.shell.close() }
            runCatching { session.manager.close() }
        }
        SpLog.i(TAG, "tab $id closed (${session.server.name}), $left left")
        // Only a Connected state drops to Idle, so a Connecting or prompt state from another
        // attempt is kept.
        if (left == 0 && _state.value is ConnectState.Connected) _state.value = ConnectState.Idle
    }

    fun closeActiveTab() {
        shellApp.activeTabId.value?.let { closeTab(it) }
    }

    /** 异常 → 提示框状态（主机密钥问题 → HostKeyPrompt） */
    private fun toState(e: Throwable, req: ConnectRequest, jump: JumpHop?, jumpName: String?): ConnectState {
        // At most ten throwables, starting with e itself, so a long cause chain stays bounded.
        val chain = generateSequence(e) { it.cause }.take(10).toList()
        // A host-key exception anywhere in the chain wins over every other category; an unknown
        // key gets a null old fingerprint.
        chain.firstNotNullOfOrNull { it as? UnknownHostKeyException }?.let {
            return ConnectState.HostKeyPrompt(it.host, it.port, it.fingerprint, null, jumpNote(it.host, it.port, jump), req)
        }
        chain.firstNotNullOfOrNull { it as? HostKeyChangedException }?.let {
            return ConnectState.HostKeyPrompt(it.host, it.port, it.newFingerprint, it.oldFingerprint, jumpNote(it.host, it.port, jump), req)
        }
        // root is the last throwable taken, the deepest cause within the first ten.
        val root = chain.last()
        // The wrapper markers are left out of the technical text; if nothing remains, e.toString()
        // is used.
        val technical = chain.filter { it !is JumpFailure && it !is ShellFailure }
            .joinToString("\n") { "${it.javaClass.simpleName}: ${it.message.orEmpty()}" }
            .ifEmpty { e.toString() }
        SpLog.e(TAG, "connect ${req.server.name} failed: $technical")
        // All messages joined and lowercased, for the substring tests below.
        val text = chain.joinToString(" ") { it.message.orEmpty() }.lowercase()
        // Counts as a jump failure when resolving failed, or when a jump host is set and some
        // message mentions "jump host".
        val viaJump = e is JumpFailure || (jumpName != null && text.contains("jump host"))
        // The first matching branch wins: a ShellFailure whose messages say "timeout" still gets
        // the open-shell headline, and "Connection refused" on a ConnectException gets the refused
        // one only if no earlier branch matched.
        val (headline, suggestion) = when {
            e is ShellFailure ->
                str(R.string.terminal_error_open_shell, root.message ?: root.javaClass.simpleName) to
                    str(R.string.main_err_generic_suggest)
            viaJump ->
                str(R.string.terminal_error_jump_host, jumpName ?: "?") to str(R.string.main_err_jump_suggest)
            // Exception classes are matched by simple name, without importing their types.
            chain.any { it.javaClass.simpleName == "UserAuthException" } || text.contains("auth fail") ||
                text.contains("exhausted available authentication") ->
                str(R.string.main_err_auth_title) to str(R.string.main_err_auth_suggest)
            chain.any { it.javaClass.simpleName.contains("KeyFormat") || it.javaClass.simpleName.contains("PEM") } ||
                text.contains("passphrase") || text.contains("private key") ->
                str(R.string.main_err_key_title) to str(R.string.main_err_key_suggest)
            chain.any { it is UnknownHostException } ->
                str(R.string.main_err_host_title) to str(R.string.main_err_host_suggest)
            chain.any { it is ConnectException } && text.contains("refused") ->
                str(R.string.main_err_refused_title) to str(R.string.main_err_refused_suggest)
            chain.any { it is SocketTimeoutException || it is TimeoutCancellationException || it is NoRouteToHostException } ||
                text.contains("timed out") || text.contains("timeout") ->
                str(R.string.main_err_timeout_title) to str(R.string.main_err_timeout_suggest)
            else -> str(R.string.main_connection_failed) to str(R.string.main_err_generic_suggest)
        }
        return ConnectState.Failed(headline, technical, suggestion)
    }

    /** 主机密钥属于跳板机时返回跳板机名 */
    private fun jumpNote(host: String, port: Int, jump: JumpHop?): String? =
        jump?.server?.takeIf { it.host == host && it.port == port }?.name

    private fun str(id: Int, vararg args: Any): String = getApplication<Application>().getString(id, *args)

    /** Marks a failure of the jump host lookup. */
    private class JumpFailure(cause: Throwable) : Exception(cause.message, cause)

    /** Marks a failure to open the shell after the connection was made. */
    private class ShellFailure(cause: Throwable) : Exception(cause.message, cause)

    companion object {
        private const val TAG = "TerminalVM"
    }
}
