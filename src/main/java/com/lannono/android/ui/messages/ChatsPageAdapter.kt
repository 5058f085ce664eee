/*
 * Lists the user's chats. Each row shows the avatar, title, brief, a time made readable by
 * DateUtility, and an unread badge. A tap passes the row's Chat to the callback given to
 * setOnItemClick. setData swaps in the caller's own mutable list and redraws all rows.
 */
package com.lannono.android.ui.messages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.lannono.android.R
import com.lannono.android.data.model.Chat
import com.lannono.android.utility.DateUtility
import com.qmuiteam.qmui.kotlin.onClick

class ChatsPageAdapter : RecyclerView.Adapter<ChatsPageAdapter.ViewHolder>() {
    /**
     * Mutable and shared with the caller, so a caller holding the same list can change it; the
     * rows follow only after a notify.
     */
    var items: MutableList<Chat> = ArrayList()
    private var onItemClick: ((Chat) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.chat_item_view, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val chat = items[position]
        holder.avatarImage.setImageURI(chat.avatar)
        holder.titleText.text = chat.title
        holder.briefText.text = chat.brief
        holder.dateText.text = DateUtility.readable(chat.time)
        // The badge shows only while there are unread messages.
        holder.unreadText.text = chat.unread.toString()
        // Set on every bind so a reused holder does not keep an earlier chat's badge; for example,
        // unread 3 shows 3 and unread 0 hides it.
        holder.unreadText.visibility = if (chat.unread > 0) View.VISIBLE else View.GONE
        // Replaced on each bind, so the click passes the chat bound now.
        holder.itemView.onClick { onItemClick?.invoke(chat) }
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var avatarImage: SimpleDraweeView = itemView.findViewById(R.id.chat_avatar)
        var titleText: TextView = itemView.findViewById(R.id.chat_title)
        var briefText: TextView = itemView.findViewById(R.id.chat_brief)
        var dateText: TextView = itemView.findViewById(R.id.chat_date)
        var unreadText: TextView = itemView.findViewById(R.id.chat_unread)
    }

    fun setOnItemClick(callback: (Chat) -> Unit) {
        onItemClick = callback
    }

    fun setData(data: MutableList<Chat>) {
        this.items = data
        notifyDataSetChanged()
    }
}
