package com.lannono.android.data.model

/**
 * Every field has a default, so a no-argument constructor exists; Status starts at -1.
 */
data class Interaction(
    val MomentId: Int = 0,
    val From: Int = 0,
    val FromName: String = "",
    val FromAvatar: String = "",
    val Text: String = "",
    val Time: Int = 0,
    val Status: Int = -1
)
