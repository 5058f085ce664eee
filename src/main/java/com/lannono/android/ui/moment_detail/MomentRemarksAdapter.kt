/*
 * Binds a list of moment remarks to rows showing avatar, sender name, text and a formatted time,
 * and passes row and avatar taps to optional callbacks. The caller supplies data through setData,
 * which takes over the given list and redraws every row. onItemClick and onAvatarClick are read
 * only when a tap happens, so they may be assigned after rows are bound.
 */
package com.lannono.android.ui.moment_detail

import android.icu.text.SimpleDateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.lannono.android.R
import com.lannono.android.data.model.MomentRemark
import com.qmuiteam.qmui.kotlin.onClick

class MomentRemarksAdapter : RecyclerView.Adapter<MomentRemarksAdapter.ViewHolder>() {
    var items = mutableListOf<MomentRemark>()

    /**
     * Looks up the four child views once per inflated row, so binding does not search the view
     * tree again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var remarkView: View
        lateinit var avatarImage: SimpleDraweeView
        lateinit var nameText: TextView
        lateinit var contentText: TextView
        lateinit var dateText: TextView
        init {
            this.remarkView = itemView
            this.avatarImage = itemView.findViewById(R.id.remark_from_avatar)
            this.nameText = itemView.findViewById(R.id.remark_from_name)
            this.contentText = itemView.findViewById(R.id.remark_content)
            this.dateText = itemView.findViewById(R.id.remark_date)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MomentRemarksAdapter.ViewHolder {
        val remarkView = LayoutInflater.from(parent.context)
            .inflate(
                R.layout.moment_remark_item_view,
                parent, false
            )
        return ViewHolder(
            remarkView
        )
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item: MomentRemark = items.get(position)
        // The pattern gives month, day, hour and minute.
        val sdf = SimpleDateFormat("MM月dd日 HH:mm")
        // item.time is taken as seconds and scaled to milliseconds: a time of 90 becomes 90000 ms,
        // 1 minute 30 after the epoch.
        holder.dateText.setText(sdf.format(item.time.toLong() * 1000))
        holder.contentText.setText(item.text)
        holder.nameText.setText(item.name)
        holder.avatarImage.setImageURI(item.avatar)
        // A new listener is set on every bind, replacing the one from the row's previous item, so
        // a recycled row reports its current item.
        holder.itemView.onClick {
            if (onItemClick != null) {
                onItemClick?.invoke(item)
            }
        }
        // The avatar has its own clickable listener, so a tap there goes to onAvatarClick instead
        // of the row handler.
        holder.avatarImage.onClick {
            if (onAvatarClick != null) {
                onAvatarClick?.invoke(item)
            }
        }
    }

    fun setData(data: MutableList<MomentRemark>) {
        // The list is kept as given, not copied, so later changes by the caller appear only after
        // another notify call.
        items = data
        notifyDataSetChanged()
    }

    /**
     * Both stay null until the caller sets them; until then a tap does nothing.
     */
    var onItemClick: ((MomentRemark) -> Unit)? = null
    var onAvatarClick: ((MomentRemark) -> Unit)? = null
}
