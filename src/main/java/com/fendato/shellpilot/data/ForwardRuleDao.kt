/*
 * Room access to forward rules, listed in ascending id order either as a live Flow or per server.
 */
package com.fendato.shellpilot.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ForwardRuleDao {
    @Query("SELECT * FROM forward_rules ORDER BY id ASC")
    fun observeAll(): Flow<List<ForwardRule>>

    @Query("SELECT * FROM forward_rules WHERE serverId = :serverId ORDER BY id ASC")
    suspend fun getByServer(serverId: Long): List<ForwardRule>

    @Query("DELETE FROM forward_rules")
    suspend fun deleteAll()

    /**
     * REPLACE swaps out any row with the same id, so id 0 inserts a new row and an existing id
     * overwrites it; returns the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(rule: ForwardRule): Long

    @Update
    suspend fun update(rule: ForwardRule)

    @Delete
    suspend fun delete(rule: ForwardRule)
}
