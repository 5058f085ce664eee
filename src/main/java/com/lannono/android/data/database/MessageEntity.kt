/*
 * A stored message in tbl_message keyed by its uuid. The second constructor copies every field of
 * a Message into a new entity, while the no-argument constructor keeps the defaults shown.
 */
package com.lannono.android.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey

import com.lannono.android.data.model.Message

@Entity(tableName = "tbl_message")
class MessageEntity() {

    @PrimaryKey
    var uuid: String = ""
    var cmid: Int = 0
    var chatId: Int = 0
    var chatType: String = ""
    var chatTitle: String = ""
    var fromId: Int = 0
    var fromName: String = ""
    var fromAvatar: String = ""
    var time: Int = 0
    /** 消息类型 */
    var contentType: String = ""
    /** 消息内容 */
    var content: String = ""
    /** 消息状态 */
    var status: Int = -1

    /**
     * Copies field by field, so a field added to this entity must also be set here, or it keeps
     * its default value.
     */
    constructor(message: Message) : this() {
        uuid = message.uuid
        cmid = message.cmid
        chatId = message.chatId
        chatType = message.chatType
        chatTitle = message.chatTitle
        fromId = message.fromId
        fromName = message.fromName
        fromAvatar = message.fromAvatar
        time = message.time
        contentType = message.contentType
        content = message.content
        status = message.status
    }
}
