package com.lannono.android.data.model

/**
 * All fields have defaults, so no-argument construction works; Status starts at -1.
 */
data class Account(
        val Id: Int = 0,
        val Name: String = "",
        val Avatar: String = "",
        val Saying: String = "",
        val Phone: String = "",
        val Regtime: Int = 0,
        val Authtime: Int = 0,
        val Grade: Int = 0,
        val Status: Int = -1
)
