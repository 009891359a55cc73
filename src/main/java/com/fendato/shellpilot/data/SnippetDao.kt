/*
 * Room access to the snippet table: Flow methods re-emit whenever the table changes, while suspend
 * methods run once. Results are ordered by group, then sortOrder, then id.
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
interface SnippetDao {
    /**
     * REPLACE makes an insert with an existing id overwrite that row; the returned Long is the row
     * id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(snippet: Snippet): Long

    @Query("SELECT * FROM snippet ORDER BY `group`, sortOrder, id")
    fun observeAll(): Flow<List<Snippet>>

    @Query("SELECT * FROM snippet WHERE `group` = :group ORDER BY sortOrder, id")
    fun observeByGroup(group: String): Flow<List<Snippet>>

    @Query("SELECT * FROM snippet ORDER BY `group`, sortOrder, id")
    suspend fun getAll(): List<Snippet>

    @Query("SELECT * FROM snippet WHERE autoRunOnConnect = 1 ORDER BY sortOrder, id")
    suspend fun getAutoRun(): List<Snippet>

    /**
     * Ungrouped snippets have group "", which sorts first in this ascending list.
     */
    @Query("SELECT DISTINCT `group` FROM snippet ORDER BY `group`")
    fun observeGroups(): Flow<List<String>>

    @Update
    suspend fun update(snippet: Snippet)

    @Delete
    suspend fun delete(snippet: Snippet)

    @Query("DELETE FROM snippet")
    suspend fun deleteAll()
}
