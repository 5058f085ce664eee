package com.lannono.android.data.model

/**
 * Every field has a default, so it builds with no arguments; Status starts at -1, not 0.
 */
data class MomentRemark(
    val MomentId: Int = 0,
    val AccountId: Int = 0,
    val Name: String = "",
    val Avatar: String = "",
    val ToName: String = "",
    val Text: String = "",
    val Image: String = "",
    val Time: Int = 0,
    val Status: Int = -1
)
