/*
 * Lists one account's moments, reusing the feed's row layout and holder but hiding the author
 * parts and the like button. Each bind clears the row's image area and places the images in it by
 * hand, sized by how many there are. A click on a row passes its moment to the callback given to
 * setOnItemClick. setData replaces the list and redraws every row.
 */
package com.lannono.android.ui.home

import android.icu.text.SimpleDateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.lannono.android.R
import com.lannono.android.data.model.MyMoment
import com.lannono.android.ui.moments.MomentsPageAdapter.ViewHolder
import com.lannono.android.utility.dp_i
import com.qmuiteam.qmui.kotlin.onClick

/**
 * One account's own moments. The rows reuse the feed's layout without its author and like button.
 */
class HomeMomentsAdapter : RecyclerView.Adapter<ViewHolder>() {
    var items: List<MyMoment> = ArrayList()
    private var onItemClick: ((moment: MyMoment) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.moment_item_view, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // Hidden on every bind, and nothing in this adapter shows them again, so its holders never
        // display these views.
        holder.avatarImage.visibility = View.GONE
        holder.nameText.visibility = View.GONE
        holder.sayingText.visibility = View.GONE
        holder.likeBtn.visibility = View.GONE

        holder.contentText.text = item.text
        // The time is in seconds; converting to Long first keeps the multiply from overflowing Int.
        holder.dateText.text = SimpleDateFormat("MM月dd日 HH:mm").format(item.time.toLong() * 1000)
        // Counts above 0 show as the number; 0 or less shows the label text in its place.
        holder.likesText.text = if (item.likes > 0) item.likes.toString() else "点赞"
        holder.remarksText.text = if (item.remarks > 0) item.remarks.toString() else "评论"

        // 清空原有图片
        holder.imageArea.removeAllViews()

        // 图片大小: one image is drawn larger, three are shrunk to fit one row.
        var imageSize = 96f
        // One image gets imageSize 128 and three get 72; two, four or any other count keep 96. The
        // value is passed through dp_i below.
        if (item.images.size == 1) {
            imageSize = 128f
        } else if (item.images.size == 3) {
            imageSize = 72f
        }
        // 图片之间的间距
        val margin = 20
        // With three images, all sit in one row, each shifted right by width plus 20 px, so they
        // land at 0, w+20 and 2w+40. Any other count goes two to a row: an odd index sits at w+20,
        // and indexes from 2 on drop to top w+20, so four images fill a 2 by 2 grid.
        item.images.forEachIndexed { index, path ->
            val image = SimpleDraweeView(holder.imageArea.context)
            val width = image.dp_i(imageSize)
            image.hierarchy.actualImageScaleType = ScalingUtils.ScaleType.FOCUS_CROP
            image.hierarchy.roundingParams = RoundingParams.fromCornersRadius(5f)
            val params = FrameLayout.LayoutParams(width, width)
            if (item.images.size == 3) {
                params.topMargin = 0
                params.leftMargin = (width + margin) * index
            } else {
                // Two per row: the second row starts below the first.
                params.topMargin = if (index < 2) 0 else width + margin
                params.leftMargin = if (index % 2 == 1) width + margin else 0
            }
            holder.imageArea.addView(image, params)
            image.setImageURI(path)
        }

        // Set again on every bind, so a reused holder passes the moment it shows now.
        holder.itemView.onClick {
            onItemClick?.invoke(item)
        }
    }

    fun setOnItemClick(callback: (MyMoment) -> Unit) {
        onItemClick = callback
    }

    fun setData(data: List<MyMoment>) {
        this.items = data
        notifyDataSetChanged()
    }
}
