/*
 * Room row holding one log message, the server name it concerns and its creation time in
 * milliseconds.
 */
package com.fendato.shellpilot.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "event_logs")
data class EventLog(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val serverName: String,
    val message: String,
    val timestamp: Long = System.currentTimeMillis()
)
