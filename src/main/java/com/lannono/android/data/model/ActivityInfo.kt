package com.lannono.android.data.model

/**
 * Status defaults to -1 rather than 0, so a default instance never has status zero.
 */
data class ActivityInfo(
        val ActivityId: Int = 0,
        val AccountId: Int = 0,
        val Name: String = "",
        val Avatar: String = "",
        val Cover: String = "",
        val Title: String = "",
        val Place: String = "",
        val Date: String = "",
        val Text: String = "",
        val Time: Int = 0,
        val Joined: Int = 0,
        val Status: Int = -1
)
