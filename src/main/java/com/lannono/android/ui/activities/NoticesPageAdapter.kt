/*
 * Shows a scrolling list of activity sign-up notices, one row per ActivityNotice.
 * onCreateViewHolder inflates a row and ViewHolder looks up its views once. onBindViewHolder fills
 * those views from items and routes taps to the optional onItemClick and onAvatarClick callbacks.
 * setData and appendData change items and redraw the whole list.
 */
package com.lannono.android.ui.activities

import android.icu.text.SimpleDateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.lannono.android.R
import com.lannono.android.data.model.ActivityNotice
import com.qmuiteam.qmui.kotlin.onClick

class NoticesPageAdapter() : RecyclerView.Adapter<NoticesPageAdapter.ViewHolder>() {

    /**
     * getItemCount and onBindViewHolder read this list directly, so editing it without setData or
     * appendData leaves rows stale until the next notify.
     */
    var items: MutableList<ActivityNotice> = ArrayList()
    var onItemClick: ((ActivityNotice) -> Unit)? = null
    var onAvatarClick: ((ActivityNotice) -> Unit)? = null

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var avatarImage: ImageView = itemView.findViewById(R.id.activity_notice_avatar)
        var nameText: TextView = itemView.findViewById(R.id.activity_notice_name)
        var actionText: TextView = itemView.findViewById(R.id.activity_notice_action)
        var dateText: TextView = itemView.findViewById(R.id.activity_notice_date)
        var titleText: TextView = itemView.findViewById(R.id.activity_notice_title)
        var applicantIdText: TextView = itemView.findViewById(R.id.activity_notice_applicantId)
        var applicantNameText: TextView = itemView.findViewById(R.id.activity_notice_applicantName)
        var applicantPhoneText: TextView = itemView.findViewById(R.id.activity_notice_applicantPhone)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoticesPageAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.activity_notice_item_view, parent, false)
        return NoticesPageAdapter.ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: NoticesPageAdapter.ViewHolder, position: Int) {
        val data = items[position]
        Glide.with(holder.avatarImage).load(data.ownerAvatar).into(holder.avatarImage)
        holder.nameText.text = data.ownerName
        // Status 1 picks the first label; every other value, including 0 or unknown codes, picks
        // the second.
        if(data.status == 1){
            holder.actionText.text = "审核通过"
        }else{
            holder.actionText.text = "正在审核"
        }
        holder.titleText.text = data.activityTitle
        holder.applicantIdText.text = data.applicantId
        holder.applicantNameText.text = data.applicantName
        holder.applicantPhoneText.text = data.applicantPhone

        // time is in seconds; widen before scaling to milliseconds
        val formatter = SimpleDateFormat("MM月dd日 HH:mm")
        // For example, time 90 becomes 90000 ms, shown in the device's default time zone.
        holder.dateText.text = formatter.format(data.time.toLong() * 1000)
        // Listeners are reset on every bind so a recycled holder reports its current item; a null
        // callback makes the tap do nothing.
        holder.itemView.onClick { onItemClick?.invoke(data) }
        holder.avatarImage.onClick {
            onAvatarClick?.invoke(data)
        }
    }

    fun setData(data: MutableList<ActivityNotice>) {
        // Keeps the caller's list itself, so later appendData calls add into that same list.
        this.items = data
        notifyDataSetChanged()
    }

    fun appendData(data: List<ActivityNotice>) {
        this.items.addAll(data)
        notifyDataSetChanged()
    }
}
