/*
 * A button that, once countDown is called, disables itself and shows the remaining seconds from
 * 120 down to 0, then restores its idle look through reset. The countdown is a Runnable that
 * reposts itself on a Handler bound to the creating thread's Looper. mCountTime is the counter
 * that both tick and reset change.
 */
package com.lannono.android.utility

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatButton

import com.lannono.android.R

@SuppressLint("AppCompatCustomView")
class CountDownButton(mContext: Context, attrSet: AttributeSet) : AppCompatButton(mContext, attrSet) {
    private val mHandler = Handler()
    /**
     * Seconds left in the countdown; reset sets it back to 120.
     */
    private var mCountTime = 120

    init {
        this.text = "-发送-"
    }

    fun countDown() {
        // A zero delay makes the first tick, showing 120, run on the next pass of the Looper
        // instead of a second later.
        this.mHandler.postDelayed(this.tick, 0L)
    }

    fun reset() {
        this.isEnabled = true
        this.text = "-发送-"
        this.setBackgroundColor(resources.getColor(R.color.qmui_config_color_transparent))
        this.setTextColor(resources.getColor(R.color.qmui_config_color_gray_3))
        mCountTime = 120
    }

    /**
     * Each run shows the current count and keeps the button disabled, then either reposts itself
     * one second later and decrements, or at 0 calls reset. Starting from 120, the labels run 120,
     * 119 and so on down to 0, which is 121 labels over about 120 seconds before the button is
     * enabled again.
     */
    private val tick: Runnable = object : Runnable {
        override fun run() {
            text = "-" + mCountTime.toString() + "秒-"
            this@CountDownButton.setBackgroundColor(resources.getColor(R.color.qmui_config_color_transparent))
            this@CountDownButton.setTextColor(resources.getColor(R.color.qmui_config_color_gray_4))
            this@CountDownButton.isEnabled = false
            if (mCountTime > 0) {
                mHandler.postDelayed(this, 1000L)
                mCountTime--
            } else {
                reset()
            }
        }
    }
}
