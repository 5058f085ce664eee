/*
 * Binds Greet items to rows showing the sender's avatar and name, the greeting text and a
 * formatted time. The list is replaced by setData or extended by appendData, and each call redraws
 * every row. Tapping a row or its avatar passes that row's Greet to the optional onItemClick or
 * onAvatarClick callback.
 */
package com.lannono.android.ui.messages

import android.icu.text.SimpleDateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.lannono.android.R
import com.lannono.android.data.model.Greet
import com.qmuiteam.qmui.kotlin.onClick

class GreetsPageAdapter : RecyclerView.Adapter<GreetsPageAdapter.ViewHolder>() {
    /**
     * setData keeps the caller's list rather than a copy, so appendData later adds to that same
     * list.
     */
    var items: MutableList<Greet> = ArrayList()
    var onItemClick: ((Greet) -> Unit)? = null
    var onAvatarClick: ((Greet) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.greet_item_view, parent, false)


        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val greet = items[position]
        Glide.with(holder.avatarImage).load(greet.fromAvatar).into(holder.avatarImage)
        holder.nameText.text = greet.fromName
        holder.contentText.text = greet.text
        // The time is read as seconds and multiplied by 1000 for milliseconds, so 60 becomes 60000
        // ms, a minute after the epoch, shown in the device time zone as month, day and
        // hour:minute.
        holder.dateText.text = SimpleDateFormat("MM月dd日 HH:mm").format(greet.time.toLong() * 1000)
        // The listeners are set again on every bind, so a recycled holder reports the Greet it
        // currently shows; a null callback does nothing.
        holder.itemView.onClick {onItemClick?.invoke(greet)}
        holder.avatarImage.onClick {onAvatarClick?.invoke(greet)}
    }

    /**
     * The child views are looked up once when the holder is created and then reused on every bind.
     */
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var greetView: View
        var avatarImage: ImageView
        var nameText: TextView
        var contentText: TextView
        var dateText: TextView
        init {
            greetView = itemView
            avatarImage = itemView.findViewById(R.id.greet_from_avatar)
            nameText = itemView.findViewById(R.id.greet_from_name)
            contentText = itemView.findViewById(R.id.greet_content)
            dateText = itemView.findViewById(R.id.greet_date)
        }
    }

    fun setData(data: MutableList<Greet>) {
        this.items = data
        notifyDataSetChanged()
    }

    fun appendData(data: List<Greet>) {
        this.items.addAll(data)
        notifyDataSetChanged()
    }
}
