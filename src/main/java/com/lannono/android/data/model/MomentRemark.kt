package com.lannono.android.data.model

/**
 * Every field has a default, so it builds with no arguments; status starts at -1, not 0.
 */
data class MomentRemark(
    val momentId: Int = 0,
    val accountId: Int = 0,
    val name: String = "",
    val avatar: String = "",
    val toName: String = "",
    val text: String = "",
    val image: String = "",
    val time: Int = 0,
    val status: Int = -1
)
