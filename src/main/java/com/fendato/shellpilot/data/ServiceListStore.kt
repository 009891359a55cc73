/*
 * Stores a per-server list of unit names in SharedPreferences as one newline-joined string under a
 * key per server id. It falls back to DEFAULT_UNITS when nothing is stored.
 */
package com.fendato.shellpilot.data

import android.content.Context
import android.content.SharedPreferences

class ServiceListStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getUnits(serverId: Long): List<String> {
        val raw = prefs.getString(key(serverId), null) ?: return DEFAULT_UNITS
        // Entries are trimmed and blank ones dropped, so "a\n\n b " reads back as [a, b].
        return raw.split("\n")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    fun setUnits(serverId: Long, units: List<String>) {
        prefs.edit().putString(key(serverId), units.joinToString("\n")).apply()
    }

    private fun key(serverId: Long): String = "srv_$serverId"

    companion object {
        private const val PREFS_NAME = "service_lists"
        val DEFAULT_UNITS = listOf("xray", "nginx", "hysteria-server", "sshd")
        // 吻合 systemd unit 命名的安全字元集；拒絕空白 / 分號 / 反引號 / `$(` / 換行等
        private val UNIT_NAME_REGEX = Regex("^[A-Za-z0-9_@.\\-]+$")

        /**
         * Accepts 1 to 128 characters from the allowed set; "nginx.service" passes, "a b" fails.
         */
        fun isValidUnitName(name: String): Boolean =
            name.isNotBlank() && name.length <= 128 && UNIT_NAME_REGEX.matches(name)
    }
}
