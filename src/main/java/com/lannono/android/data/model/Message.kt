package com.lannono.android.data.model

/**
 * Every field has a default, giving a no-argument constructor; status defaults to -1, not 0.
 */
data class Message(
    val uuid: String = "",
    val cmid: Int = 0,
    val chatId: Int = 0,
    val chatType: String = "",
    val chatTitle: String = "",
    val fromId: Int = 0,
    val fromName: String = "",
    val fromAvatar: String = "",
    val contentType: String = "",
    val content: String = "",
    val time: Int = 0,
    val status: Int = -1
)
