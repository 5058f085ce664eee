// Stand-in for QMUI's com.qmuiteam.qmui.arch.QMUISwipeBackActivityManager (the arch module is not
// available here). The app never swipes back, so init does nothing.
package com.qmuiteam.qmui.arch

import android.app.Application

object QMUISwipeBackActivityManager {
    @JvmStatic
    fun init(application: Application) {
    }
}
