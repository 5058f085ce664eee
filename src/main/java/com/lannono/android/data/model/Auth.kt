package com.lannono.android.data.model

/**
 * 登录认证信息
 */
data class Auth(
    val phone: String = "",
    val token: String = "",
    val accountId: Int = 0,
    val status: Int = -1
)
