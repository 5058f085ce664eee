/*
 * Holds one moment's author, text, images and like and remark counts; every property is a mutable
 * var with a default, and status starts at -1.
 */
package com.lannono.android.data.model

data class Moment(
    var momentId: Int = 0,
    var accountId: Int = 0,
    var name: String = "",
    var avatar: String = "",
    var saying: String = "",
    var text: String = "",
    var images: List<String> = emptyList(),
    var likes: Int = 0,
    var remarks: Int = 0,
    var liked: Int = 0,
    var time: Int = 0,
    var status: Int = -1
)
