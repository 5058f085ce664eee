// Stand-in for com.huburt.library.util.Utils of the image picker library (not available here).
package com.huburt.library.util

import android.content.Context
import kotlin.math.roundToInt

object Utils {
    fun dp2px(context: Context, dpVal: Float): Int {
        return (dpVal * context.resources.displayMetrics.density).roundToInt()
    }
}
