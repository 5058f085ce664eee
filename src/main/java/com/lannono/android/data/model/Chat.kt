package com.lannono.android.data.model

/**
 * 聊天信息(一级聊天列表)
 */
data class Chat(
    val ChatId: Int = 0, // 聊天ID
    val ChatType: String = "", // string 聊天类型
    val Avatar: String = "", // string 聊天头像
    val Title: String = "", // string 聊天标题
    val Brief: String = "", // string 聊天内容摘要
    val Time: Int = 0, // 最新聊天时间
    val Status: Int = -1, // int 与该联系人状态
    var Unread: Int = 0, // int 该聊天未读信息数
    val Avatar1: String = "", // 群聊缩略图头像
    val Avatar2: String = "",
    val Avatar3: String = ""
)
