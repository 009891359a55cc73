package com.fendato.shellpilot.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 快捷指令实体
 */
@Entity(tableName = "snippet")
data class Snippet(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val title: String,
    val command: String,
    val group: String = "",
    val autoRunOnConnect: Boolean = false,
    val sortOrder: Int = 0
)
