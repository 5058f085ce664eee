/*
 * Renders Interaction records as RecyclerView rows showing avatar, sender name, text and readable
 * time, and reports row taps through an optional callback. Callers fill it with setData, which
 * swaps in their list, or appendData, which adds to the current one; both trigger a full redraw.
 */
package com.lannono.android.ui.moments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.lannono.android.R
import com.lannono.android.data.model.Interaction
import com.lannono.android.utility.DateUtility
import com.qmuiteam.qmui.kotlin.onClick

class InteractionsPageAdapter : RecyclerView.Adapter<InteractionsPageAdapter.ViewHolder>() {
    var items: MutableList<Interaction> = ArrayList()
    var onItemClick: ((Interaction) -> Unit)? = null

    /**
     * Looks up the row's child views once per inflation, so binding a recycled row does not search
     * the layout again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var interactionView: View = itemView
        var avatarImage: ImageView = itemView.findViewById(R.id.interaction_from_avatar)
        var nameText: TextView = itemView.findViewById(R.id.interaction_from_name)
        var contentText: TextView = itemView.findViewById(R.id.interaction_content)
        var dateText: TextView = itemView.findViewById(R.id.interaction_date)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.interaction_item_view, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val interaction = items[position]
        Glide.with(holder.avatarImage).load(interaction.fromAvatar).into(holder.avatarImage)
        holder.nameText.text = interaction.fromName
        holder.contentText.text = interaction.text
        holder.dateText.text = DateUtility.readable(interaction.time)
        // Replaces the listener on each bind so a recycled row reports the interaction it now
        // shows, not an earlier one.
        holder.itemView.onClick {
            onItemClick?.invoke(interaction)
        }
    }

    /**
     * Keeps the caller's list itself, so later appendData calls add to that same list.
     */
    fun setData(data: MutableList<Interaction>) {
        items = data
        notifyDataSetChanged()
    }

    fun appendData(data: List<Interaction>) {
        items.addAll(data)
        notifyDataSetChanged()
    }
}
