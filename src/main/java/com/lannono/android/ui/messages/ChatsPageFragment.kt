/*
 * Shows the chat list in a pull-to-refresh RecyclerView and opens a chat when a row is tapped.
 * onCreateView binds the views, builds MessagesModel and ChatsPageAdapter, and registers a
 * receiver for "com.lannono.chat_update" broadcasts. Every refresh path runs onRefreshData, which
 * reloads the whole list into the adapter: onViewCreated, onResume, a top-edge pull and each
 * received broadcast. The receiver registered in onCreateView is unregistered in onDestroyView, so
 * the two calls stay paired for each view.
 */
package com.lannono.android.ui.messages

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import butterknife.ButterKnife
import com.lannono.android.R
import com.lannono.android.data.MessagesModel
import com.lannono.android.data.database.AppDatabase
import com.lannono.android.data.model.Chat
import com.lannono.android.ui.chat.ChatFragment
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.pullLayout.QMUIPullLayout

class ChatsPageFragment : Fragment() {

    @BindView(R.id.pull_layout)
    lateinit var mPullLayout: QMUIPullLayout
    @BindView(R.id.topbar)
    lateinit var mTopBar: QMUITopBarLayout
    @BindView(R.id.recyclerView)
    lateinit var mRecyclerView: RecyclerView

    lateinit var mAdapter: ChatsPageAdapter
    var messagesModel: MessagesModel? = null
    /**
     * Holds the registered receiver so that onDestroyView unregisters the same instance.
     */
    private lateinit var mReceiver: BroadcastReceiver

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_chats_page, container, false)
        ButterKnife.bind(this, view)
        initTopBar()

        messagesModel = MessagesModel()

        // The pull handler is posted so it runs on a later main-thread pass, and finishActionRun
        // then ends the pull indicator.
        mPullLayout.setActionListener { pullAction ->
            mPullLayout.post {
                when (pullAction.pullEdge) {
                    QMUIPullLayout.PULL_EDGE_BOTTOM -> onLoadMore()
                    QMUIPullLayout.PULL_EDGE_TOP -> onRefreshData()
                }
                mPullLayout.finishActionRun(pullAction)
            }
        }

        mRecyclerView.layoutManager = object : LinearLayoutManager(context){
            // Child views added without their own layout params fill the list in both width and
            // height.
            override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
                return RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT)
            }
        }

        mAdapter = ChatsPageAdapter()

        mAdapter.setOnItemClick { chat ->
            val chatFragment: Fragment = ChatFragment(chat.chatId, chat.chatType, "account-chat")
            // The chat is added over this fragment, which is hidden rather than replaced, and the
            // back stack entry lets Back pop the chat and show the list again.
            val chatTransaction = activity!!.supportFragmentManager.beginTransaction()
            // The four animations are, in order, for entering, exiting, pop-entering and
            // pop-exiting.
            chatTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
            chatTransaction.addToBackStack(null)
            chatTransaction.hide(this)
            chatTransaction.add(R.id.lannono_context_view, chatFragment)
            chatTransaction.show(chatFragment)
            chatTransaction.commit()
        }

        mRecyclerView.adapter = mAdapter

        registerChatUpdate()

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initData()
    }

    private fun initTopBar() {

    }

    /**
     * On first display onViewCreated and onResume each trigger a refresh.
     */
    private fun initData() = onRefreshData()

    internal fun onLoadMore() {

    }

    internal fun onRefreshData() {
        // The list loads only when an auth row with key 0 exists; with no row the adapter keeps
        // its current data.
        val auth = AppDatabase.getInstance().authDao().getAuth(0)
        if (auth != null) {
            messagesModel?.getChatList { chats ->
                mAdapter.setData(chats as MutableList<Chat>)
                mRecyclerView.scrollToPosition(0)
                Log.i("chats", chats.size.toString())
            }
        }
    }

    private fun registerChatUpdate() {
        val receiver = ChatMessageReceiver()
        val filter = IntentFilter("com.lannono.chat_update")
        // Registered on the activity, so broadcasts reach this receiver until onDestroyView, even
        // while the fragment is hidden behind an open chat.
        activity!!.registerReceiver(receiver, filter)
        mReceiver = receiver
    }

    override fun onDestroyView() {
        activity!!.unregisterReceiver(mReceiver)
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        onRefreshData()
    }

    inner class ChatMessageReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            onRefreshData()
        }
    }

}
