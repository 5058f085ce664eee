package com.lannono.android.data.model

/**
 * status defaults to -1 rather than 0, so a default instance never has status zero.
 */
data class ActivityInfo(
        val activityId: Int = 0,
        val accountId: Int = 0,
        val name: String = "",
        val avatar: String = "",
        val cover: String = "",
        val title: String = "",
        val place: String = "",
        val date: String = "",
        val text: String = "",
        val time: Int = 0,
        val joined: Int = 0,
        val status: Int = -1
)
