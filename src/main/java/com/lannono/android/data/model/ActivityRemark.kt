package com.lannono.android.data.model

/**
 * 约玩活动评论
 */
data class ActivityRemark(
    val activityId: Int,
    val accountId: Int,
    val name: String,
    val avatar: String,
    val toName: String,
    val text: String,
    val image: String,
    val time: Int,
    val status: Int
)
