/*
 * Shows a list of Moment items in a RecyclerView: each row is inflated from moment_item_view, and
 * onBindViewHolder fills its text, like icon, image grid and click handlers. The mutable items
 * list is replaced by setData, extended by appendData and edited by updateData, and each of them
 * then calls notifyDataSetChanged so every visible row binds again. Clicks go out through three
 * nullable lambda fields. They are read when the click happens, so they can be set after binding,
 * and a click is ignored while its field is null.
 */
package com.lannono.android.ui.moments

import android.icu.text.SimpleDateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.lannono.android.R
import com.lannono.android.data.model.Moment
import com.lannono.android.utility.dp_i
import com.qmuiteam.qmui.kotlin.onClick
import com.qmuiteam.qmui.layout.QMUIFrameLayout

class MomentsPageAdapter : RecyclerView.Adapter<MomentsPageAdapter.ViewHolder>() {
    /**
     * Starts as an empty mutable list, so appendData works before setData is ever called.
     */
    var items: MutableList<Moment> = emptyList<Moment>().toMutableList()
    var onItemClick: ((moment: Moment) -> Unit)? = null
    var onAvatarClick: ((moment: Moment) -> Unit)? = null
    var onLikeClick: ((position: Int, moment: Moment) -> Unit)? = null

    /**
     * Looks up every child view once per inflated row, so rebinding a recycled row does not search
     * the layout again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var momentView: View = itemView
        var avatarImage: SimpleDraweeView = itemView.findViewById(R.id.moment_avatar)
        var nameText: TextView = itemView.findViewById(R.id.moment_username)
        var sayingText: TextView = itemView.findViewById(R.id.moment_saying)
        var imageArea: QMUIFrameLayout = itemView.findViewById(R.id.moment_image_area)
        var contentText: TextView = itemView.findViewById(R.id.moment_content)
        var dateText: TextView = itemView.findViewById(R.id.moment_date)
        var likesText: TextView = itemView.findViewById(R.id.moment_likes)
        var likeBtn: ImageButton = itemView.findViewById(R.id.moment_like_button)
        var remarksText: TextView = itemView.findViewById(R.id.moment_remarks)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.moment_item_view, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.avatarImage.setImageURI(item.avatar)
        holder.nameText.text = item.name
        holder.sayingText.text = item.saying

        holder.contentText.text = item.text
        // Moment.time is treated as seconds and turned into milliseconds, so 1 becomes 1000.
        holder.dateText.text = SimpleDateFormat("MM月dd日 HH:mm").format(item.time.toLong() * 1000)
        // A count of zero or below shows a fixed label in place of a number; remarks below work
        // the same way.
        holder.likesText.text = if (item.likes > 0) item.likes.toString() else "点赞"
        holder.remarksText.text = if (item.remarks > 0) item.remarks.toString() else "评论"

        // Only the value 1 counts as liked; any other value shows the grey border icon.
        if (item.liked == 1) {
            holder.likeBtn.setImageResource(R.drawable.ic_like_red)
        } else {
            holder.likeBtn.setImageResource(R.drawable.ic_like_border_grey)
        }

        // 清空原有图片
        holder.imageArea.removeAllViews()

        // 图片大小
        var imageSize = 96
        // 只有一张图片
        if (item.images.size == 1) {
            // Sizes are in dp: 128 for a single image, 72 for three images, 96 for any other
            // count.
            imageSize = 128
        } else if (item.images.size == 3) {
            // 三张图片排成一行
            imageSize = 72
        }
        // 图片之间的间距
        val margin = 20
        //利用网格布局设置图片
        item.images.forEachIndexed { index, path ->
            val image = SimpleDraweeView(holder.imageArea.context)
            // px值宽高
            val width = image.dp_i(imageSize.toFloat())
            // 设置图片裁切风格
            image.hierarchy.actualImageScaleType = ScalingUtils.ScaleType.FOCUS_CROP
            // 圆角
            image.hierarchy.roundingParams = RoundingParams.fromCornersRadius(5f)
            // Each image is a square of the converted pixel width; the 20 margin is added as raw
            // pixels and is not converted.
            val params = FrameLayout.LayoutParams(width, width)
            // Three images sit in one row; with a width of w pixels, index 2 lands at left
            // 2(w+20).
            if (item.images.size == 3) {
                params.topMargin = 0
                // 设置左偏移
                params.leftMargin = (width + margin) * index
            } else {
                // 上边距，第一行0，第二行 width + margin
                params.topMargin = if (index < 2) 0 else width + margin
                // 设置左偏移
                params.leftMargin = if (index % 2 == 1) width + margin else 0
            }
            holder.imageArea.addView(image, params)
            // 放置图片
            image.setImageURI(path)
        }

        // 设置点击动态事件
        holder.itemView.onClick {
            onItemClick?.invoke(item)
        }
        // 设置头像点击事件
        holder.avatarImage.onClick {
            onAvatarClick?.invoke(item)
        }

        //设置点赞点击事件
        holder.likeBtn.onClick {
            // Passes the position from bind time, which goes stale if items shift without a
            // rebind.
            onLikeClick?.invoke(position, item)
        }
    }

    fun setData(data: MutableList<Moment>) {
        // Keeps the caller's list itself rather than a copy, so appendData and updateData later
        // change that same list.
        this.items = data
        notifyDataSetChanged()
    }

    fun appendData(data: MutableList<Moment>) {
        this.items.addAll(data)
        notifyDataSetChanged()
    }

    fun updateData(position: Int, moment: Moment) {
        // The position must be in 0 until items.size, or the list set throws.
        this.items[position] = moment
        notifyDataSetChanged()
    }
}
