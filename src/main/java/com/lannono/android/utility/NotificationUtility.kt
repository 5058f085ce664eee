/*
 * Manages the app's unread badge. clearBadge zeroes the "badge" notification row in the local
 * database, and both it and showBadge push a count to the launcher only when ROMUtility reports
 * the HUAWEI type. The push is a ContentResolver.call to a launcher provider, carrying the
 * package, launcher activity class and count in a Bundle.
 */
package com.lannono.android.utility

import android.content.Context
import android.net.Uri
import android.os.Bundle

import com.lannono.android.data.database.AppDatabase

class NotificationUtility {

    companion object {

        fun clearBadge(context: Context) {
            // Resets the value and status and stamps the time in seconds. If no "badge" row
            // exists, nothing is written, but the launcher is still told 0.
            val notificationNoReadMessageCount =
                AppDatabase.getInstance().notificationDao().getNotification("badge")
            if (notificationNoReadMessageCount != null) {
                notificationNoReadMessageCount.notificationValue = 0
                notificationNoReadMessageCount.time = DateUtility.currentTimestamp
                notificationNoReadMessageCount.status = 0
                AppDatabase.getInstance().notificationDao().update(notificationNoReadMessageCount)
            }
            if (ROMUtility.getBrandType() == ROMUtility.BRAND_TYPE.HUAWEI) {
                showBadgeOfEMUI(context, 0)
            }
        }

        fun showBadge(context: Context, badgeCount: Int) {
            if (ROMUtility.getBrandType() == ROMUtility.BRAND_TYPE.HUAWEI) {
                showBadgeOfEMUI(context, badgeCount)
            }
        }

        /**
         * Callers that use this directly skip the brand check that clearBadge and showBadge apply.
         */
        fun showBadgeOfEMUI(context: Context, badgeCount: Int) {
            val bundle = Bundle()
            // The package and class identify the launcher entry whose icon shows the number.
            bundle.putString("package", "com.lannono.android")
            bundle.putString("class", "com.lannono.android.MainActivity")
            bundle.putInt("badgenumber", badgeCount)
            context.contentResolver.call(
                Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                "change_badge",
                null,
                bundle
            )
        }

    }
}
