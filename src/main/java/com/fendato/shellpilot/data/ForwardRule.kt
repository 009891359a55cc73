/*
 * Room row pairing a local port with a remote host and port under one serverId, plus an enabled
 * flag.
 */
package com.fendato.shellpilot.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "forward_rules")
data class ForwardRule(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val type: String,
    val localPort: Int,
    val remoteHost: String,
    val remotePort: Int,
    val serverId: Long,
    val enabled: Boolean
) {
    /**
     * Values for type; the column is a plain string, so other values are not rejected.
     */
    companion object {
        const val TYPE_LOCAL = "LOCAL"
        const val TYPE_REMOTE = "REMOTE"
        const val TYPE_DYNAMIC = "DYNAMIC"
    }
}
