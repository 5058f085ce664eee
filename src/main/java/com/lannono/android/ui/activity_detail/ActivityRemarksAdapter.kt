/*
 * Lists an activity's remarks in a RecyclerView. setData replaces the list and redraws every row.
 * Each bound row shows the sender's avatar and name, the text, and the time as month, day, hour
 * and minute.
 */
package com.lannono.android.ui.activity_detail

import android.icu.text.SimpleDateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.lannono.android.R
import com.lannono.android.data.model.ActivityRemark

class ActivityRemarksAdapter : RecyclerView.Adapter<ActivityRemarksAdapter.ViewHolder>() {
    /**
     * Read by getItemCount and onBindViewHolder; setData replaces it whole, and nothing here
     * changes it in place.
     */
    var items: List<ActivityRemark> = ArrayList()

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var avatarImage: SimpleDraweeView = itemView.findViewById(R.id.remark_from_avatar)
        var nameText: TextView = itemView.findViewById(R.id.remark_from_name)
        var contentText: TextView = itemView.findViewById(R.id.remark_content)
        var dateText: TextView = itemView.findViewById(R.id.remark_date)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val remarkView = LayoutInflater.from(parent.context)
            .inflate(R.layout.moment_remark_item_view, parent, false)
        return ViewHolder(remarkView)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * For example, a time of 86400 seconds becomes 86,400,000 ms, one day after the epoch, and is
     * then formatted in the device's time zone.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // time is in seconds; converting to Long before the multiply avoids Int overflow.
        holder.dateText.text = SimpleDateFormat("MM月dd日 HH:mm").format(item.time.toLong() * 1000)
        holder.contentText.text = item.text
        holder.nameText.text = item.name
        holder.avatarImage.setImageURI(item.avatar)
    }

    /**
     * Keeps a reference to the caller's list rather than a copy and redraws all rows. Later
     * changes to that list appear only after another notify.
     */
    fun setData(data: List<ActivityRemark>) {
        items = data
        notifyDataSetChanged()
    }
}
