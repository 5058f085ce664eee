/*
 * Collects the app's server endpoints and bundled cover images in one object: two base URLs that a
 * JVM system property can override, then relative API and document paths grouped by area, then
 * drawable ids.
 */
package com.lannono.android

object AppConst {
    val BASE_URL = System.getProperty("lannono.base_url", "http://www.app.example:8081/")
    /**
     * Read separately from BASE_URL, so overriding one property leaves the other at its default.
     */
    val WEBSOCKET_BASE_URL = System.getProperty("lannono.websocket_base_url", "ws://www.app.example:9080/message")
    const val AVATAR_LIST_URL = "account/avatar_list"
    const val SMS_URL = "account/sms"
    const val LOGIN_URL = "account/login"
    const val PROFILE_URL = "account/profile"
    const val SAVE_SETTING_URL = "account/setting"
    const val HOMEPAGE_URL = "account/homepage"
    const val BLOCK_USER_URL = "account/block"
    const val REPORT_USER_URL = "account/report"

    const val MOMENT_CREATE_URL = "moment/create"
    const val MOMENT_DETAIL_URL = "moment/detail"
    const val MOMENT_LIKE_URL = "moment/like"
    const val MOMENT_REMARK_URL = "moment/remark"
    const val REPORT_MOMENT_URL = "moment/report"
    const val MOMENT_RECOMMEND_URL = "moment/recommend"

    const val STORAGE_IMAGE_URL = "storage/image"

    const val ACTIVITY_DETAIL_URL = "activity/detail"
    const val ACTIVITY_JOIN_URL = "activity/join"
    const val ACTIVITY_REMARK_URL = "activity/remark"
    const val ACTIVITY_RECOMMEND_URL = "activity/recommend"
    const val ACTIVITY_NOTICE_LIST_URL = "activity/notice_list"
    const val INTERACTION_LIST_URL = "moment/interaction_list"
    const val SEND_GREET_URL = "message/greet"
    const val RECEIVED_GREETS_URL = "message/received_greets"

    const val AGREEMENT_URL = "document/agreement.html"
    const val PRIVACY_URL = "document/privacy.html"

    /**
     * Resource ids of the six bundled covers in order cover_0 to cover_5, so a valid index runs
     * from 0 to 5.
     */
    val LOCAL_COVER_IMAGES = listOf(
        R.drawable.cover_0,
        R.drawable.cover_1,
        R.drawable.cover_2,
        R.drawable.cover_3,
        R.drawable.cover_4,
        R.drawable.cover_5
    )
}
