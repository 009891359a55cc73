/*
 * Keeps the saved-server list for the UI along with each server's secrets. Server rows live in the
 * database, remembered passwords in PasswordStore, private keys in KeyStore, and passwords not
 * meant to be remembered only in an in-memory map. Each add, update or delete launches on the
 * view-model scope, writes the row and its secret on the IO dispatcher, then bumps a version
 * counter so the missing-credential set is computed again. Both public flows start eagerly with
 * empty values, so readers see an empty list or set until the first load finishes. Connect code
 * reads secrets back through storedPassword and storedKeyFor.
 */
package com.fendato.shellpilot.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fendato.shellpilot.data.Server
import com.fendato.shellpilot.data.ShellPilotDatabase
import com.fendato.shellpilot.data.missingCredentialServerIds
import com.fendato.shellpilot.ssh.KeyStore
import com.fendato.shellpilot.ssh.PasswordStore
import com.fendato.shellpilot.util.SpLog
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 服务器列表：Room 中的服务器，以及它们的密码 / 私钥（PasswordStore / KeyStore）。
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ServerListViewModel(app: Application) : AndroidViewModel(app) {

    private val db = ShellPilotDatabase.get(app)
    private val serverDao = db.serverDao()
    private val passwordStore = PasswordStore(app)
    private val keyStore = KeyStore(app)

    /** Bumped after secrets change, so missingCredentialIds is computed again. */
    private val secretsVersion = MutableStateFlow(0)

    /**
     * Passwords typed into the add dialog without "remember": kept in memory only, for the first
     * connection right after adding, then dropped.
     */
    private val oncePasswords = ConcurrentHashMap<Long, String>()

    /** 全部服务器（排序同 DAO） */
    val servers: StateFlow<List<Server>> = serverDao.observeAll()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** 私钥认证但本机已读不到密钥的服务器 id */
    val missingCredentialIds: StateFlow<Set<Long>> =
        combine(serverDao.observeAll(), db.identityDao().observeAll(), secretsVersion) { _, _, _ -> }
            .mapLatest {
                // The combined values are discarded: any new server list, identity list or
                // secretsVersion only triggers a fresh check, and mapLatest cancels a check still
                // running when the next trigger arrives.
                withContext(Dispatchers.IO) {
                    // A failing check is logged and yields an empty set, so no server is flagged
                    // and the flow keeps running.
                    runCatching { missingCredentialServerIds(db, keyStore) }
                        .onFailure { SpLog.w(TAG, "credential check failed: ${it.message}") }
                        .getOrDefault(emptySet())
                }
            }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    /** 添加服务器并保存其凭据；完成后回调新建的 [Server]（带数据库 id） */
    fun addServer(
        name: String,
        host: String,
        port: Int,
        username: String,
        password: String,
        rememberPassword: Boolean,
        authType: String,
        keyPem: String?,
        keyName: String?,
        keyPassphrase: String?,
        identityId: Long?,
        jumpHostId: Long?,
        onDone: (Server) -> Unit,
    ) {
        viewModelScope.launch {
            // A blank name falls back to the trimmed host, e.g. name "  " with host " web1 " gives
            // "web1". sortOrder is the list size seen at call time, placing the new server after
            // those already loaded.
            val draft = Server(
                name = name.trim().ifEmpty { host.trim() },
                host = host.trim(),
                port = port,
                username = username.trim(),
                authType = authType,
                credential = credentialLabel(authType, keyPem, keyName, identityId, ""),
                sortOrder = servers.value.size,
                identityId = if (authType == "key") identityId else null,
                jumpHostId = jumpHostId,
            )
            val saved = withContext(Dispatchers.IO) {
                // The row is written first because the id upsert returns is the key under which
                // the password or private key is stored.
                val id = serverDao.upsert(draft)
                val server = draft.copy(id = id)
                // Key auth stores the key; password auth stores a non-empty password either in
                // PasswordStore or, without "remember", in oncePasswords until storedPassword
                // takes it.
                if (authType == "key") {
                    saveKey(server, keyPem, keyPassphrase)
                } else if (password.isNotEmpty()) {
                    if (rememberPassword) passwordStore.save(id, password) else oncePasswords[id] = password
                }
                server
            }
            // Bumped only after the IO block returns, so the recomputed missing-credential set
            // sees the newly stored key.
            secretsVersion.value++
            SpLog.i(TAG, "server added: ${saved.id}")
            // Runs on the view-model scope's dispatcher with the saved copy, which carries the
            // database id.
            onDone(saved)
        }
    }

    /**
     * 更新服务器。密码留空则保留原密码；取消「记住密码」则清除已存密码。
     * 私钥认证未给新密钥且未选身份时保留原密钥。
     */
    fun updateServer(
        editing: Server,
        name: String,
        host: String,
        port: Int,
        username: String,
        password: String,
        rememberPassword: Boolean,
        authType: String,
        keyPem: String?,
        keyName: String?,
        keyPassphrase: String?,
        identityId: Long?,
        jumpHostId: Long?,
        onDone: () -> Unit,
    ) {
        viewModelScope.launch {
            // copy keeps the id, sortOrder and any other fields of editing; only the edited fields
            // change.
            val updated = editing.copy(
                name = name.trim().ifEmpty { host.trim() },
                host = host.trim(),
                port = port,
                username = username.trim(),
                authType = authType,
                credential = credentialLabel(authType, keyPem, keyName, identityId, editing.credential),
                identityId = if (authType == "key") identityId else null,
                // A server cannot hop through itself.
                jumpHostId = jumpHostId?.takeIf { it != editing.id },
            )
            withContext(Dispatchers.IO) {
                serverDao.update(updated)
                if (authType == "key") {
                    // Switching to key auth drops the saved password.
                    passwordStore.clear(editing.id)
                    // saveKey writes nothing when an identity is chosen or no new PEM is given, so
                    // the old key stays.
                    saveKey(updated, keyPem, keyPassphrase)
                } else {
                    // Order matters: an unchecked "remember" clears the stored password even if
                    // one was typed, e.g. rememberPassword=false with password "x" saves nothing.
                    when {
                        !rememberPassword -> passwordStore.clear(editing.id)
                        password.isNotEmpty() -> passwordStore.save(editing.id, password)
                        else -> {} // 留空：保留原密码
                    }
                }
            }
            secretsVersion.value++
            SpLog.i(TAG, "server updated: ${editing.id}")
            onDone()
        }
    }

    /** 删除服务器：同时清除指向它的跳板引用与它的密码 / 私钥 */
    fun deleteServer(server: Server) {
        // The row goes first, then jump-host references to its id, then its secrets; each secret
        // clear runs in runCatching, so one failure does not skip the rest.
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                serverDao.delete(server)
                serverDao.clearJumpHostReferences(server.id)
                runCatching { passwordStore.clear(server.id) }
                runCatching { keyStore.clear(server.id) }
                oncePasswords.remove(server.id)
            }
            secretsVersion.value++
            SpLog.i(TAG, "server deleted: ${server.id}")
        }
    }

    /** 记住密码（密码提示框勾选「记住」） */
    fun savePassword(serverId: Long, password: String) {
        // The caller is not told the outcome; a failure is only logged.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { passwordStore.save(serverId, password) }
                .onFailure { SpLog.e(TAG, "save password failed: ${it.message}", it) }
        }
    }

    /** 已保存的密码；没有时为 null（添加时未记住的密码只用一次） */
    suspend fun storedPassword(serverId: Long): String? = withContext(Dispatchers.IO) {
        // A stored password wins; otherwise the one-time password is removed from the map and
        // returned, so a second call gets null. A read failure counts as no stored password.
        runCatching { passwordStore.get(serverId) }.getOrNull() ?: oncePasswords.remove(serverId)
    }

    /** 服务器可用的私钥 (PEM, passphrase)：选了身份用身份的，否则用服务器自己的 */
    suspend fun storedKeyFor(server: Server): Pair<String, String?>? = withContext(Dispatchers.IO) {
        // A lookup failure is logged and returns null, the same as no key.
        runCatching { keyStore.getForServer(server.identityId, server.id) }
            .onFailure { SpLog.e(TAG, "key lookup failed: ${it.message}", it) }
            .getOrNull()
    }

    /** Saves a pasted or picked key for the server; with an identity chosen the identity's key is used instead. */
    private fun saveKey(server: Server, keyPem: String?, keyPassphrase: String?) {
        // With an identity chosen nothing is written for the server itself.
        if (server.identityId != null) return
        val pem = keyPem?.trim()
        // A null or blank PEM keeps whatever key is already stored.
        if (pem.isNullOrEmpty()) return
        // The trimmed PEM is stored with a trailing newline; an empty passphrase is stored as
        // null.
        keyStore.saveForServer(server.id, pem + "\n", keyPassphrase?.takeIf { it.isNotEmpty() })
    }

    /** Server.credential 记录私钥来源的显示名（文件名）；密码认证为空 */
    private fun credentialLabel(authType: String, keyPem: String?, keyName: String?, identityId: Long?, old: String): String =
        when {
            // Label rules: password auth or a chosen identity gives ""; key auth with a blank PEM
            // keeps the old label (on add, old is ""); otherwise the key's name, or "" when it is
            // null.
            authType != "key" || identityId != null -> ""
            keyPem.isNullOrBlank() -> old
            else -> keyName.orEmpty()
        }

    companion object {
        private const val TAG = "ServerList"
    }
}
