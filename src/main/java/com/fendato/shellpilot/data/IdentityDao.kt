/*
 * Room data access for identities, returning them sorted by name. observeAll re-emits that list
 * after each table change, while getAll reads it once.
 */
package com.fendato.shellpilot.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface IdentityDao {
    @Query("SELECT * FROM identities ORDER BY name")
    fun observeAll(): Flow<List<Identity>>

    @Query("SELECT * FROM identities ORDER BY name")
    suspend fun getAll(): List<Identity>

    @Query("SELECT * FROM identities WHERE id = :id")
    suspend fun getById(id: Long): Identity?

    @Query("SELECT * FROM identities WHERE fingerprint = :fingerprint")
    suspend fun getByFingerprint(fingerprint: String): Identity?

    @Insert
    suspend fun insert(identity: Identity): Long

    /**
     * Update and delete match rows by primary key, so the passed Identity must carry its stored
     * id.
     */
    @Update
    suspend fun update(identity: Identity)

    @Delete
    suspend fun delete(identity: Identity)

    @Query("DELETE FROM identities")
    suspend fun deleteAll()
}
