/*
 * Records each server's last connection time in SharedPreferences, keyed by the id as text, and
 * mirrors it in a StateFlow. The map loads from disk once at construction. record and clear write
 * with apply and then replace the map, so collectors see the change at once.
 */
package com.fendato.shellpilot.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LastConnectedStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Declared after prefs because loadAll reads it while initializing.
     */
    private val _lastConnected = MutableStateFlow(loadAll())
    // serverId -> 上次連線的 epoch millis；不在 Room
    val lastConnected: StateFlow<Map<Long, Long>> = _lastConnected.asStateFlow()

    fun record(serverId: Long, atMillis: Long = System.currentTimeMillis()) {
        prefs.edit().putLong(serverId.toString(), atMillis).apply()
        _lastConnected.value = _lastConnected.value + (serverId to atMillis)
    }

    fun clear(serverId: Long) {
        prefs.edit().remove(serverId.toString()).apply()
        _lastConnected.value = _lastConnected.value - serverId
    }

    private fun loadAll(): Map<Long, Long> = prefs.all.mapNotNull { (key, value) ->
        val id = key.toLongOrNull() ?: return@mapNotNull null
        // Values that are not Long are skipped.
        val time = value as? Long ?: return@mapNotNull null
        id to time
    }.toMap()

    companion object {
        private const val PREFS_NAME = "last_connected"
    }
}
