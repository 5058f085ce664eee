/*
 * Shows one chat's messages and lets the user send text into it, reading the chat and its messages
 * from MessagesModel's local store by the chatId and chatType kept in the arguments. Sending
 * builds a Message from the signed-in account, hands it to MessagesModel with qt, and reloads the
 * list when that succeeds. A broadcast receiver reloads the list when another component announces
 * a new message for this same chat. The receiver is registered in onCreateView and unregistered in
 * onDestroyView, so the two must stay paired. The more button offers a report action, and tapping
 * an avatar opens that sender's profile above this screen.
 */
package com.lannono.android.ui.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import butterknife.BindView
import butterknife.ButterKnife

import com.lannono.android.R
import com.lannono.android.data.MessagesModel
import com.lannono.android.data.database.AppDatabase
import com.lannono.android.data.model.Chat
import com.lannono.android.data.model.Message
import com.lannono.android.ui.profile.ProfileFragment
import com.lannono.android.utility.DateUtility
import com.lannono.android.utility.dp_i
import com.qmuiteam.qmui.kotlin.onClick
import com.qmuiteam.qmui.widget.popup.QMUIPopups
import com.qmuiteam.qmui.widget.popup.QMUIQuickAction

import java.util.UUID

class ChatFragment(): Fragment() {

    // Kept in the arguments, so that the system can make this screen again, as after a rotation.
    constructor(chatId: Int, chatType: String, qt: String) : this() {
        arguments = bundleOf("chatId" to chatId, "chatType" to chatType, "qt" to qt)
    }
    /**
     * These getters read the arguments on every access. requireArguments throws if the fragment
     * was built with no arguments, and the !! on chatType and qt throws if either key is missing.
     */
    private val chatId get() = requireArguments().getInt("chatId")
    private val chatType get() = requireArguments().getString("chatType")!!
    private val qt get() = requireArguments().getString("qt")!!

    @BindView(R.id.topname)
    lateinit var mTopName: TextView

    @BindView(R.id.back_btn)
    lateinit var mBackBtn: Button

    @BindView(R.id.more_btn)
    lateinit var mMoreBtn: ImageButton

    @BindView(R.id.recyclerView)
    lateinit var mMessagesView: RecyclerView

    @BindView(R.id.message_input_text)
    lateinit var mInput: TextView

    @BindView(R.id.send_message_btn)
    lateinit var mSendBtn: Button

    lateinit var mAdapter: ChatMessagesAdapter
    /**
     * Null when the local store has no chat for this chatId and chatType. In that case sending is
     * skipped and the title is left unset.
     */
    private var chat: Chat? = null
    private var messages: List<Message>? = null
    lateinit var messagesModel: MessagesModel
    private lateinit var mReceiver: BroadcastReceiver


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_chat,container,false)
        ButterKnife.bind(this, view)

        messagesModel = MessagesModel()
        // The chat is looked up once each time the view is created, so later changes to the stored
        // chat are not read back here.
        chat = messagesModel.getLocalChat(chatId, chatType)

        mBackBtn.onClick {
            activity?.supportFragmentManager?.popBackStack()
        }

        mSendBtn.onClick {
            // doSendMessage reads chat!! several times, so this check is what stops it from
            // throwing when no local chat exists.
            if (chat != null) {
                doSendMessage()
            }
        }

        mAdapter = ChatMessagesAdapter()
        // The click hands over the tapped message, and the profile is opened for that message's
        // sender.
        mAdapter.onAvatarClick = {
            val fragment = ProfileFragment(it.fromId)
            activity!!.supportFragmentManager.beginTransaction().run {
                setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                addToBackStack(null)
                // Hiding instead of replacing keeps this view, and so its receiver, alive under
                // the profile screen. Popping the back stack shows this screen again.
                hide(this@ChatFragment)
                add(R.id.lannono_context_view, fragment)
                show(fragment)
                commit()
            }
        }

        mMessagesView.layoutManager = LinearLayoutManager(context)
        mMessagesView.adapter = mAdapter

        mMoreBtn.onClick  {
            QMUIPopups.quickAction(context!!, it.dp_i(56F), it.dp_i(56F))
                .shadow(true)
                .edgeProtection(it.dp_i(10f))
                .radius(it.dp_i(5F))
                .addAction(QMUIQuickAction.Action()
                    .icon(R.drawable.icon_quick_action_line)
                    .text("举报")
                    .onClick { action, _, _ ->
                        action.dismiss()
                        doReportUser()
                    })
                .show(it)
        }
        // Every view creation registers a new receiver. onDestroyView removes it, so a destroyed
        // view does not keep receiving broadcasts.
        registerChatMessageReceiver()
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mTopName.text = chat?.title
        loadMessages()
    }


    /**
     * The whole list is fetched again and handed to the adapter, then scrolled to the last index
     * so the newest message shows.
     */
    private fun loadMessages() {
        messages = messagesModel.getChatMessageList(chatId, chatType)
        mAdapter.setData(messages!!)
        mMessagesView.scrollToPosition(messages!!.size - 1)
        // The unread count is written back only when it is above zero, which avoids a store write
        // on every reload.
        if (chat != null && chat!!.unread > 0) {
            chat?.unread = 0
            messagesModel.updateLocalChat(chat!!)
        }
    }

    private fun doSendMessage() {
        // If there is no auth record or no matching account, nothing is sent and no error is
        // shown.
        val auth = AppDatabase.getInstance().authDao().getAuth(0)
        if (auth != null) {
            val account = AppDatabase.getInstance().accountDao().getAccount(auth.accountId)
            if (account != null) {
                // Each outgoing message gets a fresh random UUID string as its id.
                val id = UUID.randomUUID().toString()
                val chatId = chat!!.chatId
                val chatType = chat!!.chatType
                val chatTitle = chat!!.title
                val fromId = account.id
                val fromName = account.name
                val fromAvatar = account.avatar
                val type = "text"
                val content = mInput.text.toString()
                val createTime = DateUtility.currentTimestamp
                val status = 0
                val chatMessage = Message(
                    id,
                    0,
                    chatId,
                    chatType,
                    chatTitle,
                    fromId,
                    fromName,
                    fromAvatar,
                    type,
                    content,
                    createTime,
                    status
                )

                // The input is cleared only after a successful send, so text that failed to send
                // stays in the box.
                if (messagesModel.sendMessage(qt, chatMessage)) {
                    loadMessages()
                    mInput.text = ""
                }
            }
        }
    }

    private fun registerChatMessageReceiver() {
        val broadcastReceiver = ChatMessageReceiver()
        // Only broadcasts with this exact action string reach the receiver. onReceive then filters
        // them down to this chat.
        val intentFilter = IntentFilter("com.lannono.chat_message_receiver")
        activity!!.registerReceiver(broadcastReceiver, intentFilter);
        mReceiver = broadcastReceiver
    }

    override fun onDestroyView() {
        // The same instance that was registered must be passed here.
        activity!!.unregisterReceiver(mReceiver)
        super.onDestroyView()
    }

    // Reloads the list when a broadcast arrives for this chat
    inner class ChatMessageReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing chatId extra reads as 0. For example, a broadcast with chatId 5 and
            // chatType "group" reloads only a fragment whose chatId is 5 and whose chatType is
            // "group". Any mismatch is ignored.
            val chatId = intent?.getIntExtra("chatId", 0)
            val chatType = intent?.getStringExtra("chatType")
            if (chatId != null && chatId == this@ChatFragment.chatId) {
                if (chatType != null && chatType == this@ChatFragment.chatType) {
                    loadMessages()
                }
            }
        }
    }

    internal fun doReportUser() {
        val auth  = AppDatabase.getInstance().authDao().getAuth(0)
        if (auth != null) {
            val phone = auth.phone
            val token = auth.token
            val accountId = auth.accountId
            // This reports the current chat's id with the kind "chat", using the stored phone,
            // token and account id. The callback's code 0 means success, and any other value shows
            // the retry toast.
            messagesModel.doReportUserRequest(phone, token, accountId, chat!!.chatId, "chat") {
                if (it == 0) {
                    val toast = Toast.makeText(
                        context,
                        "举报成功，感谢您为社区做的贡献！",
                        Toast.LENGTH_LONG
                    )
                    // Both toasts are centered on the screen instead of appearing at the default
                    // bottom position.
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                } else {
                    val toast = Toast.makeText(
                        context,
                        "举报失败，请稍后重试!",
                        Toast.LENGTH_LONG
                    )
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                }
            }
        }
    }
}
