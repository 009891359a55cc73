/*
 * Room data access for servers, listed by sortOrder and then name; observeAll re-emits after each
 * table change.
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
interface ServerDao {
    @Query("SELECT * FROM servers ORDER BY sortOrder ASC, name ASC")
    fun observeAll(): Flow<List<Server>>

    @Query("SELECT * FROM servers ORDER BY sortOrder ASC, name ASC")
    suspend fun getAll(): List<Server>

    @Query("SELECT * FROM servers WHERE id = :id")
    suspend fun getById(id: Long): Server?

    @Query("SELECT * FROM servers WHERE identityId = :identityId")
    suspend fun getByIdentityId(identityId: Long): List<Server>

    /**
     * REPLACE makes an insert with an existing id overwrite that row; id 0 gets a new id, which is
     * returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(server: Server): Long

    @Update
    suspend fun update(server: Server)

    @Delete
    suspend fun delete(server: Server)

    @Query("DELETE FROM servers")
    suspend fun deleteAll()

    /**
     * Every server that pointed at the given id becomes a direct connection.
     */
    @Query("UPDATE servers SET jumpHostId = NULL WHERE jumpHostId = :jumpHostId")
    suspend fun clearJumpHostReferences(jumpHostId: Long)
}
