/*
 * Shows ActivityInfo entries in a RecyclerView. Each row inflates activity_item_view, and its
 * ViewHolder finds the child views once. onBindViewHolder copies the title, date and place into
 * the row, loads the cover and avatar URIs into SimpleDraweeViews, and attaches click handlers
 * that pass the bound item to optional callbacks. setData replaces the list and appendData extends
 * it; both then redraw every row.
 */
package com.lannono.android.ui.activities

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.lannono.android.R
import com.lannono.android.data.model.ActivityInfo
import com.qmuiteam.qmui.kotlin.onClick

class ActivitiesPageAdapter : RecyclerView.Adapter<ActivitiesPageAdapter.ViewHolder>() {

    /**
     * setData stores the caller's list object without copying it, so a later appendData adds to
     * that same list.
     */
    var items = mutableListOf<ActivityInfo>()

    /**
     * When a callback is null, the safe call makes the tap do nothing.
     */
    var onItemClick: ((ActivityInfo) -> Unit)? = null

    var onAvatarClick: ((ActivityInfo) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.activity_item_view, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.titleText.text = item.title
        holder.dateText.text = item.date
        holder.placeText.text = item.place
        holder.coverImage.setImageURI(item.cover)
        holder.avatarImage.setImageURI(item.avatar)
        // Handlers are reattached on every bind, so a recycled holder reports the item it now
        // shows rather than an earlier one.
        holder.itemView.onClick {
            onItemClick?.invoke(item)
        }
        holder.avatarImage.onClick {
            onAvatarClick?.invoke(item)
        }

    }

    fun setData(data: MutableList<ActivityInfo>) {
        this.items = data
        this.notifyDataSetChanged()
    }

    fun appendData(data: List<ActivityInfo>) {
        this.items.addAll(data)
        // Every row is rebound. For example, appending 5 items to 10 refreshes all 15 rows, not
        // just the new ones.
        this.notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        lateinit var activityView: View
        lateinit var coverImage: SimpleDraweeView
        lateinit var avatarImage: SimpleDraweeView
        lateinit var titleText: TextView
        lateinit var dateText: TextView
        lateinit var placeText: TextView

        /**
         * The lookups run once per holder, not on every bind.
         */
        init {
            activityView = itemView
            coverImage = itemView.findViewById(R.id.activity_cover)
            avatarImage = itemView.findViewById(R.id.activity_owner_avatar)
            titleText = itemView.findViewById(R.id.activity_title)
            dateText = itemView.findViewById(R.id.activity_date)
            placeText = itemView.findViewById(R.id.activity_place)
        }

    }

}
