/*
 * Turns Unix timestamps in seconds into short relative labels, and gives the current time in the
 * same unit.
 */
package com.lannono.android.utility

import android.icu.text.SimpleDateFormat

class DateUtility {
    companion object {
        /**
         * Seconds since the epoch narrowed to Int, to match the parameter of readable.
         */
        val currentTimestamp: Int
            get() = (System.currentTimeMillis() / 1000).toInt()

        /**
         * Picks a format by age. For example, 300 s gives minutes 5 and a minutes-ago label, and
         * 7200 s gives hours 2. Anything under 5 minutes, including future times, shows the HH:mm
         * clock time. Ages up to 6 days show days, and older ones show month, day and time.
         */
        fun readable(timestamp: Int): String {
            val currentSeconds = System.currentTimeMillis() / 1000
            val seconds = currentSeconds - timestamp
            val minutes = seconds / 60
            // 5分钟内
            if (minutes < 5) {
                // Multiplying by 1000L widens the value to Long, so the milliseconds do not
                // overflow Int.
                return SimpleDateFormat("HH:mm").format(timestamp * 1000L)
            }
            // 1小时内
            if (minutes < 60) {
                return String.format("%d分钟前", minutes)
            }
            // 1天内
            val hours = minutes / 60
            if (hours < 24) {
                return String.format("%d小时前", hours)
            }
            // 一周内
            val days = hours / 24
            if (days < 7) {
                return String.format("%d天前", days)
            }
            return SimpleDateFormat("MM月dd日 HH:mm").format(timestamp * 1000L)
        }
    }
}
