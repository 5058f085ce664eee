/*
 * Shows a chat conversation in a RecyclerView, with each row either a centred notice or a message
 * bubble carrying name, avatar, content and an optional date. The adapter reads the stored auth
 * record once at construction and uses its account id to put the user's own messages on the right
 * in green and everyone else's on the left in blue. Callers replace the whole list through
 * setData, which redraws every row. Row and avatar taps are passed to the optional onItemClick and
 * onAvatarClick callbacks.
 */
package com.lannono.android.ui.chat

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.lannono.android.R
import com.lannono.android.data.database.AppDatabase
import com.lannono.android.data.database.AuthEntity
import com.lannono.android.data.model.Message
import com.lannono.android.utility.DateUtility
import com.lannono.android.utility.dp_i
import com.qmuiteam.qmui.kotlin.onClick

class ChatMessagesAdapter : RecyclerView.Adapter<ChatMessagesAdapter.ViewHolder>() {

    var onAvatarClick: ((data: Message) -> Unit)? = null
    var onItemClick: ((data: Message) -> Unit)? = null
    lateinit var auth: AuthEntity
    lateinit var items: List<Message>

    init {
        // Runs a synchronous database read on whatever thread builds the adapter, and throws if
        // there is no auth row with key 0.
        auth = AppDatabase.getInstance().authDao().getAuth(0)!!
        items = ArrayList()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.chat_message_item_view, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = items[position]
        // Each message is compared with the message after it, and the last message is compared
        // with the current time. For example, times 1000 and 1400 give a gap of 400, which is over
        // 300, so the date shows on the earlier message, the last one before the pause.
        var nextTime = DateUtility.currentTimestamp
        if (position + 1 < items.size) {
            nextTime = items[position + 1].time
        }
        val diffTime = nextTime - data.time

        // 让公告，信息，都隐藏，然后按需显示
        holder.noticeText.visibility = View.INVISIBLE
        // Both parts must be reset on every bind, because a recycled row may still show whatever
        // its earlier message displayed.
        holder.messageArea.visibility = View.INVISIBLE

        // 如果是公告消息
        if (data.fromId == 0) {
            holder.noticeText.text = data.content
            holder.noticeText.visibility = View.VISIBLE
            // Notice rows stop here, so they get no name, avatar or date, and drop the click
            // listeners a recycled row had for its earlier message.
            holder.itemView.setOnClickListener(null)
            holder.avatarImage.setOnClickListener(null)
            return
        }

        // 不是公告的消息，默认消息框显示
        holder.messageArea.visibility = View.VISIBLE
        // The text is filled in even when the date stays hidden, so the date view is always ready
        // to be made visible.
        holder.dateText.text = DateUtility.readable(data.time)
        // 因为回收利用，默认情况下，隐藏日期
        holder.dateText.visibility = View.INVISIBLE
        // 如果超出 N 秒
        if (diffTime > 300) {
            holder.dateText.visibility = View.VISIBLE
        }
        holder.contentText.text = data.content
        holder.nameText.text = data.fromName
        // 头像
        holder.avatarImage.setImageURI(data.fromAvatar)

        // 判断是自己发送的消息还是别人的消息
        if (auth.accountId == data.fromId) {
            // 自己发送的消息，居右
            val avatarLayParams = ConstraintLayout.LayoutParams(holder.avatarImage.layoutParams)
            avatarLayParams.rightToRight = holder.messageArea.id
            holder.avatarImage.layoutParams = avatarLayParams

            val nameLayParams = ConstraintLayout.LayoutParams(holder.nameText.layoutParams)
            nameLayParams.rightToLeft = holder.avatarImage.id
            nameLayParams.rightMargin = holder.nameText.dp_i(10f)
            holder.nameText.layoutParams = nameLayParams

            holder.contentLayout.setBackgroundResource(R.drawable.shape_corner_green)
            val contentLayParams = ConstraintLayout.LayoutParams(holder.contentLayout.layoutParams)
            contentLayParams.topToBottom = holder.nameText.id
            contentLayParams.rightToLeft = holder.avatarImage.id
            contentLayParams.rightMargin = holder.contentLayout.dp_i(10f)
            holder.contentLayout.layoutParams = contentLayParams
        } else {
            // 别人的消息，居左
            val avatarLayParams = ConstraintLayout.LayoutParams(holder.avatarImage.layoutParams)
            avatarLayParams.leftToLeft = holder.messageArea.id
            holder.avatarImage.layoutParams = avatarLayParams

            val nameLayParams = ConstraintLayout.LayoutParams(holder.nameText.layoutParams)
            nameLayParams.leftToRight = holder.avatarImage.id
            nameLayParams.leftMargin = holder.nameText.dp_i(10f)
            holder.nameText.layoutParams = nameLayParams

            holder.contentLayout.setBackgroundResource(R.drawable.shape_corner_blue)
            val contentLayParams = ConstraintLayout.LayoutParams(holder.contentLayout.layoutParams)
            contentLayParams.topToBottom = holder.nameText.id
            contentLayParams.leftToRight = holder.avatarImage.id
            contentLayParams.leftMargin = holder.contentLayout.dp_i(10f)
            holder.contentLayout.layoutParams = contentLayParams
        }

        // The callbacks are read at click time, so handlers set after binding still receive the
        // taps.
        holder.itemView.onClick {
            onItemClick?.invoke(data)
        }
        holder.avatarImage.onClick {
            onAvatarClick?.invoke(data)
        }
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list only show
     * after another setData call.
     */
    fun setData(data: List<Message>) {
        this.items = data
        notifyDataSetChanged()
    }

    /**
     * Looks up all the row's child views once, when the holder is created, so binding does no view
     * searches.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var messageView: View
        lateinit var noticeText: TextView
        lateinit var messageArea: ConstraintLayout
        lateinit var avatarImage: SimpleDraweeView
        lateinit var nameText: TextView
        lateinit var contentLayout: ConstraintLayout
        lateinit var contentText: TextView
        lateinit var dateText: TextView

        init {
            messageView = itemView
            noticeText = itemView.findViewById(R.id.notice_text)
            messageArea = itemView.findViewById(R.id.message_area)
            avatarImage = itemView.findViewById(R.id.message_from_avatar)
            nameText = itemView.findViewById(R.id.message_from_name)
            contentLayout = itemView.findViewById(R.id.content_layout)
            contentText = itemView.findViewById(R.id.message_content)
            dateText = itemView.findViewById(R.id.message_date)
        }
    }
}
