/*
 * Shows a grid of image strings, each loaded with Glide into a freshly inflated item view. setData
 * replaces the list and redraws the grid, and getView reads that list by position. A tap on an
 * image passes its string to onItemClick.
 */
package com.lannono.android.ui.setting

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.lannono.android.R
import com.qmuiteam.qmui.kotlin.onClick

class AvatarGridAdapter : BaseAdapter() {

    class ViewHolder(itemView: View) {
        lateinit var greetView: View
        lateinit var avatarImage: ImageView

        init {
            greetView = itemView
            avatarImage = itemView.findViewById(R.id.greet_from_avatar)
        }
    }

    /**
     * Receives the string of the tapped item; while this is null, taps do nothing.
     */
    var onItemClick : ((String) -> Unit)? = null

    var items: List<String> = ArrayList()

    /**
     * Keeps the caller's list reference as it is, then notifies observers so the grid calls
     * getCount and getView again.
     */
    fun setData(data: List<String>) {
        items = data
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    /**
     * Each call inflates a new item with attachToRoot false, which lets the grid add the view
     * itself while the layout params still come from the parent.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = LayoutInflater.from(parent!!.context).inflate(R.layout.avatar_grid_item_view, parent, false)

        var imageView = view.findViewById<ImageView>(R.id.avatar_image)
        Glide.with(imageView).load(items[position]).into(imageView)

        // The lambda captures this call's position, so a tap reads items at that index at tap
        // time, from whatever list setData last stored.
        imageView.onClick {
            onItemClick?.invoke(items[position])
        }

        return view
    }

}
