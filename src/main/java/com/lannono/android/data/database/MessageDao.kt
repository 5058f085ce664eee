/*
 * Declares the Room queries on tbl_message in the per-phone user database; insert and update
 * replace any row that has the same uuid.
 */
package com.lannono.android.data.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface MessageDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(messageEntity: MessageEntity)

    @Delete
    fun delete(messageEntity: MessageEntity)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(messageEntity: MessageEntity): Int

    @Query("DELETE FROM tbl_message")
    fun deleteAll()

    /**
     * Returns one chat's messages, oldest first by time, matched on both chatId and chatType.
     */
    @Query("SELECT * FROM tbl_message WHERE chatId = :chatId AND chatType = :chatType ORDER BY time ASC")
    fun getChatMessageList(chatId: Int, chatType: String): List<MessageEntity>?
}
