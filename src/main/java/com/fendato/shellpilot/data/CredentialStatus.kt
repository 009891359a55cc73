package com.fendato.shellpilot.data

import com.fendato.shellpilot.ssh.KeyStore

/**
 * IDs of key-authenticated servers whose stored credential can no longer be loaded.
 */
suspend fun missingCredentialServerIds(
    db: ShellPilotDatabase,
    keyStore: KeyStore,
): Set<Long> = db.serverDao().getAll()
    .filter { it.authType == "key" && keyStore.getForServer(it.identityId, it.id) == null }
    .map { it.id }
    .toSet()

/**
 * IDs of identities whose key material can no longer be loaded.
 */
suspend fun missingKeyIdentityIds(
    db: ShellPilotDatabase,
    keyStore: KeyStore,
): Set<Long> = db.identityDao().getAll()
    .filter { keyStore.getIdentity(it.id) == null }
    .map { it.id }
    .toSet()
