package com.fendato.shellpilot.ui.settings

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import com.fendato.shellpilot.R
import com.fendato.shellpilot.ai.AiKeyStore
import com.fendato.shellpilot.ai.AiProvider
import com.fendato.shellpilot.cloudcone.CloudConeClient
import com.fendato.shellpilot.cloudcone.CloudConeInstanceSummary
import com.fendato.shellpilot.cloudcone.CloudConeOutcome
import com.fendato.shellpilot.cloudcone.CloudConeStore
import com.fendato.shellpilot.data.AppLanguage
import com.fendato.shellpilot.data.ConfigBackup
import com.fendato.shellpilot.data.ImportError
import com.fendato.shellpilot.data.SettingsStore
import com.fendato.shellpilot.data.ShellPilotDatabase
import com.fendato.shellpilot.ssh.KeyStore
import com.fendato.shellpilot.ssh.PasswordStore
import com.fendato.shellpilot.util.SpLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

/**
 * Settings screen state: terminal font size, keep-screen-on, AI provider and app language (see
 * [SettingsStore]), the stored API keys, and plain-JSON config export/import through
 * [com.fendato.shellpilot.data.ConfigBackup]. Passwords and API keys are never written into that file.
 */
class SettingsViewModel(app: Application) : AndroidViewModel(app) {

    private val db = ShellPilotDatabase.get(app)
    private val serverDao = db.serverDao()
    private val snippetDao = db.snippetDao()
    private val identityDao = db.identityDao()
    private val settings = SettingsStore.get(app)
    private val contentResolver = app.contentResolver

    /**
     * These expose the store's flows directly, so the UI observes persisted values and not copies
     * held by this view model.
     */
    val terminalFontSizeSp = settings.terminalFontSizeSp
    val keepAwake = settings.keepAwake
    val aiProviderId = settings.aiProviderId
    val appLanguageId = settings.appLanguageId

    fun setTerminalFontSize(sp: Float) = settings.setTerminalFontSize(sp)
    fun setKeepAwake(on: Boolean) = settings.setKeepAwake(on)
    fun setAiProvider(provider: AiProvider) = settings.setAiProviderId(provider.id)
    fun setAppLanguage(language: AppLanguage) = settings.setAppLanguageId(language.id)

    // ---- AI API keys (never exported) -------------------------------------
    private val aiKeyStore = AiKeyStore(app)
    suspend fun hasApiKey(provider: AiProvider): Boolean = aiKeyStore.has(provider)
    suspend fun saveApiKey(provider: AiProvider, key: String) = aiKeyStore.save(provider, key)
    suspend fun clearApiKey(provider: AiProvider) = aiKeyStore.clear(provider)

    // ---- CloudCone API key + hash. Never exported.
    private val cloudConeStore = CloudConeStore(app)
    suspend fun hasCloudConeKey(): Boolean = cloudConeStore.hasApiKey()
    suspend fun hasCloudConeHash(): Boolean = cloudConeStore.hasApiHash()
    suspend fun saveCloudConeKey(key: String) = cloudConeStore.saveApiKey(key)
    suspend fun saveCloudConeHash(hash: String) = cloudConeStore.saveApiHash(hash)
    suspend fun clearCloudConeKey() = cloudConeStore.clearApiKey()
    suspend fun clearCloudConeHash() = cloudConeStore.clearApiHash()
    suspend fun getCloudConeInstanceId(): String? = cloudConeStore.getInstanceId()
    suspend fun saveCloudConeInstanceId(id: String) = cloudConeStore.saveInstanceId(id)

    /** Fetches the live CloudCone instance list with the stored credentials. */
    suspend fun discoverCloudConeInstances(): CloudConeOutcome<List<CloudConeInstanceSummary>> {
        // Without both the stored key and the hash, this returns an error without making any
        // network call.
        val creds = cloudConeStore.getCredentials() ?: return CloudConeOutcome.Err(R.string.cloudcone_credentials_missing)
        return CloudConeClient.listInstances(creds.apiKey, creds.apiHash)
    }

    // ---- Export -----------------------------------------------------------

    /** Reads all configuration out of Room and writes it, as JSON, to [uri]. */
    suspend fun exportTo(uri: Uri): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val identities = identityDao.getAll()
            // Servers refer to identities by fingerprint in the file. A server whose identityId
            // matches no identity row is exported with a null fingerprint.
            val fingerprintByIdentityId = identities.associate { it.id to it.fingerprint }
            val servers = serverDao.getAll()
            // Indexed by id so each server's jump host coordinates (host/port/user) can be inlined
            // regardless of where the jump host sits in `servers`' order.
            val serverById = servers.associateBy { it.id }
            // Wall-clock time in milliseconds since the epoch, read once so the whole backup
            // carries a single timestamp.
            val exportedAt = System.currentTimeMillis()

            val backup = ConfigBackup.BackupData(
                ConfigBackup.FORMAT_VERSION,
                "0.11.1",
                servers = servers.map { server ->
                    ConfigBackup.BackupServer(
                        name = server.name,
                        host = server.host,
                        port = server.port,
                        username = server.username,
                        authType = server.authType,
                        identityFingerprint = server.identityId?.let(fingerprintByIdentityId::get),
                        sortOrder = server.sortOrder,
                        // The jump host is inlined by its host, port and username rather than by id.
                        jumpHost = server.jumpHostId
                            ?.let(serverById::get)
                            ?.let { ConfigBackup.BackupJumpHost(host = it.host, port = it.port, username = it.username) },
                    )
                },
                snippets = snippetDao.getAll().map { snippet ->
                    ConfigBackup.BackupSnippet(
                        group = snippet.group,
                        title = snippet.title,
                        command = snippet.command,
                        autoRunOnConnect = snippet.autoRunOnConnect,
                        sortOrder = snippet.sortOrder,
                    )
                },
                identities = identities.map { identity ->
                    ConfigBackup.BackupIdentity(
                        name = identity.name,
                        type = identity.type,
                        fingerprint = identity.fingerprint,
                        publicKey = identity.publicKey,
                        comment = identity.comment,
                    )
                },
                exportedAt = exportedAt,
            )

            val text = ConfigBackup.encode(backup)
            // If the resolver returns no stream, error() throws inside runCatching, so the caller
            // gets a failed Result instead of a crash.
            contentResolver.openOutputStream(uri)?.use { out ->
                out.write(text.toByteArray(Charsets.UTF_8))
                out.flush()
            } ?: error("Could not write to the target file")

            // Only counts are logged. Hosts, commands and keys never reach the log.
            SpLog.i(
                "SettingsVM",
                "exported: ${backup.servers.size} servers, ${backup.snippets.size} snippets, " +
                    "${backup.identities.size} identities",
            )
        }
    }

    // ---- Import -----------------------------------------------------------

    /** Reads a backup file from [uri] and imports it into the database. When [replace] is
     *  requested, the stored passwords and keys of every existing server and identity are
     *  cleared first. */
    suspend fun importFrom(uri: Uri, replace: Boolean = false): Result<ConfigBackup.ImportResult> = withContext(Dispatchers.IO) {
        runCatching {
            // A null stream from the resolver is reported as unreadable. Any exception thrown here
            // ends up as a failed Result through runCatching.
            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw ImportError(R.string.misc_import_unreadable)
            // The whole stream has already been read into memory by this point. The limit is
            // 1,048,576 bytes, and the message receives 1,048,576 / 1024 = 1024, which is the
            // limit in KiB.
            if (bytes.size > MAX_IMPORT_BYTES) throw ImportError(R.string.misc_import_too_large, listOf(MAX_IMPORT_BYTES / 1024))

            val backup = ConfigBackup.parse(bytes.toString(Charsets.UTF_8))
            // The backup is parsed before this block, so a malformed file throws before any stored
            // password or key is cleared. The clearing has to run before the import, because it
            // looks up ids from the rows currently in the database, and those rows may be gone
            // once a replacing import has run.
            if (replace) {
                serverDao.getAll().forEach { server ->
                    passwordStore.clear(server.id)
                    keyStore.clear(server.id)
                }
                // Identity keys are cleared by identity id, separately from the per-server keys
                // cleared above.
                identityDao.getAll().forEach { identity ->
                    keyStore.clearIdentity(identity.id)
                }
            }
            // The replace flag is passed on so the database merge follows the same mode as the
            // secret clearing above.
            ConfigBackup.import(db, backup, replace)
        }
    }

    // Needed so [replace] knows which secrets to wipe *before* the DB merge runs.
    private val passwordStore = PasswordStore(app)
    private val keyStore = KeyStore(app)

    companion object {
        /** Largest backup file accepted for import. */
        private const val MAX_IMPORT_BYTES = 1 * 1024 * 1024
    }
}
