/*
 * Room row for the identities table; an id of 0 lets Room generate one on insert.
 */
package com.fendato.shellpilot.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "identities")
data class Identity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val type: String,
    val fingerprint: String,
    val publicKey: String,
    val comment: String,
    val createdAt: Long,
)
