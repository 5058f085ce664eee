/*
 * Shows the picked images in a list, loading each from its file path with Glide. A tapped row's
 * position is reported to the listener given to setListener.
 */
package com.lannono.android.ui.image_picker

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.huburt.library.bean.ImageItem
import com.lannono.android.R
import com.qmuiteam.qmui.kotlin.onClick
import java.io.File

/**
 * The images picked for a new moment, each loaded from its file.
 */
class ImagePickerAdapter(private var images: ArrayList<ImageItem>) :
    RecyclerView.Adapter<ImagePickerAdapter.ViewHolder>() {
    /**
     * Null until setListener is called; a click before then does nothing.
     */
    private var listener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var pickedImage: ImageView = itemView.findViewById(R.id.picked_image)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.image_picker_item_view, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = images.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Glide.with(holder.pickedImage).load(File(images[position].path)).into(holder.pickedImage)
        // The listener gets only the position, and the caller looks up the image itself.
        holder.itemView.onClick {
            listener?.onItemClick(position)
        }
    }

    fun setListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    /**
     * Keeps the caller's list itself, not a copy, and redraws every row.
     */
    fun updateData(imageItems: ArrayList<ImageItem>) {
        images = imageItems
        notifyDataSetChanged()
    }
}
