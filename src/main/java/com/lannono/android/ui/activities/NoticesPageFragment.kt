/*
 * Shows a pull-to-refresh list of activity notices and opens detail or profile screens from it.
 * onCreateView binds the views, creates the model and adapter, wires the pull and click handlers,
 * then triggers a first refresh. A top pull goes to onRefreshData, which reads the stored auth
 * record and replaces the adapter's list with the model's result. Item and avatar clicks hide this
 * fragment and add a new one into the host container, with a back-stack entry.
 */
package com.lannono.android.ui.activities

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
import com.lannono.android.data.ActivitiesModel
import com.lannono.android.data.database.AppDatabase
import com.lannono.android.data.model.ActivityNotice
import com.lannono.android.ui.activity_detail.ActivityDetailFragment
import com.lannono.android.ui.profile.ProfileFragment
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.pullLayout.QMUIPullLayout

class NoticesPageFragment : Fragment() {
    @BindView(R.id.topbar)
    lateinit var mTopBar: QMUITopBarLayout

    @BindView(R.id.pull_layout)
    lateinit var mPullLayout: QMUIPullLayout

    @BindView(R.id.recyclerView)
    lateinit var mRecyclerView: RecyclerView

    lateinit var mModel: ActivitiesModel

    lateinit var mAdapter: NoticesPageAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_moments_page, container, false)

        // Binding must happen before any of the view fields are read, otherwise the lateinit
        // properties throw.
        ButterKnife.bind(this, view)

        initTopBar()

        mModel = ActivitiesModel()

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

        // Rows without their own layout params get MATCH_PARENT for both width and height.
        mRecyclerView.layoutManager = object : LinearLayoutManager(context) {
            override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
                return RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.MATCH_PARENT
                )
            }
        }

        mAdapter = NoticesPageAdapter()
        // Hiding this fragment instead of replacing it keeps it alive underneath; addToBackStack
        // lets Back reverse the whole transaction using the popEnter and popExit animations.
        mAdapter.onItemClick = {
            val fragment = ActivityDetailFragment(it.activityId)
            activity!!.supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.slide_in_right,  // enter
                    R.anim.slide_out_left,  // exit
                    R.anim.slide_in_left,   // popEnter
                    R.anim.slide_out_right  // popExit
                )
                .addToBackStack(null)
                .hide(this)
                .add(R.id.lannono_context_view, fragment)
                .show(fragment)
                .commit()
        }
        // Same transaction as the item click, but opens the profile of the notice's owner.
        mAdapter.onAvatarClick = {
            val fragment = ProfileFragment(it.ownerId)
            activity!!.supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.slide_in_right,  // enter
                    R.anim.slide_out_left,  // exit
                    R.anim.slide_in_left,   // popEnter
                    R.anim.slide_out_right  // popExit
                )
                .addToBackStack(null)
                .hide(this)
                .add(R.id.lannono_context_view, fragment)
                .show(fragment)
                .commit()
        }
        mRecyclerView.adapter = mAdapter

        initData()

        return view
    }

    //初始化数据
    private fun initData() {
        onRefreshData()//刷新数据
    }

    internal fun onRefreshData() {
        // Only the auth row with id 0 is used; if none exists, a refresh does nothing and the list
        // keeps its current contents.
        val auth = AppDatabase.getInstance().authDao().getAuth(0)
        if (auth != null) {
            mModel.doActivityNoticeListRequest(auth.phone, auth.token, auth.accountId) { code, data ->
                if (code == 0) {//成功
                    if (data != null) {
                        // The cast expects the model to deliver a mutable list of ActivityNotice.
                        mAdapter.setData(data as MutableList<ActivityNotice>)
                        // Jumps back to the first row so the newly loaded top item is visible.
                        mRecyclerView.scrollToPosition(0)
                    }
                }
            }
        }
    }

    /**
     * A bottom pull reaches this empty body, so the pull finishes without adding items.
     */
    internal fun onLoadMore() {
    }

    /**
     * Called during onCreateView; with an empty body the top bar keeps whatever the layout
     * defines.
     */
    private fun initTopBar() {

    }
}
