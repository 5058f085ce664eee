/*
 * Pairs a moment id with its content; both fields have no default.
 */
package com.lannono.android.data.model

data class MomentResp(
    val momentId: Int,
    val content: String
)
