// Stand-in for com.huburt.library.ImagePicker of the image picker library (not available here).
// pick takes the newest images of the device's Pictures folder, up to the limit; review shows one
// picked image in a dialog.
package com.huburt.library

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Environment
import android.widget.ImageView
import com.huburt.library.bean.ImageItem
import com.huburt.library.loader.ImageLoader

object ImagePicker {
    lateinit var imageLoader: ImageLoader
        private set
    private var limit = 9
    private val selection = ArrayList<ImageItem>()

    interface OnPickImageResultListener {
        fun onImageResult(imageItems: ArrayList<ImageItem>)
    }

    fun init(imageLoader: ImageLoader) {
        this.imageLoader = imageLoader
    }

    fun limit(max: Int): ImagePicker {
        limit = max
        return this
    }

    // The stand-in has no camera.
    fun showCamera(show: Boolean): ImagePicker {
        return this
    }

    // The config set through limit and showCamera already stays for every later pick.
    fun saveAsDefault(): ImagePicker {
        return this
    }

    fun pick(context: Context, listener: OnPickImageResultListener) {
        val files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles()
        val images = files.orEmpty()
            .filter { it.isFile && it.extension.lowercase() in listOf("jpg", "jpeg", "png", "gif", "webp", "bmp") }
            .sortedByDescending { it.lastModified() }
            .take(limit)
        selection.clear()
        images.forEach { selection.add(ImageItem(it.absolutePath, it.name)) }
        listener.onImageResult(ArrayList(selection))
    }

    fun review(context: Context, position: Int, listener: OnPickImageResultListener) {
        val imageView = ImageView(context)
        val dialog = Dialog(context)
        dialog.setContentView(imageView)
        dialog.setOnDismissListener { listener.onImageResult(ArrayList(selection)) }
        val metrics = context.resources.displayMetrics
        imageLoader.displayImage(context as Activity, selection[position].path!!, imageView, metrics.widthPixels, metrics.heightPixels)
        dialog.show()
    }

    fun clear() {
        selection.clear()
    }
}
