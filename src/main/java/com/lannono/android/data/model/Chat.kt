package com.lannono.android.data.model

/**
 * 聊天信息(一级聊天列表)
 */
data class Chat(
    val chatId: Int = 0, // 聊天ID
    val chatType: String = "", // string 聊天类型
    val avatar: String = "", // string 聊天头像
    val title: String = "", // string 聊天标题
    val brief: String = "", // string 聊天内容摘要
    val time: Int = 0, // 最新聊天时间
    val status: Int = -1, // int 与该联系人状态
    var unread: Int = 0, // int 该聊天未读信息数
    val avatar1: String = "", // 群聊缩略图头像
    val avatar2: String = "",
    val avatar3: String = ""
)
