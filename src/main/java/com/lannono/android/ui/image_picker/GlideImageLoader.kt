/*
 * Lets the image picker library load local files through Glide, resized to the width and height it
 * asks for.
 */
package com.lannono.android.ui.image_picker

import android.app.Activity
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.huburt.library.loader.ImageLoader
import java.io.File

class GlideImageLoader : ImageLoader {
    override fun displayImage(activity: Activity, path: String, imageView: ImageView, width: Int, height: Int) {
        Glide.with(activity).load(File(path)).override(width, height).into(imageView)
    }
}
