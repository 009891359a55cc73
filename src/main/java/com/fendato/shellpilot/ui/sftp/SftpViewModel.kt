/*
 * Backs an SFTP file panel for one bound server: it borrows the connected manager of an open
 * terminal tab for that server, or opens its own with stored credentials, then lists, reads,
 * writes, deletes, searches, compresses and diagnoses remote files. Results reach the UI only
 * through the uiState and editorText flows. The fields mgr, ownsMgr and the lazily opened sftp
 * client are the shared connection state, and ownsMgr decides whether this class may close the
 * manager. Callers must bind and then attach before any file operation, because the operations
 * fail with a not-connected error while mgr is null. With execOnly set, listing, reading, writing,
 * deleting, searching and permission reads run as shell scripts through exec that end with an
 * __EXIT__ marker.
 */
package com.fendato.shellpilot.ui.sftp

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fendato.shellpilot.R
import com.fendato.shellpilot.ShellPilotApp
import com.fendato.shellpilot.data.Server
import com.fendato.shellpilot.ssh.JumpHop
import com.fendato.shellpilot.ssh.JumpHopResolver
import com.fendato.shellpilot.ssh.KeyStore
import com.fendato.shellpilot.ssh.KnownHostsStore
import com.fendato.shellpilot.ssh.PasswordStore
import com.fendato.shellpilot.ssh.SshConnectionManager
import com.fendato.shellpilot.ui.services.ServiceManagerViewModel
import com.fendato.shellpilot.util.SpLog
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import net.schmizz.sshj.sftp.FileMode
import net.schmizz.sshj.sftp.RemoteResourceInfo
import net.schmizz.sshj.sftp.Response
import net.schmizz.sshj.sftp.SFTPClient
import net.schmizz.sshj.sftp.SFTPException

/**
 * SFTP 面板的 ViewModel：优先挂到同一台服务器的活动 tab 的连接上，没有时用已保存的凭据自己连。
 * execOnly（兼容模式）下列目录、读写文件都走 exec，不需要 SFTP 子系统。
 */
class SftpViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Holds the panel state as one immutable snapshot; every method replaces it through update or
     * value. It is internal, so code elsewhere in the module can write it as well.
     */
    internal val _uiState = MutableStateFlow(SftpUiState())
    val uiState: StateFlow<SftpUiState> = _uiState.asStateFlow()

    /** 编辑器里打开的文本（readText 成功后写入）。 */
    private val _editorText = MutableStateFlow("")
    /**
     * Changes only after a successful read or write, so a failed operation leaves the previous
     * editor text in place.
     */
    val editorText: StateFlow<String> = _editorText.asStateFlow()

    /** 当前使用的连接：借来的（活动 tab）或自己开的（ownsMgr）。 */
    var mgr: SshConnectionManager? = null
        /**
         * Only this class reassigns the manager. It may belong to a tab rather than to this view
         * model.
         */
        private set
    /**
     * True only after attachAndList has opened the connection through connectFresh. attachAndList
     * and releaseConnection close mgr only when this is true, so a borrowed tab connection is left
     * to its tab.
     */
    private var ownsMgr = false
    /**
     * Cached client reused across calls. closeSftp, releaseConnection and withSftp reset it when
     * its subsystem is no longer open.
     */
    private var sftp: SFTPClient? = null
    /**
     * Guards only the check-and-open of sftp inside withSftp, so two concurrent callers do not
     * both open a client.
     */
    private val sftpLock = Mutex()

    /**
     * Set by bind. Until then, attachAndList and runDiagnostics return immediately.
     */
    private var server: Server? = null
    /**
     * Tab id preferred by findLiveManager. It is -1 until bind supplies one.
     */
    private var sessionId: Long = -1L

    /** 打开 SFTP 子系统失败（服务器没有 SFTP 时走到这里）。 */
    private class SftpOpenException(message: String, cause: Throwable) : Exception(message, cause)

    /** 已保存的凭据：密码或私钥。 */
    private class Creds(val password: String?, val keyPem: String?, val keyPassphrase: String?)

    /**
     * Formats an app string resource. Every user-facing error goes through it, so messages follow
     * the app's locale.
     */
    fun str(@StringRes id: Int, vararg args: Any): String =
        getApplication<Application>().getString(id, *args)

    /** 面板绑定到一台服务器；换了服务器就丢掉旧连接和状态。 */
    fun bind(server: Server, sessionId: Long) {
        /**
         * The sessionId is stored before the same-server check, so a re-bind to a different tab of
         * the same server makes the next attach prefer that tab.
         */
        val old = this.server
        this.sessionId = sessionId
        /**
         * Same server id: only the Server object is refreshed, and the connection and the listing
         * are kept.
         */
        if (old != null && old.id == server.id) {
            this.server = server
            return
        }
        this.server = server
        /**
         * The first bind has no old server and changes nothing else. Switching servers drops the
         * connection and resets the state, so the blank path makes the next listing start at home.
         */
        if (old != null) {
            releaseConnection()
            _uiState.value = SftpUiState()
        }
    }

    /** 面板上的「连接 / 重试」。 */
    fun connect() {
        // Ignores the tap while connecting is set by a running attachAndList.
        if (_uiState.value.connecting) return
        viewModelScope.launch { attachAndList() }
    }

    /** 面板上的「刷新」。 */
    fun reload() {
        viewModelScope.launch { refresh() }
    }

    /**
     * 挂到活动连接（先按 sessionId，再按服务器 id 找 tab）或用保存的凭据自己连，然后列出当前目录
     * （还没有路径时列 home）。
     */
    suspend fun attachAndList() {
        // Without a bound server this returns without touching the state.
        val s = server ?: return
        _uiState.update { it.copy(connecting = true, error = null) }
        val r = runCatching {
            withContext(Dispatchers.IO) {
                // The cached client belongs to whichever manager was used before, which may be
                // about to be replaced.
                closeSftp()
                val live = findLiveManager(s)
                // A live tab wins over an own connection. The own manager is closed only when it
                // is a different object, so re-attaching to the same tab manager does not close
                // it.
                if (live != null) {
                    if (ownsMgr && mgr !== live) mgr?.let { old -> runCatching { old.close() } }
                    mgr = live
                    ownsMgr = false
                    SpLog.i("SFTP", "attached to live session of ${s.name}")
                } else if (mgr?.isConnected != true) {
                    if (ownsMgr) mgr?.let { old -> runCatching { old.close() } }
                    mgr = null
                    val app = getApplication<Application>()
                    val creds = loadCredentials(s)
                    val hop = JumpHopResolver.resolve(app, s)
                    // getOrThrow turns a connect failure into an exception, which the surrounding
                    // runCatching reports.
                    mgr = connectFresh(s, creds, hop).getOrThrow()
                    ownsMgr = true
                    SpLog.i("SFTP", "own connection to ${s.name}")
                }
            }
        }
        // ready becomes false, so the panel shows the error with a retry instead of the stale
        // listing.
        r.onFailure { e ->
            SpLog.w("SFTP", "attach failed: ${e.message}")
            _uiState.update {
                it.copy(
                    connecting = false,
                    ready = false,
                    error = str(R.string.sftp_error_connection_failed, e.message ?: e.javaClass.simpleName),
                )
            }
            return
        }
        _uiState.update { it.copy(connecting = false) }
        // Reuses the current path, so a retry stays in the same folder. A blank path becomes null,
        // which lists home.
        openAndList(_uiState.value.path.ifBlank { null })
    }

    /** 列出 [path]（null = home），文件夹在前。 */
    suspend fun openAndList(path: String?) {
        // loading and error are reset before the attempt. A failure later changes only these two
        // fields.
        _uiState.update { it.copy(loading = true, error = null) }
        runCatching {
            // execList returns the directory that the shell's pwd resolved, not the requested
            // string.
            if (_uiState.value.execOnly) {
                execList(path)
            } else {
                withSftp { c ->
                    val target = path ?: c.canonicalize(".")
                    target to listDirEntries(c, target)
                }
            }
        }.onSuccess { (p, list) ->
            _uiState.update { it.copy(ready = true, loading = false, path = p, entries = list, error = null) }
        }.onFailure { e ->
            SpLog.w("SFTP", "list ${path ?: "~"} failed: ${e.message}")
            // The old path and entries stay, so the panel keeps showing the last good listing
            // under the error.
            _uiState.update { it.copy(loading = false, error = listError(e, path)) }
        }
    }

    suspend fun refresh() {
        // Re-lists the stored path, or home when no path has been listed yet.
        openAndList(_uiState.value.path.ifBlank { null })
    }

    fun enterDir(entry: SftpEntry) {
        // Clears the search first, so results from the previous folder do not remain over the new
        // listing.
        clearSearch()
        viewModelScope.launch { openAndList(entry.path) }
    }

    fun goUp() {
        val p = _uiState.value.path
        // Blank or root has no parent to move to.
        if (p.isBlank() || p == "/") return
        // Example: "/home/a/" trims to "/home/a" and gives "/home". "/home" gives "", which
        // becomes "/".
        val parent = p.trimEnd('/').substringBeforeLast('/', "").ifEmpty { "/" }
        viewModelScope.launch { openAndList(parent) }
    }

    /**
     * Example: ("/", "etc") gives "/etc"; ("/home", "a") gives "/home/a".
     */
    fun joinPath(dir: String, name: String): String =
        if (dir.endsWith("/")) "$dir$name" else "$dir/$name"

    /** 在 SFTP 客户端上执行 [block]；客户端按需打开，子系统断了就重开。 */
    suspend fun <T> withSftp(block: suspend (SFTPClient) -> T): T = withContext(Dispatchers.IO) {
        // Fails before taking the lock when there is no connected manager.
        val m = mgr?.takeIf { it.isConnected } ?: error(str(R.string.sftp_error_ssh_not_connected))
        val c = sftpLock.withLock {
            // Reuses the client only while its subsystem channel is open. A dropped one is closed
            // and replaced inside the lock.
            sftp?.takeIf { it.getSFTPEngine().getSubsystem().isOpen } ?: run {
                sftp?.let { old -> runCatching { old.close() } }
                sftp = null
                val opened = try {
                    openSftpClient(m)
                } catch (e: Exception) {
                    // Wrapped so listError can tell a missing SFTP subsystem from a directory
                    // error.
                    throw SftpOpenException(
                        str(R.string.sftp_error_failed_to_open_detail, e.message ?: e.javaClass.simpleName), e,
                    )
                }
                opened.also { sftp = it }
            }
        }
        // Runs outside the lock, so concurrent callers share the same client while a long block is
        // still running.
        block(c)
    }

    /** 读文本到编辑器（超过 2 MiB 拒绝）。 */
    suspend fun readText(path: String): Result<String> = runCatching {
        // Exec mode refuses files over MAX_EDIT_BYTES before any transfer. Bytes are decoded as
        // UTF-8, and String replaces malformed sequences rather than failing.
        val text = if (_uiState.value.execOnly) {
            String(execReadBytes(path, MAX_EDIT_BYTES), Charsets.UTF_8)
        } else {
            withSftp(ReadTextAction(path, this))
        }
        // Set only after the text was obtained, so a failed read leaves the editor unchanged.
        _editorText.value = text
        text
    }

    /**
     * The content is encoded as UTF-8. The trailing also runs refresh after success and failure
     * alike, so the listing shows the new size and mtime.
     */
    suspend fun writeText(path: String, content: String): Result<Unit> = runCatching {
        if (_uiState.value.execOnly) {
            execWriteBytes(path, content.toByteArray(Charsets.UTF_8))
        } else {
            withSftp(WriteTextAction(path, content))
        }
        _editorText.value = content
        SpLog.i("SFTP", "saved $path")
    }.also { refresh() }

    /** 上传选中的 Uri 到当前目录，文件名取自 DISPLAY_NAME。 */
    suspend fun upload(uri: Uri): Result<Unit> = withContext(Dispatchers.IO) {
        // The name comes from DISPLAY_NAME, then the Uri's last segment, then "upload.bin".
        // substringAfterLast('/') strips directory parts, so "a/b.txt" becomes "b.txt" and the
        // file lands in the current directory.
        val resolver = getApplication<Application>().contentResolver
        val name = (runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment ?: "upload.bin").substringAfterLast('/')
        // A stream that cannot be opened becomes a failed Result instead of an exception.
        val input = runCatching { resolver.openInputStream(uri) }.getOrNull()
            ?: return@withContext Result.failure(IllegalStateException(str(R.string.sftp_could_not_read_file)))
        // The stream, this view model and the name go to UploadAndRefreshAction, and its result is
        // returned.
        UploadAndRefreshAction(input, this@SftpViewModel, name).invoke(this)
    }

    suspend fun delete(entry: SftpEntry): Result<Unit> = runCatching {
        if (_uiState.value.execOnly) {
            // rmdir removes only empty directories. "--" keeps names starting with "-" from being
            // read as options, and 2>&1 puts the error text into detail.
            val cmd = if (entry.isDir) "rmdir -- ${shQuote(entry.path)}" else "rm -f -- ${shQuote(entry.path)}"
            val (detail, code) = execMarked("$cmd 2>&1; echo __EXIT__:\$?")
            // The error is cut to 300 characters. Silent failures show as "exit N".
            if (code != 0) error(detail.ifBlank { "exit $code" }.take(300))
        } else {
            withSftp { it.deleteEntry(entry) }
        }
        SpLog.i("SFTP", "deleted ${entry.path}")
    }.also { refresh() }

    /** 当前权限位（0–4095），给权限对话框用。 */
    suspend fun readPermissions(entry: SftpEntry): Result<Int> = runCatching {
        if (_uiState.value.execOnly) {
            // stat %a prints the octal mode, for example "755". The last output line is parsed in
            // base 8, which gives 493.
            val (out, code) = execMarked("stat -c %a -- ${shQuote(entry.path)} 2>&1; echo __EXIT__:\$?")
            if (code != 0) error(str(R.string.sftp_error_cannot_read_perms))
            out.trim().lines().last().trim().toIntOrNull(8) ?: error(str(R.string.sftp_error_cannot_read_perms))
        } else {
            withSftp { it.permissionBits(entry) }
        }
    }

    /**
     * Delegates to chmodEntry. Note the argument order: perms first, then entry.
     */
    suspend fun chmod(entry: SftpEntry, perms: Int): Result<Unit> = chmodEntry(perms, entry)

    /** 打开或关闭兼容模式并重新列目录。 */
    fun setExecOnly(on: Boolean) {
        // The flag is set before reconnecting, so the relist already uses the new mode.
        _uiState.update { it.copy(execOnly = on, error = null) }
        viewModelScope.launch {
            // The old client is closed off the main thread, since closing talks to the network.
            // ReconnectOrRelistAction then receives the current manager.
            withContext(Dispatchers.IO) { closeSftp() }
            ReconnectOrRelistAction(mgr, this@SftpViewModel).invoke(this)
        }
    }

    // ---- 搜索 ----

    fun setSearchQuery(q: String) {
        _uiState.update { it.copy(searchQuery = q) }
    }

    fun setSearchRecursive(on: Boolean) {
        // Toggling does not rerun the search; it takes effect on the next search call.
        _uiState.update { it.copy(searchRecursive = on) }
    }

    /** 按名字（不分大小写）搜当前目录，或递归搜子文件夹；结果超过上限时置 searchTruncated。 */
    suspend fun search(): Result<Unit> {
        // One snapshot is taken, so every branch uses the path and entries as they were when the
        // search started.
        val st = _uiState.value
        val q = st.searchQuery.trim()
        // A blank query clears results and counts as success.
        if (q.isEmpty()) {
            clearSearch()
            return Result.success(Unit)
        }
        // Queries over MAX_QUERY_LEN (200) characters fail before anything is sent.
        if (q.length > MAX_QUERY_LEN) return Result.failure(IllegalArgumentException(str(R.string.sftp_error_query_too_long)))
        _uiState.update { it.copy(searching = true) }
        // Success stores sorted results. Failure only clears the spinner, leaving earlier results,
        // and recoverCatching rethrows a localized wrapper so the Result stays a failure with a
        // readable message.
        return runCatching {
            if (!st.searchRecursive) {
                // Non-recursive search filters the already loaded listing in memory and is never
                // truncated.
                st.entries.filter { it.name.contains(q, ignoreCase = true) } to false
            } else if (st.execOnly) {
                execFind(st.path, q)
            } else {
                withSftp { c -> sftpFind(c, st.path, q) }
            }
        }.map { (found, truncated) ->
            _uiState.update { it.copy(searching = false, searchResults = sortEntries(found), searchTruncated = truncated) }
        }.onFailure { e ->
            SpLog.w("SFTP", "search failed: ${e.message}")
            _uiState.update { it.copy(searching = false) }
        }.recoverCatching { e ->
            throw IllegalStateException(str(R.string.sftp_error_search_failed, e.message ?: e.javaClass.simpleName), e)
        }
    }

    fun clearSearch() {
        // Also clears the query, so the search box empties.
        _uiState.update { it.copy(searching = false, searchResults = null, searchQuery = "", searchTruncated = false) }
    }

    // ---- 压缩 ----

    /** 把选中的条目（当前目录下）经 exec 压成一个 zip，返回压缩包路径。 */
    suspend fun compress(paths: Set<String>): Result<String> = runCatching {
        val st = _uiState.value
        // Only paths present in the current listing count. Others are dropped without notice.
        val chosen = st.entries.filter { it.path in paths }
        if (chosen.isEmpty()) error(str(R.string.sftp_error_no_compress_selection))
        val m = mgr ?: error(str(R.string.sftp_error_ssh_not_connected))
        // One item is named after itself; several get a timestamp name in US locale digits.
        val base = if (chosen.size == 1) {
            chosen[0].name
        } else {
            "archive_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        }
        // Collisions are checked against the cached listing only. Example: with "logs.zip"
        // present, the loop tries "logs_1.zip", then "logs_2.zip".
        val existing = st.entries.map { it.name }.toSet()
        var name = "$base.zip"
        var n = 1
        while (name in existing) name = "${base}_${n++}.zip"
        // "./" 前缀让以 - 开头的名字不会被当成选项；zip 会去掉它。
        val names = chosen.joinToString(" ") { shQuote("./" + it.name) }
        // A missing zip prints __NOZIP__ with exit 127; a failed cd reports exit 1. The path is
        // quoted for the shell.
        val out = m.exec(
            "if ! command -v zip >/dev/null 2>&1; then echo __NOZIP__; echo __EXIT__:127; " +
                "elif cd ${shQuote(st.path)}; then zip -r -q ${shQuote(name)} $names 2>&1; echo __EXIT__:\$?; " +
                "else echo __EXIT__:1; fi",
            COMPRESS_TIMEOUT_MS,
        ).getOrThrow()
        // Checked before the exit code, so the user gets the specific missing-zip message rather
        // than a bare code.
        if (out.contains("__NOZIP__")) error(str(R.string.sftp_no_zip))
        // splitExitMarker separates the output from the code printed after __EXIT__.
        val (detail, code) = ServiceManagerViewModel.splitExitMarker(out)
        if (code != 0) error(detail.ifBlank { str(R.string.sftp_error_compress_failed, code) }.take(300))
        SpLog.i("SFTP", "compressed ${chosen.size} item(s) to $name")
        // Returns the archive's full path in the listed directory.
        joinPath(st.path, name)
    }.also { refresh() }

    // ---- 诊断 ----

    fun hideDiag() {
        // Only hides the panel; a running diagnosis continues.
        _uiState.update { it.copy(showDiag = false) }
    }

    /**
     * 逐步自检：凭据、跳板、指纹、连接认证、会话通道、exec echo、SFTP 子系统、列 home、第二条连接。
     * 没有保存的凭据时，通道类的步骤用面板当前的连接来测。
     */
    fun runDiagnostics() {
        val s = server ?: return
        // Only one diagnosis runs at a time. Earlier steps are wiped when a new run starts.
        if (_uiState.value.diagRunning) return
        _uiState.update { it.copy(showDiag = true, diagRunning = true, diagSteps = emptyList()) }
        viewModelScope.launch {
            val app = getApplication<Application>()
            // Every manager opened during the run is collected here and closed in finally.
            val opened = mutableListOf<SshConnectionManager>()
            fun add(@StringRes name: Int, ok: Boolean, detail: String) {
                _uiState.update { it.copy(diagSteps = it.diagSteps + SftpDiagStep(str(name), ok, detail)) }
            }
            fun msg(e: Throwable) = e.message ?: e.javaClass.simpleName
            try {
                // A credential failure is recorded, and the connection steps below are then
                // skipped.
                val creds = withContext(Dispatchers.IO) { runCatching { loadCredentials(s) } }
                creds.onSuccess {
                    add(R.string.sftp_diag_credentials, true, str(
                        if (it.keyPem != null) R.string.sftp_diag_credential_key else R.string.sftp_diag_credential_password,
                    ))
                }.onFailure { add(R.string.sftp_diag_credentials, false, msg(it)) }

                // hopOk stays true when no jump host is configured. A failed resolve blocks both
                // connect steps.
                var hop: JumpHop? = null
                var hopOk = true
                if (s.jumpHostId != null) {
                    withContext(Dispatchers.IO) { runCatching { JumpHopResolver.resolve(app, s) } }
                        .onSuccess { hop = it; add(R.string.sftp_diag_jump_host, true, str(R.string.sftp_diag_jump_via, it?.server?.name ?: "")) }
                        .onFailure { hopOk = false; add(R.string.sftp_diag_jump_host, false, msg(it)) }
                }

                // A missing fingerprint is reported as a failed step but does not stop later
                // steps.
                val fp = withContext(Dispatchers.IO) { runCatching { KnownHostsStore(app).get(s.host, s.port) }.getOrNull() }
                add(R.string.sftp_diag_fingerprint, fp != null,
                    fp?.let { str(R.string.sftp_diag_recorded, it) } ?: str(R.string.sftp_diag_fingerprint_missing))

                val c = creds.getOrNull()
                var m: SshConnectionManager? = null
                // Needs both loaded credentials and a usable hop.
                if (c != null && hopOk) {
                    connectFresh(s, c, hop)
                        .onSuccess { m = it; opened += it; add(R.string.sftp_diag_connect_auth, true, str(R.string.sftp_diag_connect_ok)) }
                        .onFailure { add(R.string.sftp_diag_connect_auth, false, msg(it)) }
                }
                // Channel tests use the fresh connection, or the panel's connected manager only
                // when credentials could not be loaded. If credentials loaded but the connect
                // failed, dm is null and the channel steps are skipped.
                val dm = m ?: mgr?.takeIf { it.isConnected && c == null }
                if (dm != null) {
                    withContext(Dispatchers.IO) {
                        // Opening and closing a bare session shows whether the server grants
                        // session channels.
                        runCatching { (dm.client ?: error(str(R.string.sftp_error_not_connected))).startSession().close() }
                    }.onSuccess { add(R.string.sftp_diag_session_channel, true, str(R.string.sftp_diag_session_ok)) }
                        .onFailure { add(R.string.sftp_diag_session_channel, false, str(R.string.sftp_diag_session_fail, msg(it))) }

                    // Passes only when the output contains the marker, not merely when exec
                    // succeeds.
                    dm.exec("echo $DIAG_ECHO")
                        .onSuccess { add(R.string.sftp_diag_run_command, it.contains(DIAG_ECHO), str(R.string.sftp_diag_echo_result, it.trim().take(120))) }
                        .onFailure { add(R.string.sftp_diag_run_command, false, msg(it)) }

                    // The listing step runs only when the subsystem opened.
                    val sftpOk = withContext(Dispatchers.IO) { runCatching { dm.openSftp().getOrThrow().close() } }
                        .onSuccess { add(R.string.sftp_diag_sftp_subsystem, true, str(R.string.sftp_diag_sftp_ok)) }
                        .onFailure { add(R.string.sftp_diag_sftp_subsystem, false, str(R.string.sftp_diag_sftp_fail, msg(it))) }
                        .isSuccess
                    if (sftpOk) {
                        // DiagnosticsCountAction's result is shown as the number of items in home.
                        withContext(Dispatchers.IO) { runCatching { DiagnosticsCountAction(dm).invoke(this) } }
                            .onSuccess { add(R.string.sftp_diag_list_dir, true, str(R.string.sftp_diag_home_items, it)) }
                            .onFailure { add(R.string.sftp_diag_list_dir, false, msg(it)) }
                    }

                    // A second connection while the first is still open shows whether the server
                    // accepts more than one. It is added to opened so it gets closed.
                    if (c != null && hopOk) {
                        connectFresh(s, c, hop)
                            .onSuccess { opened += it; add(R.string.sftp_diag_second_conn, true, str(R.string.sftp_diag_second_ok)) }
                            .onFailure { add(R.string.sftp_diag_second_conn, false, str(R.string.sftp_diag_second_fail, msg(it))) }
                    }
                }
            } finally {
                // NonCancellable lets the closes finish even when viewModelScope is cancelled
                // during the run.
                withContext(NonCancellable + Dispatchers.IO) { opened.forEach { runCatching { it.close() } } }
                _uiState.update { it.copy(diagRunning = false) }
                // Logs how many steps failed.
                SpLog.i("SFTP", "diagnostics done: ${_uiState.value.diagSteps.count { !it.ok }} failed step(s)")
            }
        }
    }

    // ---- exec 兼容模式 ----

    /** 跑一段以 `echo __EXIT__:$?` 结尾的脚本，返回（输出, 退出码）。 */
    private suspend fun execMarked(script: String, timeoutMs: Long = 15_000L): Pair<String, Int> {
        val m = mgr ?: error(str(R.string.sftp_error_ssh_not_connected))
        // A failed exec throws. Otherwise the output is split from the exit code.
        return ServiceManagerViewModel.splitExitMarker(m.exec(script, timeoutMs).getOrThrow())
    }

    /** exec 列目录：第一行 pwd，其余每行 `类型|大小|mtime|名字`。 */
    private suspend fun execList(path: String?): Pair<String, List<SftpEntry>> {
        // A null path uses ".", the shell's starting directory.
        val cd = path?.let { shQuote(it) } ?: "."
        // pwd gives the resolved directory as the first line. The globs .[!.]*, ..?* and * cover
        // dotfiles and names beginning with ".." while skipping "." and "..". An unmatched glob
        // stays literal and is filtered by the -e/-L test, which also keeps broken links.
        val (out, code) = execMarked(
            "if cd $cd 2>/dev/null; then pwd; for f in .[!.]* ..?* *; do " +
                "if [ -e \"\$f\" ] || [ -L \"\$f\" ]; then $STAT_LINE; fi; done; echo __EXIT__:0; " +
                "else echo __EXIT__:1; fi",
            LIST_TIMEOUT_MS,
        )
        if (code != 0) error(str(R.string.sftp_error_dir_not_found, path ?: "~"))
        val lines = out.lines()
        // Falls back to the requested path, or "/", when pwd printed nothing.
        val dir = lines.firstOrNull()?.trim().orEmpty().ifEmpty { path ?: "/" }
        // Lines that do not parse, such as stray error text, are dropped. Names are joined onto
        // dir.
        val entries = lines.drop(1).mapNotNull { parseStatLine(it) { name -> joinPath(dir, name) } }
        return dir to sortEntries(entries)
    }

    /** exec 读整个文件（base64 传输）；[limit] 为 null 时不限大小。 */
    internal suspend fun execReadBytes(path: String, limit: Long?): ByteArray {
        val q = shQuote(path)
        // The size is checked first, so a non-regular or unreadable file fails before any
        // transfer.
        val (sizeOut, code) = execMarked("if [ -f $q ] && [ -r $q ]; then wc -c < $q; echo __EXIT__:0; else echo __EXIT__:1; fi")
        if (code != 0) error(str(R.string.sftp_could_not_read_file))
        val size = sizeOut.trim().lines().last().trim().toLongOrNull() ?: error(str(R.string.sftp_could_not_read_file))
        // Example: a 3 MiB file with a 2 MiB limit is rejected without sending its content.
        if (limit != null && size > limit) throw IllegalArgumentException(str(R.string.sftp_error_file_too_large))
        val (b64, b64Code) = execMarked("base64 < $q 2>/dev/null; echo __EXIT__:\$?", TRANSFER_TIMEOUT_MS)
        if (b64Code != 0) error(str(R.string.sftp_could_not_read_file))
        // Whitespace is removed and the MIME decoder is used, so base64's line wrapping does not
        // break decoding.
        return Base64.getMimeDecoder().decode(b64.filterNot { it.isWhitespace() })
    }

    /** exec 写文件：base64 分块，第一块覆盖，其余追加。 */
    suspend fun execWriteBytes(path: String, bytes: ByteArray) {
        val q = shQuote(path)
        // ": >" creates or truncates the file, since zero bytes give no chunk to send.
        if (bytes.isEmpty()) {
            val (detail, code) = execMarked(": > $q 2>&1; echo __EXIT__:\$?")
            if (code != 0) error(detail.ifBlank { "exit $code" }.take(300))
            return
        }
        var offset = 0
        while (offset < bytes.size) {
            // Example: 100000 bytes become the ranges 0–49152, 49152–98304 and 98304–100000, which
            // is three commands.
            val end = minOf(offset + WRITE_CHUNK, bytes.size)
            val b64 = Base64.getEncoder().encodeToString(bytes.copyOfRange(offset, end))
            // The first chunk truncates and the rest append. A failure after the first chunk
            // leaves only the chunks already written.
            val redirect = if (offset == 0) ">" else ">>"
            val (detail, code) = execMarked(
                "printf '%s' '$b64' | base64 -d $redirect $q 2>&1; echo __EXIT__:\$?", TRANSFER_TIMEOUT_MS,
            )
            if (code != 0) error(detail.ifBlank { "exit $code" }.take(300))
            offset = end
        }
        SpLog.i("SFTP", "exec wrote ${bytes.size} bytes to $path")
    }

    private suspend fun execFind(dir: String, q: String): Pair<List<SftpEntry>, Boolean> {
        // Escapes \, *, ? and [ so the query matches literally under -iname. Example: "a*b" gives
        // "*a\*b*".
        val pattern = "*" + q.replace(Regex("[\\\\*?\\[]")) { "\\" + it.value } + "*"
        val (out, _) = execMarked(
            "find ${shQuote(dir)} -mindepth 1 -iname ${shQuote(pattern)} 2>/dev/null | head -n ${MAX_SEARCH_RESULTS + 1} | " +
                "while IFS= read -r f; do $STAT_LINE; done; echo __EXIT__:0",
            SEARCH_TIMEOUT_MS,
        )
        // find already prints full paths, so the path mapping is the identity.
        val found = out.lines().mapNotNull { parseStatLine(it) { p -> p } }
        // Seeing 501 lines means truncated; the list is cut back to 500.
        return found.take(MAX_SEARCH_RESULTS) to (found.size > MAX_SEARCH_RESULTS)
    }

    /** SFTP 广度优先遍历；不跟随指向文件夹的链接，免得绕圈。 */
    private fun sftpFind(c: SFTPClient, root: String, q: String): Pair<List<SftpEntry>, Boolean> {
        val found = mutableListOf<SftpEntry>()
        val queue = ArrayDeque(listOf(root))
        var visited = 0
        while (queue.isNotEmpty()) {
            // Stops after MAX_SEARCH_DIRS (5000) directories and marks the result truncated.
            if (visited >= MAX_SEARCH_DIRS) return found to true
            val dir = queue.removeFirst()
            visited++
            val list = runCatching { c.ls(dir) }.getOrNull() ?: continue
            for (ri in list) {
                if (ri.name == "." || ri.name == "..") continue
                // Only DIRECTORY entries are queued; the listing reports links as SYMLINK.
                if (ri.attributes.type == FileMode.Type.DIRECTORY) queue.addLast(ri.path)
                // Directories can match too, so a folder name counts as a hit.
                if (ri.name.contains(q, ignoreCase = true)) {
                    // A hit past 500 returns at once with truncated set.
                    if (found.size >= MAX_SEARCH_RESULTS) return found to true
                    found += toEntry(c, ri)
                }
            }
        }
        return found to false
    }

    // ---- 连接 ----

    private fun findLiveManager(s: Server): SshConnectionManager? {
        // If the application is not ShellPilotApp, there are no tabs and a fresh connection is
        // used.
        val tabs = (getApplication<Application>() as? ShellPilotApp)?.tabs?.value.orEmpty()
        // Prefers the tab whose id equals sessionId, then any connected tab of the same server.
        val tab = tabs.firstOrNull { it.id == sessionId && it.server.id == s.id && it.manager.isConnected }
            ?: tabs.firstOrNull { it.server.id == s.id && it.manager.isConnected }
        return tab?.manager
    }

    private fun loadCredentials(s: Server): Creds {
        val app = getApplication<Application>()
        // Any authType other than "key" is treated as password. A missing key or password throws a
        // localized error.
        return if (s.authType == "key") {
            val (pem, pass) = KeyStore(app).getForServer(s.identityId, s.id)
                ?: error(str(R.string.sftp_error_key_not_found))
            Creds(null, pem, pass)
        } else {
            Creds(PasswordStore(app).get(s.id) ?: error(str(R.string.sftp_error_no_password)), null, null)
        }
    }

    /**
     * The new manager uses the cache directory. On failure it is closed on IO before the failure
     * is returned. On success the caller owns it.
     */
    private suspend fun connectFresh(s: Server, c: Creds, hop: JumpHop?): Result<SshConnectionManager> {
        val app = getApplication<Application>()
        val m = SshConnectionManager(app.cacheDir)
        return m.connect(
            server = s, password = c.password,
            privateKeyPem = c.keyPem, keyPassphrase = c.keyPassphrase,
            knownHostsStore = KnownHostsStore(app),
            jumpHost = hop,
        ).map { m }.onFailure { withContext(Dispatchers.IO) { runCatching { m.close() } } }
    }

    /**
     * Order matters: the disconnect check comes before the generic SFTPException case, so a
     * dropped connection reads as a disconnect rather than a read error.
     */
    private fun listError(e: Throwable, path: String?): String = when {
        e is SftpOpenException -> e.message.orEmpty()
        e is SFTPException && e.statusCode == Response.StatusCode.NO_SUCH_FILE ->
            str(R.string.sftp_error_dir_not_found, path ?: "~")
        mgr != null && mgr?.isConnected == false -> str(R.string.sftp_error_ssh_disconnected)
        e is SFTPException -> str(R.string.sftp_error_read_dir_detail, e.message ?: e.javaClass.simpleName)
        else -> e.message ?: str(R.string.sftp_error_read_dir)
    }

    /**
     * Leaves mgr untouched; only the client is dropped.
     */
    private fun closeSftp() {
        sftp?.let { runCatching { it.close() } }
        sftp = null
    }

    /** 关掉 SFTP 客户端；连接是自己开的才关连接（借来的归 tab 管）。放到后台线程，避免主线程网络。 */
    private fun releaseConnection() {
        // The fields are cleared before the thread starts, so any later call sees no connection at
        // once.
        val c = sftp
        val m = mgr?.takeIf { ownsMgr }
        sftp = null
        mgr = null
        ownsMgr = false
        if (c != null || m != null) {
            thread(name = "sftp-close") {
                c?.let { runCatching { it.close() } }
                m?.let { runCatching { it.close() } }
            }
        }
    }

    override fun onCleared() {
        // Drops the client, and the manager only if this class owns it.
        releaseConnection()
        super.onCleared()
    }

    private companion object {
        /**
         * 2 MiB is 2097152 bytes.
         */
        const val MAX_EDIT_BYTES = 2L * 1024 * 1024
        const val MAX_QUERY_LEN = 200
        const val MAX_SEARCH_RESULTS = 500
        const val MAX_SEARCH_DIRS = 5000
        /**
         * 49152 is divisible by 3, so each chunk encodes to exactly 65536 base64 characters, and
         * only the last chunk can carry "=" padding.
         */
        const val WRITE_CHUNK = 48 * 1024
        const val LIST_TIMEOUT_MS = 30_000L
        const val SEARCH_TIMEOUT_MS = 60_000L
        const val TRANSFER_TIMEOUT_MS = 120_000L
        const val COMPRESS_TIMEOUT_MS = 300_000L
        const val DIAG_ECHO = "shellpilot-diag-ok"
        /** 一行 `类型|大小|mtime|名字`；-L 跟随链接，断链退回链接本身。 */
        const val STAT_LINE = "stat -L -c '%F|%s|%Y|%n' -- \"\$f\" 2>/dev/null || stat -c '%F|%s|%Y|%n' -- \"\$f\" 2>/dev/null"
    }
}

/** 列出 [target]（绝对路径），去掉 . 和 ..，文件夹在前、按名字排序；指向文件夹的链接算文件夹。 */
fun sftpLs(client: SFTPClient, target: String): List<SftpEntry> =
    sortEntries(
        client.ls(target)
            .filter { it.name != "." && it.name != ".." }
            .map { toEntry(client, it) },
    )

/**
 * ls attributes describe a link itself, so symlinks are statted to see their target. A broken link
 * counts as a file.
 */
private fun toEntry(client: SFTPClient, ri: RemoteResourceInfo): SftpEntry {
    val a = ri.attributes
    val isDir = when (a.type) {
        FileMode.Type.DIRECTORY -> true
        FileMode.Type.SYMLINK -> runCatching { client.stat(ri.path).type == FileMode.Type.DIRECTORY }.getOrDefault(false)
        else -> false
    }
    // Size and mtime come from the listing attributes, not from the followed stat.
    return SftpEntry(ri.name, ri.path, isDir, a.size, a.mtime)
}

/**
 * false sorts before true, so folders come first, then names case-insensitively. Example: b.txt, A
 * (folder), a.txt gives A, a.txt, b.txt.
 */
private fun sortEntries(list: List<SftpEntry>): List<SftpEntry> =
    list.sortedWith(compareBy<SftpEntry>({ !it.isDir }, { it.name.lowercase() }))

/** 解析 exec 的 `类型|大小|mtime|名字` 行；[toPath] 把 %n 变成完整路径。 */
private fun parseStatLine(line: String, toPath: (String) -> String): SftpEntry? {
    // limit = 4 keeps any "|" inside the name. Example: "regular file|12|0|x|y" gives the name
    // "x|y".
    val parts = line.split('|', limit = 4)
    // Short lines and empty names are rejected.
    if (parts.size < 4 || parts[3].isEmpty()) return null
    // A non-numeric size drops the line. A bad mtime falls back to 0.
    val size = parts[1].toLongOrNull() ?: return null
    val path = toPath(parts[3])
    return SftpEntry(
        name = path.trimEnd('/').substringAfterLast('/'),
        path = path,
        isDir = parts[0] == "directory",
        size = size,
        mtimeSec = parts[2].toLongOrNull() ?: 0L,
    )
}

/** 单引号包起来给 sh 用：' 变成 '\''。 */
fun shQuote(s: String): String = "'" + s.replace("'", "'\\''") + "'"
