package com.lannono.android.data.model

/**
 * Fields are var and can change in place; images defaults to empty and status to -1.
 */
data class MyMoment(
    var id: Int = 0,
    var accountId: Int = 0,
    var text: String = "",
    var images: List<String> = listOf(),
    var likes: Int = 0,
    var remarks: Int = 0,
    var time: Int = 0,
    var status: Int = -1
)
