package com.lannono.android.data.model

/**
 * Fields are mutable, and changing one alters equals and hashCode, which breaks lookups in
 * hash-based collections.
 */
data class Moment(
    var MomentId: Int = 0,
    var AccountId: Int = 0,
    var Name: String = "",
    var Avatar: String = "",
    var Saying: String = "",
    var Text: String = "",
    var Images: List<String> = emptyList(),
    var Likes: Int = 0,
    var Remarks: Int = 0,
    var Liked: Int = 0,
    var Time: Int = 0,
    var Status: Int = -1
)
