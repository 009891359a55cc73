/*
 * Manages SSH identities, keeping each identity's metadata as a database row and its private key
 * in KeyStore under the row's id. Import, generate and claim-from-servers all follow one path:
 * parse the key, check its fingerprint against existing rows, insert the row to get an id, save
 * the key under that id, then bump keysSaved. The init collector recomputes missingKeyIds whenever
 * the identity list or keysSaved changes, so the set catches up once a key is saved. Deletion is
 * refused while any server references the identity.
 */
package com.fendato.shellpilot.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fendato.shellpilot.R
import com.fendato.shellpilot.data.Identity
import com.fendato.shellpilot.data.IdentityDao
import com.fendato.shellpilot.data.ServerDao
import com.fendato.shellpilot.data.ShellPilotDatabase
import com.fendato.shellpilot.data.missingKeyIdentityIds
import com.fendato.shellpilot.ssh.KeyStore
import com.fendato.shellpilot.ssh.SshKeyUtils
import com.fendato.shellpilot.util.SpLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class IdentityViewModel(app: Application) : AndroidViewModel(app) {

    private val db = ShellPilotDatabase.get(app)
    private val identityDao: IdentityDao = db.identityDao()
    private val serverDao: ServerDao = db.serverDao()
    private val keyStore = KeyStore(app)

    /** Observes all stored identities. */
    val identities: StateFlow<List<Identity>> = identityDao.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Written only by the init collector and starts empty, so no identity is listed as missing
     * before the first check runs.
     */
    private val _missingKeyIds = MutableStateFlow<Set<Long>>(emptySet())
    val missingKeyIds: StateFlow<Set<Long>> = _missingKeyIds.asStateFlow()

    /** Counts keys saved: a new row is listed before its key is stored, so each save recomputes the set. */
    private val keysSaved = MutableStateFlow(0)

    init {
        // Recompute which identities lack a stored key whenever the identity list changes or a key is saved.
        viewModelScope.launch(Dispatchers.IO) {
            // Both inputs are StateFlows with initial values, so combine fires at once; the values
            // themselves are ignored and each emission just triggers a recount on Dispatchers.IO.
            combine(identities, keysSaved) { _, _ -> }.collect {
                _missingKeyIds.value = missingKeyIdentityIds(db, keyStore)
            }
        }
    }

    /** Parses and imports a PEM private key. Returns the created Identity on success. */
    suspend fun importIdentity(
        pem: String,
        passphrase: String?,
        name: String,
        comment: String?,
    ): Result<Identity> = withContext(Dispatchers.Default) {
        // runCatching turns parse errors, the duplicate check below and DAO failures into
        // Result.failure for the caller.
        runCatching {
            val parsed = SshKeyUtils.parsePrivateKey(pem, passphrase)
            // Duplicates are found by fingerprint alone, so the same key imported under another
            // name or passphrase fails with the existing identity's name in the message.
            val existing = identityDao.getByFingerprint(parsed.fingerprint)
            if (existing != null) {
                throw IllegalStateException(
                    getApplication<Application>().getString(R.string.home_key_already_exists, existing.name),
                )
            }
            val identity = Identity(
                name = name.ifBlank { defaultName(parsed.type, parsed.fingerprint) },
                type = parsed.type,
                fingerprint = parsed.fingerprint,
                publicKey = parsed.publicKeyLine,
                comment = comment.orEmpty(),
                createdAt = System.currentTimeMillis(),
            )
            // The row must be inserted first because the key is stored under the id that insert
            // returns.
            val id = identityDao.insert(identity)
            keyStore.saveIdentity(id, pem, passphrase)
            // The insert alone can re-emit identities before the key is saved, so this bump reruns
            // the missing-key check once the key exists.
            keysSaved.update { it + 1 }
            SpLog.i("IdentityVM", "imported identity $id (${parsed.type})")
            // Re-reads the row so the returned Identity carries the id assigned by insert.
            identityDao.getById(id)!!
        }
    }

    /** Generates a fresh Ed25519 keypair and stores it. */
    suspend fun generateIdentity(name: String, comment: String?): Result<Identity> =
        withContext(Dispatchers.Default) {
            runCatching {
                val gen = SshKeyUtils.generateEd25519()
                // Round-trip check: the generated PEM is parsed back and must give the same
                // fingerprint that generateEd25519 reported, before anything is written.
                val parsed = SshKeyUtils.parsePrivateKey(gen.pem, null)
                if (parsed.fingerprint != gen.fingerprint) {
                    error(getApplication<Application>().getString(R.string.home_key_self_check_failed))
                }
                val identity = Identity(
                    name = name.ifBlank { defaultName("ed25519", gen.fingerprint) },
                    type = "ed25519",
                    fingerprint = gen.fingerprint,
                    publicKey = gen.publicKeyLine,
                    comment = comment.orEmpty(),
                    createdAt = System.currentTimeMillis(),
                )
                val id = identityDao.insert(identity)
                keyStore.saveIdentity(id, gen.pem, null)
                keysSaved.update { it + 1 }
                SpLog.i("IdentityVM", "generated identity $id (ed25519)")
                identityDao.getById(id)!!
            }
        }

    /** Updates name and comment for an existing identity. */
    fun rename(identity: Identity, name: String, comment: String) {
        viewModelScope.launch {
            // copy keeps the id and other fields so update hits the same row; the coroutine
            // returns nothing to the caller.
            identityDao.update(identity.copy(name = name, comment = comment))
        }
    }

    /** Deletes an identity. Fails if any server still references it. */
    suspend fun deleteIdentity(identity: Identity): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                // The names of the referencing servers go into the error message, joined by
                // commas.
                val users = serverDao.getByIdentityId(identity.id)
                if (users.isNotEmpty()) {
                    throw IllegalStateException(
                        getApplication<Application>().getString(
                            R.string.home_identity_in_use,
                            users.joinToString(", ") { it.name },
                        ),
                    )
                }
                // The stored key is cleared before the row is deleted.
                keyStore.clearIdentity(identity.id)
                identityDao.delete(identity)
                SpLog.i("IdentityVM", "deleted identity ${identity.id}")
            }
        }

    /**
     * Imports the keys stored per server into the identity pool.
     * Keys whose fingerprint already exists as an identity are skipped.
     */
    suspend fun claimFromServers(): ClaimResult = withContext(Dispatchers.Default) {
        val servers = serverDao.getAll()
        val serverById = servers.associateBy { it.id }

        val stored = keyStore.allServerKeys()
        var imported = 0
        var skipped = 0
        val failed = mutableListOf<String>()

        // Each stored entry destructures to server id, PEM and passphrase.
        for ((serverId, pem, pw) in stored) {
            // A key whose server row no longer exists gets a fallback name built from its server
            // id.
            val srvName = serverById[serverId]?.name
                ?: getApplication<Application>().getString(R.string.home_claim_server_fallback, serverId)
            val parsed = try {
                SshKeyUtils.parsePrivateKey(pem, pw)
            } catch (e: Exception) {
                // A parse failure is recorded and the loop moves on; the message is cut to 40
                // characters, or "Parse failed" when there is none.
                failed.add("$srvName: ${e.message?.take(40) ?: "Parse failed"}")
                continue
            }
            val existing = identityDao.getByFingerprint(parsed.fingerprint)
            // Each insert happens before the next lookup, so two servers sharing one key give one
            // import and one skip.
            if (existing != null) {
                skipped++
                continue
            }
            val identity = Identity(
                name = srvName,
                type = parsed.type,
                fingerprint = parsed.fingerprint,
                publicKey = parsed.publicKeyLine,
                comment = getApplication<Application>().getString(R.string.home_claim_imported_comment, srvName),
                createdAt = System.currentTimeMillis(),
            )
            val id = identityDao.insert(identity)
            // The key is copied into the identity slot; this loop does not remove the per-server
            // entry.
            keyStore.saveIdentity(id, pem, pw)
            keysSaved.update { it + 1 }
            imported++
        }

        SpLog.i("IdentityVM", "claim: imported=$imported skipped=$skipped failed=${failed.size}")
        ClaimResult(imported, skipped, failed)
    }

    /**
     * For example, type "ed25519" and a fingerprint ending "AbCdEfGh" give "ed25519 · AbCdEfGh".
     */
    private fun defaultName(type: String, fingerprint: String): String =
        "$type \u00b7 ${fingerprint.takeLast(8)}"
}
