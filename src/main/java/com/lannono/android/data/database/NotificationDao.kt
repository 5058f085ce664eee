/*
 * Declares the Room queries on tbl_notification in the per-phone user database, where rows are
 * keyed by notificationKey.
 */
package com.lannono.android.data.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface NotificationDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: NotificationEntity)

    /**
     * Inserts the whole list in one call; a row whose key already exists is replaced, and a later
     * duplicate key in the list overwrites an earlier one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entitys: List<NotificationEntity>)

    @Delete
    fun delete(entity: NotificationEntity)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(entity: NotificationEntity): Int

    @Query("DELETE FROM tbl_notification")
    fun deleteAll()

    /**
     * Returns null when no row has this key.
     */
    @Query("SELECT * FROM tbl_notification WHERE notificationKey = :notificationKey")
    fun getNotification(notificationKey: String): NotificationEntity?
}
