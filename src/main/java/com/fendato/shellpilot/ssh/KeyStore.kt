package com.fendato.shellpilot.ssh

import android.content.Context
import android.content.SharedPreferences

/**
 * 私钥（PEM 文本 + 可选口令），按服务器和按身份分别加密保存。阻塞调用，勿在主线程使用。
 */
class KeyStore(context: Context) {
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences by lazy { encryptedPrefs(appContext, "shellpilot_keys") }

    /** 服务器指定了身份时用身份的密钥，否则用为该服务器单独保存的密钥；都没有返回 null。 */
    fun getForServer(identityId: Long?, serverId: Long): Pair<String, String?>? =
        if (identityId != null) getIdentity(identityId) else read(SERVER, serverId)

    fun getIdentity(id: Long): Pair<String, String?>? = read(IDENTITY, id)

    fun saveForServer(serverId: Long, pem: String, passphrase: String?) = write(SERVER, serverId, pem, passphrase)

    fun saveIdentity(id: Long, pem: String, passphrase: String?) = write(IDENTITY, id, pem, passphrase)

    fun clear(serverId: Long) = remove(SERVER, serverId)

    fun clearIdentity(id: Long) = remove(IDENTITY, id)

    /** 全部按服务器保存的密钥：(serverId, pem, passphrase) */
    fun allServerKeys(): List<Triple<Long, String, String?>> =
        prefs.all.keys.filter { it.startsWith("${SERVER}_pem_") }
            .mapNotNull { it.removePrefix("${SERVER}_pem_").toLongOrNull() }
            .sorted()
            .mapNotNull { id -> read(SERVER, id)?.let { (pem, pass) -> Triple(id, pem, pass) } }

    private fun read(kind: String, id: Long): Pair<String, String?>? {
        val pem = prefs.getString("${kind}_pem_$id", null) ?: return null
        return pem to prefs.getString("${kind}_pass_$id", null)
    }

    private fun write(kind: String, id: Long, pem: String, passphrase: String?) {
        prefs.edit().putString("${kind}_pem_$id", pem).apply {
            if (passphrase.isNullOrEmpty()) remove("${kind}_pass_$id") else putString("${kind}_pass_$id", passphrase)
        }.apply()
    }

    private fun remove(kind: String, id: Long) {
        prefs.edit().remove("${kind}_pem_$id").remove("${kind}_pass_$id").apply()
    }

    private companion object {
        const val SERVER = "server"
        const val IDENTITY = "identity"
    }
}
