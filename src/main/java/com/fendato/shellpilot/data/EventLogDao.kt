/*
 * Room access to event logs: single inserts, a full wipe and a live feed of the 200 newest.
 */
package com.fendato.shellpilot.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface EventLogDao {
    /**
     * Room re-emits this Flow whenever event_logs changes.
     */
    @Query("SELECT * FROM event_logs ORDER BY timestamp DESC LIMIT 200")
    fun observeRecent(): Flow<List<EventLog>>

    @Insert
    suspend fun insert(log: EventLog)

    @Query("DELETE FROM event_logs")
    suspend fun clearAll()
}
