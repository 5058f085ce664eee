package com.lannono.android.data.model

/**
 * Every field has a default, giving a no-argument constructor; Status defaults to -1, not 0.
 */
data class Message(
    val Uuid: String = "",
    val Cmid: Int = 0,
    val ChatId: Int = 0,
    val ChatType: String = "",
    val ChatTitle: String = "",
    val FromId: Int = 0,
    val FromName: String = "",
    val FromAvatar: String = "",
    val ContentType: String = "",
    val Content: String = "",
    val Time: Int = 0,
    val Status: Int = -1
)
