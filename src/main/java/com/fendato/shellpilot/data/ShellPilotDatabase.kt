package com.fendato.shellpilot.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Room 数据库：六张表（服务器、片段、身份、端口转发、事件日志、命令历史）。
 * 进程内单例，[get] 首次调用时创建。
 */
@Database(
    entities = [Server::class, Snippet::class, Identity::class, ForwardRule::class, EventLog::class, CommandHistory::class],
    version = 1,
    exportSchema = false,
)
abstract class ShellPilotDatabase : RoomDatabase() {
    abstract fun serverDao(): ServerDao
    abstract fun snippetDao(): SnippetDao
    abstract fun identityDao(): IdentityDao
    abstract fun forwardRuleDao(): ForwardRuleDao
    abstract fun eventLogDao(): EventLogDao
    abstract fun commandHistoryDao(): CommandHistoryDao

    companion object {
        @Volatile private var instance: ShellPilotDatabase? = null

        fun get(context: Context): ShellPilotDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, ShellPilotDatabase::class.java, "shellpilot.db")
                    .build().also { instance = it }
            }
    }
}
