/*
 * Room row for a saved server. It defaults to password auth with an empty credential, and
 * identityId optionally refers to an Identity id.
 */
package com.fendato.shellpilot.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "servers")
data class Server(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val host: String,
    val port: Int = 22,
    val username: String,
    val authType: String = "password",
    val credential: String = "",
    val sortOrder: Int = 0,
    val identityId: Long? = null,
    // 跳板（ProxyJump）：指向另一台伺服器的 id；null = 直連
    val jumpHostId: Long? = null,
)
