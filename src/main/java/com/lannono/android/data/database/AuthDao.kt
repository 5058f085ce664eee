/*
 * Declares the Room queries on tbl_auth in the common database, where status is the primary key,
 * so each status value holds at most one auth row.
 */
package com.lannono.android.data.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface AuthDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(authEntity: AuthEntity)

    @Delete
    fun delete(authEntity: AuthEntity)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(authEntity: AuthEntity): Int

    @Query("DELETE FROM tbl_auth")
    fun deleteAll()

    /**
     * Returns null if no row has this status.
     */
    @Query("SELECT * FROM tbl_auth WHERE status = :status")
    fun getAuth(status: Int): AuthEntity?
}
