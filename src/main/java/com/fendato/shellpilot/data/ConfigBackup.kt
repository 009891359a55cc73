package com.fendato.shellpilot.data

import android.content.Context
import androidx.room.withTransaction
import com.fendato.shellpilot.R
import com.fendato.shellpilot.util.SpLog
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * Configuration backup — export/import servers, snippets and identities as JSON.
 *
 * Security model:
 * - NO credentials are ever exported (passwords, keys)
 * - Private key material is NEVER exported — only public keys and
 *   fingerprints for reference
 * - Servers reference their identity by fingerprint; on import the
 *   fingerprint is matched against local identities.
 * - Only connection configs (name/host/port/username/authType/sortOrder)
 *   are part of the schema.
 */
object ConfigBackup {

    /**
     * parse rejects any backup whose formatVersion is greater than this value.
     */
    const val FORMAT_VERSION = 2

    // ── Schema ────────────────────────────────────────────────────────────────

    data class BackupData(
        val formatVersion: Int,
        val appVersion: String,
        val exportedAt: Long,
        val servers: List<BackupServer>,
        val snippets: List<BackupSnippet>,
        val identities: List<BackupIdentity>,
    )

    data class BackupServer(
        val name: String,
        val host: String,
        val port: Int,
        val username: String,
        val authType: String,
        val identityFingerprint: String?,  // null = no key, non-null = key was attached
        val sortOrder: Int,
        /** Jump host (ProxyJump), referenced by (host, port, username).
         *  Null = direct connection. NO credential included. */
        val jumpHost: BackupJumpHost? = null,
    )

    data class BackupJumpHost(
        val host: String,
        val port: Int,
        val username: String,
    )

    data class BackupSnippet(
        val group: String,
        val title: String,
        val command: String,
        val autoRunOnConnect: Boolean,
        val sortOrder: Int,
    )

    data class BackupIdentity(
        val name: String,
        val type: String,
        val fingerprint: String,
        val publicKey: String,
        val comment: String,
    )

    // ── Stats returned from import ────────────────────────────────────────────

    data class ImportResult(
        val serversImported: Int,
        val serversSkipped: Int,
        val snippetsImported: Int,
        val snippetsSkipped: Int,
        val identitiesImported: Int,
        val identitiesSkipped: Int,
        /** True when the import wiped the previous local config first
         *  (replace-import). */
        val replaced: Boolean = false,
    ) {
        fun summary(context: Context): String = buildString {
            if (replaced) {
                append(context.getString(R.string.misc_import_replaced)).append("\n")
            }
            append(context.getString(R.string.misc_import_servers, serversImported))
            // The skipped suffix is appended only when at least one item was skipped.
            if (serversSkipped > 0) append(context.getString(R.string.misc_import_skipped, serversSkipped))
            append("\n")
            append(context.getString(R.string.misc_import_snippets, snippetsImported))
            if (snippetsSkipped > 0) append(context.getString(R.string.misc_import_skipped, snippetsSkipped))
            append("\n")
            append(context.getString(R.string.misc_import_identities, identitiesImported))
            if (identitiesSkipped > 0) append(context.getString(R.string.misc_import_skipped, identitiesSkipped))
            // The no-credentials note is shown only when servers or identities were added, since
            // snippets carry no credentials.
            if (serversImported > 0 || identitiesImported > 0) {
                append("\n\n")
                append(context.getString(R.string.misc_import_no_credentials_note))
            }
        }
    }

    // ── Export ────────────────────────────────────────────────────────────────

    fun encode(data: BackupData): String {
        val root = JSONObject().apply {
            put("formatVersion", data.formatVersion)
            put("appVersion", data.appVersion)
            put("exportedAt", data.exportedAt)

            val serversArr = JSONArray()
            for (s in data.servers) {
                val o = JSONObject().apply {
                    put("name", s.name)
                    put("host", s.host)
                    put("port", s.port)
                    put("username", s.username)
                    put("authType", s.authType)
                    // The field is omitted when null. parse treats a missing or blank value as
                    // null, so the two directions agree.
                    if (s.identityFingerprint != null) put("identityFingerprint", s.identityFingerprint)
                    // Jump host config (no credentials)
                    if (s.jumpHost != null) {
                        put("jumpHost", JSONObject().apply {
                            put("host", s.jumpHost.host)
                            put("port", s.jumpHost.port)
                            put("username", s.jumpHost.username)
                        })
                    }
                    put("sortOrder", s.sortOrder)
                }
                serversArr.put(o)
            }
            put("servers", serversArr)

            val snippetsArr = JSONArray()
            for (s in data.snippets) {
                val o = JSONObject().apply {
                    put("group", s.group)
                    put("title", s.title)
                    put("command", s.command)
                    put("autoRunOnConnect", s.autoRunOnConnect)
                    put("sortOrder", s.sortOrder)
                }
                snippetsArr.put(o)
            }
            put("snippets", snippetsArr)

            val identitiesArr = JSONArray()
            for (i in data.identities) {
                val o = JSONObject().apply {
                    put("name", i.name)
                    put("type", i.type)
                    put("fingerprint", i.fingerprint)
                    put("publicKey", i.publicKey)
                    put("comment", i.comment)
                }
                identitiesArr.put(o)
            }
            put("identities", identitiesArr)
        }
        // Pretty-printed with an indent of 2 spaces per level.
        return root.toString(2)
    }

    // ── Import parsing ────────────────────────────────────────────────────────

    /**
     * Parse a ShellPilot backup JSON string and return the structured data.
     * Performs validation and version compatibility checks.
     */
    fun parse(json: String): BackupData {
        val root = try {
            JSONObject(json)
        } catch (e: JSONException) {
            // Any malformed JSON is reported as the invalid-JSON ImportError.
            throw ImportError(R.string.misc_import_error_invalid_json)
        }

        // A missing or non-numeric formatVersion reads as -1, and so does any negative value; all
        // of these are treated as not a backup.
        val formatVersion = root.optInt("formatVersion", -1)
        if (formatVersion < 0) throw ImportError(R.string.misc_import_error_not_backup)
        // Only versions newer than FORMAT_VERSION are rejected. Older files parse, with absent
        // fields falling back to defaults.
        if (formatVersion > FORMAT_VERSION) {
            throw ImportError(R.string.misc_import_error_version_too_new, listOf(formatVersion))
        }

        val servers = mutableListOf<BackupServer>()
        val serversArr = root.optJSONArray("servers")
        if (serversArr != null) {
            for (i in 0 until serversArr.length()) {
                // Entries that are not JSON objects are dropped silently and are not counted as
                // skipped.
                val o = serversArr.optJSONObject(i) ?: continue
                val host = o.optString("host", "").trim()
                val username = o.optString("username", "").trim()
                // Entries with a blank host or username are dropped here, before import, so they
                // never show up in the skipped counts.
                if (host.isBlank() || username.isBlank()) continue
                servers += BackupServer(
                    name = o.optString("name", "").ifBlank { "$username@$host" },
                    host = host,
                    port = o.optInt("port", 22).takeIf { it in 1..65535 } ?: 22,
                    username = username,
                    authType = o.optString("authType", "password").takeIf {
                        it == "password" || it == "key"
                    } ?: "password",
                    identityFingerprint = o.optString("identityFingerprint", "").takeIf { it.isNotBlank() },
                    sortOrder = o.optInt("sortOrder", 0),
                    jumpHost = o.optJSONObject("jumpHost")?.let { j ->
                        val jhHost = j.optString("host", "").trim()
                        val jhUser = j.optString("username", "").trim()
                        // A jump host with a blank host or username is dropped, leaving the server
                        // as a direct connection.
                        if (jhHost.isNotBlank() && jhUser.isNotBlank()) {
                            BackupJumpHost(
                                host = jhHost,
                                port = j.optInt("port", 22).takeIf { it in 1..65535 } ?: 22,
                                username = jhUser,
                            )
                        } else null
                    },
                )
            }
        }

        val snippets = mutableListOf<BackupSnippet>()
        val snippetsArr = root.optJSONArray("snippets")
        if (snippetsArr != null) {
            for (i in 0 until snippetsArr.length()) {
                val o = snippetsArr.optJSONObject(i) ?: continue
                val title = o.optString("title", "").trim()
                // Blank titles are dropped. The group is kept as given, untrimmed; only the dedup
                // key trims it.
                if (title.isBlank()) continue
                snippets += BackupSnippet(
                    group = o.optString("group", ""),
                    title = title,
                    command = o.optString("command", ""),
                    autoRunOnConnect = o.optBoolean("autoRunOnConnect", false),
                    sortOrder = o.optInt("sortOrder", 0),
                )
            }
        }

        val identities = mutableListOf<BackupIdentity>()
        val identitiesArr = root.optJSONArray("identities")
        if (identitiesArr != null) {
            for (i in 0 until identitiesArr.length()) {
                val o = identitiesArr.optJSONObject(i) ?: continue
                val fingerprint = o.optString("fingerprint", "").trim()
                if (fingerprint.isBlank()) continue
                identities += BackupIdentity(
                    name = o.optString("name", "").ifBlank {
                        // Fallback name built from the type and the last 8 fingerprint characters.
                        // For example, type "ed25519" with a fingerprint ending "ab12cd34" gives
                        // "ed25519 · ab12cd34". A missing type shows as "key" here, but the stored
                        // type stays "".
                        o.optString("type", "key") + " · " + fingerprint.takeLast(8)
                    },
                    type = o.optString("type", ""),
                    fingerprint = fingerprint,
                    publicKey = o.optString("publicKey", ""),
                    comment = o.optString("comment", ""),
                )
            }
        }

        return BackupData(
            formatVersion = formatVersion,
            appVersion = root.optString("appVersion", ""),
            exportedAt = root.optLong("exportedAt", 0L),
            servers = servers,
            snippets = snippets,
            identities = identities,
        )
    }

    // ── Import application ────────────────────────────────────────────────────

    /**
     * Apply a parsed backup to the local database inside one transaction.
     *
     * With [replace] = false the import MERGES: items whose identity already
     * exists (server key host+port+user / snippet key group+title / identity
     * fingerprint) are skipped. With [replace] = true the local configuration
     * is wiped first (servers, snippets, identities, forward rules) and the
     * backup is applied onto a clean slate.
     */
    suspend fun `import`(
        db: ShellPilotDatabase,
        backup: BackupData,
        replace: Boolean = false,
    ): ImportResult {
        val serverDao = db.serverDao()
        val snippetDao = db.snippetDao()
        val identityDao = db.identityDao()

        // The wipe and all inserts share one transaction, so a failure part-way rolls back
        // everything, including the replace-mode deletes.
        return db.withTransaction {
            var serversImported = 0
            var serversSkipped = 0
            var snippetsImported = 0
            var snippetsSkipped = 0
            var identitiesImported = 0
            var identitiesSkipped = 0

            // Replace mode wipes the previous local config first, forward
            // rules included, since they reference server ids.
            if (replace) {
                // Forward rules reference server ids, so they are cleared together with the
                // servers.
                serverDao.deleteAll()
                snippetDao.deleteAll()
                identityDao.deleteAll()
                db.forwardRuleDao().deleteAll()
            }

            // 1. Import identities (by fingerprint)
            for (bi in backup.identities) {
                // Reads inside the same transaction, so a fingerprint repeated later in the file
                // finds the row just inserted and is counted as skipped.
                val exists = identityDao.getByFingerprint(bi.fingerprint) != null
                if (exists) { identitiesSkipped++; continue }
                identityDao.insert(Identity(
                    name = bi.name,
                    type = bi.type,
                    fingerprint = bi.fingerprint,
                    publicKey = bi.publicKey,
                    comment = bi.comment,
                    createdAt = System.currentTimeMillis(),
                ))
                identitiesImported++
            }

            // 2. Import servers (by normalized host+port+user key)
            //
            // All new servers are inserted first (so they get IDs).
            // Jump-host references are then resolved in a second pass once
            // all servers have been created — this handles the case where
            // a server's jump host is defined later in the backup file.
            val existingServers = serverDao.getAll()
                .map { serverKey(it.host, it.port, it.username) }
                .toMutableSet()
            // Maps server key -> local server ID for jump host resolution
            val importedServerIds = mutableMapOf<Triple<String, Int, String>, Long>()

            // First pass: insert all new servers, recording their IDs.
            for (bs in backup.servers) {
                // Matching uses serverKey, so host case and surrounding spaces are ignored.
                // "Example.com" and "example.com" with the same port and user are the same server.
                if (serverKey(bs.host, bs.port, bs.username) in existingServers) { serversSkipped++; continue }
                val identityId = if (bs.identityFingerprint != null) {
                    // Runs after step 1, so fingerprints of identities from this same backup
                    // match. An unknown fingerprint gives a null identityId and the server is
                    // imported without a key.
                    identityDao.getByFingerprint(bs.identityFingerprint)?.id
                } else null
                // The returned value is stored as the server's local id for the jump host pass.
                val newId = serverDao.upsert(Server(
                    name = bs.name,
                    host = bs.host,
                    port = bs.port,
                    username = bs.username,
                    authType = bs.authType,
                    credential = "",
                    identityId = identityId,
                    sortOrder = bs.sortOrder,
                ))
                importedServerIds[serverKey(bs.host, bs.port, bs.username)] = newId
                // Adding the key here makes a later entry with the same host, port and user in the
                // same file count as skipped instead of creating a duplicate.
                existingServers += serverKey(bs.host, bs.port, bs.username)
                serversImported++
            }

            // Second pass: resolve jump host references now that all servers
            // exist. We look up each jump host by its key in the current DB —
            // which includes servers imported in the first pass as well as
            // servers that already existed.
            if (importedServerIds.isNotEmpty()) {
                // The lookup is built after the first pass, so a jump host listed later in the
                // file than the server using it still resolves, as does one that already existed
                // locally.
                val allServers = serverDao.getAll()
                // If several local servers share a key, associate keeps the last one, so the jump
                // host resolves to that row.
                val lookup = allServers.associate {
                    serverKey(it.host, it.port, it.username) to it.id
                }
                for (bs in backup.servers) {
                    val jh = bs.jumpHost ?: continue
                    // Only servers inserted by this import get a jump host assigned; servers
                    // skipped as already existing keep whatever jump host they had locally.
                    val targetId = importedServerIds[serverKey(bs.host, bs.port, bs.username)] ?: continue
                    val jhId = lookup[serverKey(jh.host, jh.port, jh.username)] ?: continue
                    // A server naming itself as its jump host is left as a direct connection.
                    if (targetId == jhId) continue // jump server == self
                    val targetServer = serverDao.getById(targetId)
                    // Writes only when the jump host actually changes, so an unchanged row is not
                    // rewritten.
                    if (targetServer != null && targetServer.jumpHostId != jhId) {
                        serverDao.update(targetServer.copy(jumpHostId = jhId))
                    }
                }
            }

            // 3. Import snippets (by group+title key)
            val existingSnippets = snippetDao.getAll()
                .map { snippetKey(it.group, it.title) }
                .toMutableSet()
            for (bs in backup.snippets) {
                if (snippetKey(bs.group, bs.title) in existingSnippets) { snippetsSkipped++; continue }
                snippetDao.upsert(Snippet(
                    title = bs.title,
                    command = bs.command,
                    group = bs.group,
                    autoRunOnConnect = bs.autoRunOnConnect,
                    sortOrder = bs.sortOrder,
                ))
                // Same in-file duplicate guard as for servers. The key trims group and title, so "
                // ops" and "ops" match.
                existingSnippets += snippetKey(bs.group, bs.title)
                snippetsImported++
            }

            SpLog.i("ConfigBackup", "import" +
                (if (replace) " (replace)" else "") +
                ": servers +$serversImported/~$serversSkipped, " +
                "snippets +$snippetsImported/~$snippetsSkipped, " +
                "identities +$identitiesImported/~$identitiesSkipped")

            ImportResult(
                serversImported = serversImported,
                serversSkipped = serversSkipped,
                snippetsImported = snippetsImported,
                snippetsSkipped = snippetsSkipped,
                identitiesImported = identitiesImported,
                identitiesSkipped = identitiesSkipped,
                replaced = replace,
            )
        }
    }

    /** Server identity key: trimmed, lower-cased host + port + trimmed username. */
    private fun serverKey(host: String, port: Int, username: String): Triple<String, Int, String> =
        Triple(host.trim().lowercase(Locale.ROOT), port, username.trim())

    /** Snippet identity key: trimmed group + trimmed title. */
    private fun snippetKey(group: String, title: String): Pair<String, String> =
        group.trim() to title.trim()
}
