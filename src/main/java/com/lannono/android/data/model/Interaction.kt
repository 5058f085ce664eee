package com.lannono.android.data.model

/**
 * Every field has a default, so a no-argument constructor exists; status starts at -1.
 */
data class Interaction(
    val momentId: Int = 0,
    val from: Int = 0,
    val fromName: String = "",
    val fromAvatar: String = "",
    val text: String = "",
    val time: Int = 0,
    val status: Int = -1
)
