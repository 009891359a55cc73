package com.fendato.shellpilot.ssh

import android.content.Context

/**
 * 已信任的主机密钥指纹，按 host:port 存放。指纹是公开信息，普通 SharedPreferences 即可。
 */
class KnownHostsStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("known_hosts", Context.MODE_PRIVATE)

    fun get(host: String, port: Int): String? = prefs.getString(key(host, port), null)

    fun save(host: String, port: Int, fingerprint: String) {
        prefs.edit().putString(key(host, port), fingerprint).apply()
    }

    fun remove(host: String, port: Int) {
        prefs.edit().remove(key(host, port)).apply()
    }

    private fun key(host: String, port: Int) = "${host.lowercase()}:$port"
}
