package com.lannono.android.data.model

/**
 * ApplicantId is a String while the other ids are Int; Status again defaults to -1.
 */
data class ActivityNotice(
        val NoticeType: String = "",
        val ActivityId: Int = 0,
        val ActivityTitle: String = "",
        val OwnerId: Int = 0,
        val OwnerName: String = "",
        val OwnerAvatar: String = "",
        val AccountId: Int = 0,
        val AccountName: String = "",
        val AccountAvatar: String = "",
        val ApplicantId: String = "",
        val ApplicantName: String = "",
        val ApplicantPhone: String = "",
        val Time: Int = 0,
        val Status: Int = -1
)
