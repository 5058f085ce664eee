/*
 * Shows a pull-to-refresh list of recommended moments and routes taps to a detail screen, a
 * profile screen or a like action. onCreateView binds the views, creates a MomentsModel, wires the
 * pull layout, recycler and adapter callbacks, and only then loads the first page; the request
 * callbacks depend on momentsModel and mAdapter already being set. Pulling at the top and at the
 * bottom both send the same recommend request with the stored auth. A refresh replaces the list
 * and scrolls to the top, while load-more appends to it. Detail and profile screens are added over
 * this fragment in a shared container, which hides this fragment and records the change on the
 * back stack.
 */
package com.lannono.android.ui.moments

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import butterknife.BindView
import butterknife.ButterKnife

import com.lannono.android.R
import com.lannono.android.data.MomentsModel
import com.lannono.android.data.database.AppDatabase
import com.lannono.android.data.model.Moment
import com.lannono.android.ui.moment_detail.MomentDetailFragment
import com.lannono.android.ui.profile.ProfileFragment
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.pullLayout.QMUIPullLayout

class MomentsPageFragment : Fragment() {

    @BindView(R.id.pull_layout)
    lateinit var mPullLayout: QMUIPullLayout

    @BindView(R.id.topbar)
    lateinit var mTopBar: QMUITopBarLayout

    @BindView(R.id.recyclerView)
    lateinit var mRecyclerView: RecyclerView

    lateinit var mAdapter: MomentsPageAdapter

    lateinit var momentsModel: MomentsModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_moments_page, container, false)
        // The bind must happen before any use of the lateinit view fields; touching mPullLayout
        // earlier throws UninitializedPropertyAccessException.
        ButterKnife.bind(this, view)
        initTopBar()

        momentsModel = MomentsModel()

        mPullLayout.setActionListener { pullAction ->
            mPullLayout.post {
                if (QMUIPullLayout.PULL_EDGE_TOP == pullAction.pullEdge) {
                    onRefreshData()
                } else if (QMUIPullLayout.PULL_EDGE_BOTTOM == pullAction.pullEdge) {
                    onLoadMore()
                }
                mPullLayout.finishActionRun(pullAction)
            }
        }

        mRecyclerView.setLayoutManager(object : LinearLayoutManager(context) {
            // New item views default to MATCH_PARENT in both directions unless the adapter sets
            // its own layout params.
            override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
                return RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.MATCH_PARENT
                )
            }
        })

        mAdapter = MomentsPageAdapter()
        mAdapter.onItemClick = { moment ->
            // Moment Detail
            val momentDetailFragment = MomentDetailFragment(moment.momentId)
            activity!!.supportFragmentManager.beginTransaction().apply {
                setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right
                )
                // The back stack entry lets Back reverse this transaction. It removes the detail
                // fragment and re-shows this one, using the slide_in_left and slide_out_right pop
                // animations.
                addToBackStack(null)
                hide(this@MomentsPageFragment)
                add(R.id.lannono_context_view, momentDetailFragment)
                show(momentDetailFragment)
                commit()
            }
        }
        mAdapter.onAvatarClick = { moment ->
            // Profile
            val profileFragment = ProfileFragment(moment.accountId)
            activity!!.supportFragmentManager.beginTransaction().apply {
                setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right
                )
                addToBackStack(null)
                hide(this@MomentsPageFragment)
                add(R.id.lannono_context_view, profileFragment)
                show(profileFragment)
                commit()
            }
        }
        // Only liked == 0 sends a request. Any other value shows the same centered toast as a
        // code-1 response in onLike, without calling the server.
        mAdapter.onLikeClick = { position, moment ->
            if (moment.liked == 0) {
                onLike(position, moment)
            } else {
                Toast.makeText(getContext(), "你已经赞过了！", Toast.LENGTH_LONG).apply {
                    setGravity(Gravity.CENTER, 0, 0)
                    show()
                }
            }
        }
        mRecyclerView.setAdapter(mAdapter)

        initData()
        return view
    }

    private fun initData() {
        onRefreshData()
    }

    internal fun onRefreshData() {
        // Without a stored auth record the method does nothing, so the list stays as it is and no
        // error is shown.
        val auth = AppDatabase.getInstance().authDao().getAuth(0)
        if (auth != null) {
            momentsModel.doMomentRecommendRequest(
                auth.phone,
                auth.token,
                auth.accountId
            ) { code, data ->
                if (code == 0 && data != null) {
                    // setData replaces the whole list. Scrolling to position 0 keeps the user at
                    // the top after a refresh.
                    mAdapter.setData(data)
                    mRecyclerView.scrollToPosition(0)
                }
            }
        }
    }

    internal fun onLoadMore() {
        val auth = AppDatabase.getInstance().authDao().getAuth(0)
        if (auth != null) {
            momentsModel.doMomentRecommendRequest(
                auth.phone,
                auth.token,
                auth.accountId
            ) { code, data ->
                if (code == 0 && data != null) {
                    // This reuses the recommend request that refresh uses, but appends the results
                    // instead of replacing them.
                    mAdapter.appendData(data)
                }
            }
        }
    }

    private fun onLike(position: Int, moment: Moment) {
        val auth = AppDatabase.getInstance().authDao().getAuth(0)
        if (auth != null) {
            momentsModel.doLikeMomentRequest(
                auth.phone,
                auth.token,
                auth.accountId, moment.momentId
            ) { code ->
                if (code == 0) {
                    // On success the Moment is updated locally instead of being reloaded. For
                    // example, likes 5 becomes 6 and liked becomes 1, so a later tap on the same
                    // item goes to the toast branch in onLikeClick.
                    moment.apply {
                        likes += 1
                        liked = 1
                    }
                    mAdapter.updateData(position, moment)
                } else if (code == 1) {
                    Toast.makeText(getContext(), "你已经赞过了！", Toast.LENGTH_LONG).apply {
                        setGravity(Gravity.CENTER, 0, 0)
                        show()
                    }
                } else {
                    Toast.makeText(getContext(), "点赞失败，请稍后重试!", Toast.LENGTH_LONG).apply {
                        setGravity(Gravity.CENTER, 0, 0)
                        show()
                    }
                }
            }
        }
    }

    private fun initTopBar() {
    }

}
