package com.lannono.android.data.model

/**
 * 通讯录聊天好友 问候聊天.
 */
data class Greet(
    val GreetId: Int = 0,
    val From: Int = 0,
    val FromName: String = "",
    val FromAvatar: String = "",
    val To: Int = 0,
    val ToName: String = "",
    val ToAvatar: String = "",
    val Text: String = "",
    val Time: Int = 0,
    val IsReply: Int = 0, // 是否回复
    val Status: Int = -1 // 被回复状态
)
