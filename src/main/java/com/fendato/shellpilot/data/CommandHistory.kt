/*
 * Room row holding one command string, an auto-assigned id and its creation time in milliseconds.
 */
package com.fendato.shellpilot.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "command_history")
data class CommandHistory(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val command: String,
    val createdAt: Long = System.currentTimeMillis()
)
