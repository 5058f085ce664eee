package com.lannono.android.data.model

/**
 * 通讯录聊天好友 问候聊天.
 */
data class Greet(
    val greetId: Int = 0,
    val from: Int = 0,
    val fromName: String = "",
    val fromAvatar: String = "",
    val to: Int = 0,
    val toName: String = "",
    val toAvatar: String = "",
    val text: String = "",
    val time: Int = 0,
    val isReply: Int = 0, // 是否回复
    val status: Int = -1 // 被回复状态
)
