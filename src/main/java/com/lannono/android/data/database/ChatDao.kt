/*
 * Declares the Room queries on tbl_chat in the per-phone user database, so it sees only the phone
 * given to the most recent prepare call.
 */
package com.lannono.android.data.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface ChatDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(chatEntity: ChatEntity)

    @Delete
    fun delete(chatEntity: ChatEntity)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(chatEntity: ChatEntity): Int

    @Query("DELETE FROM tbl_chat")
    fun deleteAll()

    /**
     * Lists the newest chat first, ordered by time; a status with no chats gives an empty list.
     */
    @Query("SELECT * FROM tbl_chat WHERE status = :status ORDER BY time DESC")
    fun getChatList(status: Int): List<ChatEntity>?

    @Query("SELECT * FROM tbl_chat WHERE chatId = :chatId AND chatType = :chatType")
    fun getChat(chatId: Int, chatType: String): ChatEntity?
}
