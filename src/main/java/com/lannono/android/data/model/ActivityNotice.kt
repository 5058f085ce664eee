package com.lannono.android.data.model

/**
 * applicantId is a String while the other ids are Int; status again defaults to -1.
 */
data class ActivityNotice(
        val noticeType: String = "",
        val activityId: Int = 0,
        val activityTitle: String = "",
        val ownerId: Int = 0,
        val ownerName: String = "",
        val ownerAvatar: String = "",
        val accountId: Int = 0,
        val accountName: String = "",
        val accountAvatar: String = "",
        val applicantId: String = "",
        val applicantName: String = "",
        val applicantPhone: String = "",
        val time: Int = 0,
        val status: Int = -1
)
