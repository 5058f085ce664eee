/*
 * Shows the signed-in account's interactions in a pull-to-refresh list and opens a moment's detail
 * when a row is tapped. onCreateView binds views, creates the model, wires the pull listener,
 * layout manager and adapter, and only then loads data, so momentsModel and mAdapter exist before
 * any request callback uses them. A top pull reloads through onRefreshData, and a tap pushes
 * MomentDetailFragment onto the back stack.
 */
package com.lannono.android.ui.moments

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
import com.lannono.android.data.MomentsModel
import com.lannono.android.data.database.AppDatabase
import com.lannono.android.ui.moment_detail.MomentDetailFragment
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.pullLayout.QMUIPullLayout

class InteractionsPageFragment : Fragment() {
    @BindView(R.id.topbar)
    lateinit var mTopBar: QMUITopBarLayout
    @BindView(R.id.pull_layout)
    lateinit var mPullLayout: QMUIPullLayout
    @BindView(R.id.recyclerView)
    lateinit var mRecyclerView: RecyclerView
    lateinit var mAdapter: InteractionsPageAdapter
    lateinit var momentsModel: MomentsModel
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_moments_page, container, false)
        ButterKnife.bind(this, view)
        initTopBar()
        momentsModel = MomentsModel()
        // Handles the pull on the next frame, then ends the pull animation straight away, before
        // any request started by the refresh returns.
        mPullLayout.setActionListener { pullAction ->
            mPullLayout.post {
                if (pullAction.pullEdge == QMUIPullLayout.PULL_EDGE_TOP) {
                    onRefreshData()
                } else if (pullAction.pullEdge == QMUIPullLayout.PULL_EDGE_BOTTOM) {
                    onLoadMore()
                }
                mPullLayout.finishActionRun(pullAction)
            }
        }
        mRecyclerView.layoutManager = object : LinearLayoutManager(context) {
            // Child rows given default params fill the list in both directions.
            override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
                return RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
        }
        mAdapter = InteractionsPageAdapter()
        // Hides this list rather than replacing it and records the transaction, so back removes
        // the detail and shows the list again with the reverse slides; activity!! throws if the
        // fragment is detached.
        mAdapter.onItemClick = { interaction ->
            val momentDetailFragment = MomentDetailFragment(interaction.momentId)
            val transaction = activity!!.supportFragmentManager.beginTransaction()
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
            transaction.addToBackStack(null)
            transaction.hide(this)
            transaction.add(R.id.lannono_context_view, momentDetailFragment)
            transaction.show(momentDetailFragment)
            transaction.commit()
        }
        mRecyclerView.adapter = mAdapter
        initData()
        return view
    }

    private fun initTopBar() {}
    private fun initData() {
        onRefreshData()
    }

    fun onLoadMore() {}
    fun onRefreshData() {
        // With no stored auth record for key 0, nothing is requested and the list keeps its rows.
        val user = AppDatabase.instance.authDao().getAuth(0)
        if (user != null) {
            // Only a zero error code with data replaces the rows and jumps to the top; any failure
            // leaves the current list shown.
            momentsModel.doInteractionListRequest(user.phone, user.token, user.accountId) { errCode, data ->
                if (errCode == 0 && data != null) {
                    mAdapter.setData(data)
                    mRecyclerView.scrollToPosition(0)
                }
            }
        }
    }
}
