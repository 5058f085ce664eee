/*
 * View, Drawable and ViewPager2 extensions for dp conversion, bitmap resizing and timed page
 * changes. The page change drives ViewPager2's fake-drag API from a ValueAnimator, so the scroll
 * follows a chosen duration and interpolator instead of the pager's own smooth scroll.
 */
package com.lannono.android.utility

import android.animation.Animator
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

import androidx.core.graphics.drawable.toBitmap
import androidx.viewpager2.widget.ViewPager2

fun View.dp_f(dp: Float): Float {
    // Converts dp to pixels using the view's display density, so 8 dp at density 2.0 gives 16f.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
}

fun View.dp_i(dp: Float): Int {
    // toInt truncates toward zero, so 15.9 px becomes 15.
    return dp_f(dp).toInt()
}

/**
 * Scales with filtering off, and wraps the result using the system Resources rather than an app
 * context's.
 */
fun Drawable.resize(width: Int, height: Int): Drawable {
    val bitmap = toBitmap()
    val newScaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false)
    return BitmapDrawable(Resources.getSystem(), newScaledBitmap)
}

@SuppressLint("Recycle")
fun ViewPager2.setCurrentItem(
    item: Int,
    duration: Long,
    interpolator: TimeInterpolator = AccelerateDecelerateInterpolator(),
    pagePxWidth: Int = width // Default value taken from getWidth() from ViewPager2 view
) {
    // A width of 1080 with currentItem 0 and item 2 gives 2160 px; a lower target gives a negative
    // distance and scrolls back.
    val pxToDrag: Int = pagePxWidth * (item - currentItem)
    val animator = ValueAnimator.ofInt(0, pxToDrag)
    var previousValue = 0

    animator.addUpdateListener { valueAnimator ->
        val currentValue = valueAnimator.animatedValue as Int
        // The animator reports a running total, so only the change since the last frame goes to
        // fakeDragBy. The value is negated because a negative drag offset moves toward later
        // pages.
        val currentPxToDrag = (currentValue - previousValue).toFloat()
        fakeDragBy(-currentPxToDrag)
        previousValue = currentValue
    }

    // beginFakeDrag must come before the first fakeDragBy. endFakeDrag then lets the pager settle
    // on a page.
    animator.addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
            beginFakeDrag()
        }

        override fun onAnimationEnd(animation: Animator) {
            endFakeDrag()
        }

        override fun onAnimationCancel(animation: Animator) { /*Ignored*/
        }

        override fun onAnimationRepeat(animation: Animator) { /*Ignored*/
        }
    })

    animator.interpolator = interpolator
    animator.duration = duration
    animator.start()
}
