// Stand-in for com.huburt.library.loader.ImageLoader of the image picker library (not available
// here): the one member the stand-in ImagePicker calls.
package com.huburt.library.loader

import android.app.Activity
import android.widget.ImageView

interface ImageLoader {
    fun displayImage(activity: Activity, path: String, imageView: ImageView, width: Int, height: Int)
}
