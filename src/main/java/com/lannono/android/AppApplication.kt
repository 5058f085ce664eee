/*
 * Keeps the running Application in a companion property when the process starts, then sets up the
 * swipe-back activity manager, Fresco and the image picker before any activity is created.
 */
package com.lannono.android

import android.app.Application

import com.facebook.drawee.backends.pipeline.Fresco
import com.huburt.library.ImagePicker
import com.lannono.android.ui.image_picker.GlideImageLoader
import com.qmuiteam.qmui.arch.QMUISwipeBackActivityManager

import kotlin.properties.Delegates

class AppApplication : Application() {
    companion object {
        /**
         * Delegates.notNull throws if this is read before onCreate assigns it.
         */
        var instance: AppApplication by Delegates.notNull()

        fun instance() = instance
    }


    override fun onCreate() {
        super.onCreate()
        instance = this

        QMUISwipeBackActivityManager.init(this)

        Fresco.initialize(this)

        ImagePicker.init(GlideImageLoader())
        // The picker allows at most four images, hides its camera entry, and saves these settings
        // as its defaults.
        ImagePicker.limit(4)
        ImagePicker.showCamera(false)
        ImagePicker.saveAsDefault()
    }
}
