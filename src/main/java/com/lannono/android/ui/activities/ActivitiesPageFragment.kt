/*
 * Shows a pull-to-refresh list of recommended activities and opens a detail or profile screen when
 * an entry is tapped. onCreateView binds the views and connects the pull gestures to onRefreshData
 * and onLoadMore. It also sets the adapter's click callbacks and then runs the first load. Both
 * loads read the stored auth row with key 0 and send the same recommend request. A refresh
 * replaces the list and scrolls to the top, while load-more appends; with no auth row nothing is
 * requested.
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
import com.lannono.android.data.model.ActivityInfo
import com.lannono.android.ui.activity_detail.ActivityDetailFragment
import com.lannono.android.ui.profile.ProfileFragment
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.pullLayout.QMUIPullLayout

class ActivitiesPageFragment : Fragment() {

    @BindView(R.id.topbar)
    lateinit var mTopBar: QMUITopBarLayout

    @BindView(R.id.pull_layout)
    lateinit var mPullLayout: QMUIPullLayout

    @BindView(R.id.recyclerView)
    lateinit var mRecyclerView: RecyclerView

    /**
     * Both lateinit fields are assigned in onCreateView before initData runs, so the load methods
     * can only be called once the view exists.
     */
    lateinit var mAdapter: ActivitiesPageAdapter
    lateinit var activitiesModel: ActivitiesModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_activities_page, container, false)
        ButterKnife.bind(this, root)

        activitiesModel = ActivitiesModel()

        // Pulling down from the top refreshes, pulling up from the bottom loads more
        mPullLayout.setActionListener { pullAction ->
            mPullLayout.post {
                if (pullAction.pullEdge == QMUIPullLayout.PULL_EDGE_TOP) {
                    onRefreshData()
                } else if (pullAction.pullEdge == QMUIPullLayout.PULL_EDGE_BOTTOM) {
                    onLoadMore()
                }
                // This runs right after onRefreshData or onLoadMore returns, not from the request
                // callback, so the pull indicator does not wait for the result.
                mPullLayout.finishActionRun(pullAction)
            }
        }

        // Adapter item views that lack their own layout params fall back to MATCH_PARENT in both
        // dimensions.
        mRecyclerView.layoutManager = object : LinearLayoutManager(context) {
            override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
                return RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT)
            }
        }
        mAdapter = ActivitiesPageAdapter()
        // Hides this fragment instead of replacing it and adds the detail screen to
        // lannono_context_view on the back stack. Pressing back pops the detail and shows this
        // list again with its state kept; the four animations cover enter, exit, pop-enter and
        // pop-exit.
        mAdapter.onItemClick = { info ->
            val fragment = ActivityDetailFragment(info.activityId)

            val fragmentManager = activity!!.supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
            transaction.addToBackStack(null)
            transaction.hide(this@ActivitiesPageFragment)
            transaction.add(R.id.lannono_context_view, fragment)
            transaction.show(fragment)
            transaction.commit()
        }
        // Uses the same back-stack transaction as item clicks, but opens the tapped entry's author
        // profile by accountId.
        mAdapter.onAvatarClick = {
            val fragment = ProfileFragment(it.accountId)

            val fragmentManager = activity!!.supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
            transaction.addToBackStack(null)
            transaction.hide(this@ActivitiesPageFragment)
            transaction.add(R.id.lannono_context_view, fragment)
            transaction.show(fragment)
            transaction.commit()
        }
        mRecyclerView.adapter = mAdapter

        initData()

        return root
    }

    private fun initData() {
        onRefreshData()
    }

    internal fun onRefreshData() {
        val auth = AppDatabase.getInstance().authDao().getAuth(0)
        if (auth != null) {
            activitiesModel.doActivityRecommendRequest(auth.phone, auth.token, auth.accountId) { status, activities ->
                if (status == 0) {
                    if (activities != null) {
                        // The cast assumes the returned list is mutable, because setData takes a
                        // MutableList.
                        mAdapter.setData(activities as MutableList<ActivityInfo>)
                        mRecyclerView.scrollToPosition(0)
                    }
                }
            }
        }
    }

    internal fun onLoadMore() {
        val auth = AppDatabase.getInstance().authDao().getAuth(0)
        if (auth != null) {
            // Sends the same request as onRefreshData with no page or offset, so each result is
            // appended after the existing items.
            activitiesModel.doActivityRecommendRequest(auth.phone, auth.token, auth.accountId) { status, activities ->
                if (status == 0) {
                    if (activities != null) {
                        mAdapter.appendData(activities)
                    }
                }
            }
        }
    }

    private fun onDataLoaded () {

    }
}
