package com.lannono.android.data.model

/**
 * 约玩活动评论
 */
data class ActivityRemark(
    val ActivityId: Int,
    val AccountId: Int,
    val Name: String,
    val Avatar: String,
    val ToName: String,
    val Text: String,
    val Image: String,
    val Time: Int,
    val Status: Int
)
