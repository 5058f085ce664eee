package com.lannono.android.data.model

/**
 * All fields have defaults, so no-argument construction works; status starts at -1.
 */
data class Account(
        val id: Int = 0,
        val name: String = "",
        val avatar: String = "",
        val saying: String = "",
        val phone: String = "",
        val regtime: Int = 0,
        val authtime: Int = 0,
        val grade: Int = 0,
        val status: Int = -1
)
