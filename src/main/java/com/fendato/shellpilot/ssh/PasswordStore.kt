package com.fendato.shellpilot.ssh

import android.content.Context
import android.content.SharedPreferences

/**
 * 按服务器 id 保存的 SSH 密码，加密落盘。所有方法都是阻塞调用，勿在主线程使用。
 */
class PasswordStore(context: Context) {
    private val appContext = context.applicationContext

    /** 首次创建要读写 Keystore 主密钥，较慢，故延迟到第一次使用。 */
    private val prefs: SharedPreferences by lazy { encryptedPrefs(appContext, "shellpilot_passwords") }

    /** 提前打开加密存储，让第一次连接不必等待。 */
    fun warmUp() {
        prefs.contains("")
    }

    fun get(serverId: Long): String? = prefs.getString(key(serverId), null)

    fun save(serverId: Long, password: String) {
        prefs.edit().putString(key(serverId), password).apply()
    }

    fun clear(serverId: Long) {
        prefs.edit().remove(key(serverId)).apply()
    }

    private fun key(serverId: Long) = "pw_$serverId"
}
