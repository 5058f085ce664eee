/*
 * Shows a pull-to-refresh list of received greets and opens a profile or chat screen from it.
 * onCreateView binds the views, creates messagesModel, wires the pull layout and adapter
 * callbacks, then loads the first page through onRefreshData. onRefreshData reads the stored auth
 * row and replaces the adapter data only on a successful response. Both click callbacks hide this
 * fragment and add the new one into lannono_context_view as a back-stack entry, so Back returns
 * here.
 */
package com.lannono.android.ui.messages

import android.os.Bundle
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
import com.lannono.android.data.model.Greet
import com.lannono.android.data.model.Message
import com.lannono.android.ui.chat.ChatFragment
import com.lannono.android.ui.profile.ProfileFragment
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.pullLayout.QMUIPullLayout

import java.util.UUID

class GreetsPageFragment: Fragment() {
    lateinit var messagesModel: MessagesModel

    @BindView(R.id.topbar)
    lateinit var mTopBar: QMUITopBarLayout
    @BindView(R.id.pull_layout)
    lateinit var mPullLayout: QMUIPullLayout
    @BindView(R.id.recyclerView)
    lateinit var mRecyclerView: RecyclerView
    lateinit var mAdapter: GreetsPageAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_greets_page, container, false)!!
        ButterKnife.bind(this, v)

        initTopBar()

        messagesModel = MessagesModel()
        // finishActionRun comes after the refresh or load call in the same posted runnable, so the
        // pull indicator is released as soon as that call returns.
        mPullLayout.setActionListener { action ->
            mPullLayout.post {
                if (action.pullEdge == QMUIPullLayout.PULL_EDGE_TOP) {
                    onRefreshData()
                } else if (action.pullEdge == QMUIPullLayout.PULL_EDGE_BOTTOM) {
                    onLoadMore()
                }
                mPullLayout.finishActionRun(action)
            }
        }
        // Items created without their own layout params get MATCH_PARENT on both axes and fill the
        // RecyclerView.
        mRecyclerView.layoutManager = object : LinearLayoutManager(getContext()) {
            override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams =
                RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        mAdapter = GreetsPageAdapter()
        // hide plus add, rather than replace, keeps this fragment and its list in memory; the last
        // two animations play when Back pops the entry.
        mAdapter.onAvatarClick = { greet ->
            val fragment: Fragment = ProfileFragment(greet.from)
            activity!!.supportFragmentManager.beginTransaction().apply {
                setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right
                )
                addToBackStack(null)
                hide(this@GreetsPageFragment)
                add(R.id.lannono_context_view,fragment)
                show(fragment)
                commit()
            }
        }
        // An existing local chat for greetId is reused unchanged. If isReply is 1, a missing chat
        // is created with empty text and 0, and the action is "account-chat". Otherwise the chat
        // is created with greet.text and -1, a copy of the greet is saved as its first message,
        // and the action is "reply-greet".
        mAdapter.onItemClick = { greet ->
            val localChat = messagesModel.getLocalChat(greet.greetId,"chat")
            var completeAction = "reply-greet"
            if(greet.isReply==1) {
                completeAction = "account-chat"
                if(localChat==null) {
                    messagesModel.createLocalChat(
                        greet.greetId,
                        "chat",
                        greet.fromAvatar,
                        greet.fromName,
                        "",
                        0
                    )
                }
            } else {
                // An unanswered greet opens a new local chat seeded with the greet text
                if(localChat == null) {
                    messagesModel.createLocalChat(
                        greet.greetId,
                        "chat",
                        greet.fromAvatar,
                        greet.fromName,
                        greet.text,
                        -1
                    )
                    // The message gets a fresh random id; sender, text, time and status are copied
                    // from the greet.
                    val msg = Message(UUID.randomUUID().toString(), 0, greet.greetId, "chat", "", greet.from, greet.fromName, greet.fromAvatar, "text", greet.text, greet.time, greet.status)
                    messagesModel.saveChatMessage(msg)
                }
            }
            val fragment: Fragment = ChatFragment(greet.greetId,"chat", completeAction)
            activity!!.supportFragmentManager.beginTransaction().apply {
                setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right
                )
                addToBackStack(null)
                hide(this@GreetsPageFragment)
                add(R.id.lannono_context_view,fragment)
                show(fragment)
                commit()
            }
        }
        mRecyclerView.adapter = mAdapter

        // This runs before the view is returned, so mAdapter and messagesModel must already be
        // set.
        initData()
        return v
    }

    private fun initData() {
        onRefreshData()
    }

    fun onRefreshData() {
        // Auth is read from the row with key 0. With no row, no request is made and the list keeps
        // its current items.
        val auth = AppDatabase.getInstance().authDao().getAuth(0)
        if(auth!=null)
            messagesModel.doReceivedGreetsRequest(
                auth.phone, auth.token, auth.accountId
            ) { code, response ->
                run {
                    // A non-zero code or null response leaves the list unchanged. On success the
                    // whole list is replaced and scrolled to the top.
                    if(code==0 && response!=null) {
                        val data = response as MutableList<Greet>
                        mAdapter.setData(data)
                        mRecyclerView.scrollToPosition(0)
                    }
                }
            }
    }

    fun onLoadMore() {
    }

    private fun initTopBar() {
    }


}
