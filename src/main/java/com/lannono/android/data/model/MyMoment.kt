package com.lannono.android.data.model

/**
 * Fields are var and can change in place; Images defaults to empty and Status to -1.
 */
data class MyMoment(
    var Id: Int = 0,
    var AccountId: Int = 0,
    var Text: String = "",
    var Images: List<String> = listOf(),
    var Likes: Int = 0,
    var Remarks: Int = 0,
    var Time: Int = 0,
    var Status: Int = -1
)
