/*
 * A chat row in tbl_chat keyed by chatId alone, so two chats with the same id but a different
 * chatType replace each other on insert.
 */
package com.lannono.android.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tbl_chat")
class ChatEntity {

    @PrimaryKey
    var chatId: Int = 0
    /** 聊天类型 */
    var chatType: String = ""
    var avatar: String = ""
    var title: String = ""
    var brief: String = ""
    /** 聊天状态 */
    var status: Int = -1
    /** 未读消息数 */
    var unread: Int = 0
    /** 最近消息时间 */
    var time: Int = 0
    /** 聊天头像1 */
    var avatar1: String = ""
    /** 聊天头像2 */
    var avatar2: String = ""
    /** 聊天头像3 */
    var avatar3: String = ""
}
