/*
 * A count stored under a string key in tbl_notification, together with its latest time and status.
 */
package com.lannono.android.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tbl_notification")
class NotificationEntity {

    @PrimaryKey
    var notificationKey: String = ""
    var notificationValue: Int = 0
    /** 最近消息时间 */
    var time: Int = 0
    /** 消息状态 */
    var status: Int = -1
}
