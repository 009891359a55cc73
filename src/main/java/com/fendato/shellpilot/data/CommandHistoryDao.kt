/*
 * Room access to command history, which reads newest first and limits reads and kept rows to 100.
 */
package com.fendato.shellpilot.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface CommandHistoryDao {
    @Insert
    suspend fun insert(entry: CommandHistory): Long

    @Query("DELETE FROM command_history WHERE command = :command")
    suspend fun deleteByCommand(command: String)

    @Query("SELECT * FROM command_history ORDER BY createdAt DESC LIMIT 100")
    suspend fun getRecent(): List<CommandHistory>

    /**
     * Deletes every row outside the 100 newest by createdAt, the same set getRecent returns.
     */
    @Query("DELETE FROM command_history WHERE id NOT IN (SELECT id FROM command_history ORDER BY createdAt DESC LIMIT 100)")
    suspend fun pruneTo100()
}
