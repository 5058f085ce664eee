package com.lannono.android.ui

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout

/**
 * Workaround for Android issue 5497: with a translucent status bar, adjustResize does not shrink
 * the content when the soft keyboard opens, so the content's height is set by hand.
 */
class FixAndroidBug5497 private constructor(activity: Activity) {
    private val childOfContent: View =
        activity.findViewById<FrameLayout>(android.R.id.content).getChildAt(0)
    private var usableHeightPrevious = 0

    init {
        childOfContent.viewTreeObserver.addOnGlobalLayoutListener { possiblyResizeChildOfContent() }
    }

    private fun possiblyResizeChildOfContent() {
        val r = Rect()
        childOfContent.getWindowVisibleDisplayFrame(r)
        // The content starts under the translucent status bar, so it reaches down to the bottom
        // of the visible frame.
        val usableHeightNow = r.bottom
        if (usableHeightNow != usableHeightPrevious) {
            childOfContent.layoutParams.height = usableHeightNow
            childOfContent.requestLayout()
            usableHeightPrevious = usableHeightNow
        }
    }

    companion object {
        fun assistActivity(activity: Activity) {
            FixAndroidBug5497(activity)
        }
    }
}
