/*
 * Declares the Room queries on tbl_account in the shared common database; insert and update
 * replace any conflicting row, and rows are looked up by id.
 */
package com.lannono.android.data.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface AccountDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(accountEntity: AccountEntity)

    @Delete
    fun delete(accountEntity: AccountEntity)

    /**
     * Returns how many rows changed, so zero means no row had this entity's primary key.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(accountEntity: AccountEntity): Int

    @Query("DELETE FROM tbl_account")
    fun deleteAll()

    /**
     * Returns null when no account has this id.
     */
    @Query("SELECT * FROM tbl_account WHERE id = :accountId")
    fun getAccount(accountId: Int): AccountEntity?
}
