/*
 * Exercises the data layer directly, with no activity launched. It covers backup export and import
 * through SettingsViewModel, rejection of bad backup files, identity import and delete through
 * IdentityViewModel, and LocaleHelper. Each test starts from the fresh database and settings that
 * AppTest resets. Most tests run inside runBlocking, so suspend calls can be asserted in order.
 */
package com.fendato.shellpilot

import android.net.Uri
import com.fendato.shellpilot.data.AppLanguage
import com.fendato.shellpilot.data.ConfigBackup
import com.fendato.shellpilot.data.ImportError
import com.fendato.shellpilot.data.Server
import com.fendato.shellpilot.data.SettingsStore
import com.fendato.shellpilot.data.Snippet
import com.fendato.shellpilot.ssh.KeyStore
import com.fendato.shellpilot.ssh.PasswordStore
import com.fendato.shellpilot.ssh.SshKeyUtils
import com.fendato.shellpilot.ui.IdentityViewModel
import com.fendato.shellpilot.ui.settings.SettingsViewModel
import com.fendato.shellpilot.util.LocaleHelper
import java.io.File
import java.io.StringWriter
import java.security.KeyPairGenerator
import kotlinx.coroutines.runBlocking
import org.bouncycastle.openssl.jcajce.JcaMiscPEMGenerator
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DataTest : AppTest() {

    /**
     * The name becomes the temp file's suffix; with no text the file is left empty, to serve as an
     * export target.
     */
    private fun file(name: String, text: String? = null): Uri =
        Uri.fromFile(File.createTempFile("backup", name).apply { if (text != null) writeText(text) })

    @Test fun exportThenReplaceImportKeepsConfigAndDropsSecrets() = runBlocking {
        val ids = IdentityViewModel(app)
        val identity = ids.generateIdentity("deploy", null).getOrThrow()
        val jumpId = db.serverDao().upsert(Server(name = "jump", host = "j.example", username = "u", identityId = identity.id, authType = "key"))
        val targetId = db.serverDao().upsert(Server(name = "target", host = "t.example", username = "u", jumpHostId = jumpId))
        PasswordStore(app).save(targetId, "pw")
        db.snippetDao().upsert(Snippet(title = "up", command = "uptime", group = "ops"))
        val settings = SettingsViewModel(app)
        val uri = file(".json")
        settings.exportTo(uri).getOrThrow()
        // The export must carry neither the stored password nor any private-key PEM text.
        assertTrue(File(uri.path!!).readText().let { "pw" !in it && "PRIVATE" !in it })

        // Replacing with the file's two servers recreates them; ids may change, so the jump link
        // and the identity are checked by name and fingerprint.
        val replaced = settings.importFrom(uri, replace = true).getOrThrow()
        assertEquals(2, replaced.serversImported)
        val servers = db.serverDao().getAll().associateBy { it.name }
        assertEquals(servers["jump"]!!.id, servers["target"]!!.jumpHostId)
        assertEquals(identity.fingerprint, db.identityDao().getById(servers["jump"]!!.identityId!!)!!.fingerprint)
        assertEquals(listOf("uptime"), db.snippetDao().getAll().map { it.command })
        // Secrets stored before the replace are not found under their old ids afterwards.
        assertNull(PasswordStore(app).get(targetId))
        assertNull(KeyStore(app).getIdentity(identity.id))

        // Merging the same file again imports nothing: both servers, the snippet and the identity
        // count as skipped.
        val merged = settings.importFrom(uri).getOrThrow()
        assertEquals(listOf(0, 2, 0, 1, 0, 1), merged.run { listOf(serversImported, serversSkipped, snippetsImported, snippetsSkipped, identitiesImported, identitiesSkipped) })
    }

    @Test fun importRejectsBadFiles() = runBlocking {
        // A failure that is not an ImportError would throw ClassCastException here and fail the
        // test.
        fun err(json: String) = runCatching { ConfigBackup.parse(json) }.exceptionOrNull() as ImportError
        assertEquals(R.string.misc_import_error_invalid_json, err("{nope").messageRes)
        assertEquals(R.string.misc_import_error_not_backup, err("""{"servers":[]}""").messageRes)
        assertEquals(R.string.misc_import_error_version_too_new, err("""{"formatVersion":99}""").messageRes)
        // One byte over 1 MiB (1,048,577 spaces) is refused for its size rather than reported as
        // invalid JSON.
        val big = SettingsViewModel(app).importFrom(file(".json", " ".repeat(1024 * 1024 + 1))).exceptionOrNull() as ImportError
        assertEquals(R.string.misc_import_too_large, big.messageRes)
    }

    @Test fun identitiesImportWithPassphraseRefuseDuplicatesAndInUseDelete() = runBlocking {
        val kp = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        // An RSA key written as a PEM encrypted with AES-128-CBC under a known passphrase.
        val pem = StringWriter().also { w ->
            JcaPEMWriter(w).use { it.writeObject(JcaMiscPEMGenerator(kp, JcePEMEncryptorBuilder("AES-128-CBC").build("hunter2".toCharArray()))) }
        }.toString()
        val ids = IdentityViewModel(app)
        // Both a wrong and a missing passphrase fail; the wrong one names the passphrase in its
        // message.
        assertTrue(ids.importIdentity(pem, "wrong", "a", null).exceptionOrNull()!!.message!!.contains("passphrase"))
        assertTrue(ids.importIdentity(pem, null, "a", null).isFailure)
        val imported = ids.importIdentity(pem, "hunter2", "", null).getOrThrow()
        assertEquals("rsa", imported.type)
        // The key store keeps the PEM as given, still encrypted, paired with its passphrase.
        assertEquals(pem to "hunter2", KeyStore(app).getIdentity(imported.id))
        // The same key is refused a second time even under another name.
        assertTrue(ids.importIdentity(pem, "hunter2", "again", null).isFailure)
        assertTrue(runCatching { SshKeyUtils.parsePrivateKey("hello", null) }.isFailure)

        val gen = SshKeyUtils.generateEd25519()
        assertEquals(gen.fingerprint, SshKeyUtils.parsePrivateKey(gen.pem, null).fingerprint)
        db.serverDao().upsert(Server(name = "user", host = "h", username = "u", identityId = imported.id, authType = "key"))
        // Deleting an identity that a server uses fails with a message naming that server, and the
        // identity stays.
        assertTrue(ids.deleteIdentity(imported).exceptionOrNull()!!.message!!.contains("user"))
        assertEquals(1, db.identityDao().getAll().size)
    }

    @Test fun languageSettingWrapsTheContext() {
        SettingsStore.get(app).setAppLanguageId(AppLanguage.CHINESE.id)
        assertEquals("取消", LocaleHelper.wrap(app).getString(R.string.common_cancel))
        SettingsStore.get(app).setAppLanguageId(AppLanguage.SYSTEM.id)
        // Following the system returns the very same Context, not a wrapped copy.
        assertTrue(LocaleHelper.wrap(app) === app)
    }
}
