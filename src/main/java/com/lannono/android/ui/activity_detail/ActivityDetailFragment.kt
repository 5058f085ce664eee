/*
 * Shows one activity's details and its remarks, and lets the user join, open the organiser's
 * profile or post a remark. Each time the view is created or shown again, loadDetail reads the
 * auth row with id 0 from AppDatabase, asks ActivitiesModel for the detail, and fills the header,
 * join button and remark list from the callback. Join and avatar taps push JoinActivityFragment or
 * ProfileFragment over this screen in a transaction that is added to the back stack. Avatar taps
 * and sending only act once a detail load has stored `info`.
 */
package com.lannono.android.ui.activity_detail

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import butterknife.ButterKnife
import com.facebook.drawee.view.SimpleDraweeView
import com.lannono.android.R
import com.lannono.android.data.ActivitiesModel
import com.lannono.android.data.database.AppDatabase
import com.lannono.android.data.model.ActivityInfo
import com.lannono.android.data.model.ActivityRemark
import com.lannono.android.ui.profile.ProfileFragment
import com.qmuiteam.qmui.kotlin.onClick
import com.qmuiteam.qmui.widget.QMUITopBar

class ActivityDetailFragment() : Fragment() {
    // Kept in the arguments, so that the system can make this screen again, as after a rotation.
    constructor(activityId: Int) : this() {
        arguments = bundleOf("activityId" to activityId)
    }
    /**
     * Read again on each access; requireArguments throws if the no-argument constructor was used
     * and no arguments were set.
     */
    private val activityId get() = requireArguments().getInt("activityId")

    @BindView(R.id.topbar)
    lateinit var mTopBar: QMUITopBar

    @BindView(R.id.topname)
    lateinit var mTopName: TextView

    @BindView(R.id.activity_detail_cover)
    lateinit var mCover: SimpleDraweeView

    @BindView(R.id.activity_detail_title)
    lateinit var mTitle: TextView

    @BindView(R.id.activity_detail_avatar)
    lateinit var mAvatar: SimpleDraweeView

    @BindView(R.id.activity_detail_date)
    lateinit var mDate: TextView

    @BindView(R.id.activity_detail_place)
    lateinit var mPlace: TextView

    @BindView(R.id.activity_detail_content)
    lateinit var mContent: TextView

    @BindView(R.id.recyclerView)
    lateinit var mRemarksView: RecyclerView

    @BindView(R.id.join_btn)
    lateinit var mJoinBtn: Button

    @BindView(R.id.send_remark_btn)
    lateinit var mSendBtn: Button

    @BindView(R.id.input_text)
    lateinit var mInputText: EditText

    @BindView(R.id.back_btn)
    lateinit var mBackBtn: Button

    /**
     * Assigned in onCreateView; onSend and loadDetail rely on that having run first.
     */
    lateinit var activitiesModel: ActivitiesModel

    lateinit var mRemarksAdapter: ActivityRemarksAdapter

    private var remarks: List<ActivityRemark>? = null

    /**
     * Replaced on each successful detail load. While it is null, avatar taps and onSend do
     * nothing.
     */
    private var info: ActivityInfo? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_activity_detail, container, false)
        // Must run before the listeners below, because the lateinit views are only assigned by
        // this bind.
        ButterKnife.bind(this, view)
        mBackBtn.onClick {
            activity?.supportFragmentManager?.popBackStack()
        }
        mJoinBtn.onClick {
            val fragment = JoinActivityFragment(activityId)
            val ft = activity!!.supportFragmentManager.beginTransaction()
            ft.setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left,
                R.anim.slide_in_left,
                R.anim.slide_out_right
            )
            ft.addToBackStack(null)
            // Hiding instead of replacing keeps this view alive, so popping the back stack brings
            // it back through onHiddenChanged rather than onCreateView.
            ft.hide(this)
            ft.add(R.id.lannono_context_view, fragment)
            ft.show(fragment)
            ft.commit()
        }
        mSendBtn.onClick {
            onSend()
        }
        mAvatar.onClick {
            // A tap before the first detail arrives is ignored, since the profile needs the
            // account id from `info`.
            info?.let {
                val fragment = ProfileFragment(it.accountId)
                val ft = activity!!.supportFragmentManager.beginTransaction()
                ft.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right
                )
                ft.addToBackStack(null)
                ft.hide(this)
                ft.add(R.id.lannono_context_view, fragment)
                ft.show(fragment)
                ft.commit()
            }
        }
        mRemarksAdapter = ActivityRemarksAdapter()
        mRemarksView.layoutManager = LinearLayoutManager(context)
        mRemarksView.adapter = mRemarksAdapter

        activitiesModel = ActivitiesModel()


        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadDetail()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Shown again when the join screen above pops, so the join button follows the application.
        if (!hidden) loadDetail()
    }

    private fun loadDetail() {
        // No request is made when there is no stored auth row with id 0.
        AppDatabase.getInstance().authDao().getAuth(0)?.let {
            activitiesModel.doActivityDetailRequest(
                it.phone,
                it.token,
                it.accountId,
                activityId
            ) { status, data, remarks ->
                if (status != 0) return@doActivityDetailRequest

                // A non-zero status leaves the screen untouched. On success the button is first
                // reset to its enabled state, because this same fragment reloads on every show and
                // an earlier disabled state would otherwise stay.
                data?.let {
                    info = it

                    mTopName.text = it.title
                    mJoinBtn.text = "加入"
                    mJoinBtn.isEnabled = true
                    mJoinBtn.alpha = 1f

                    // The order sets precedence. For example, joined 2 with time 0 shows the ended
                    // label, not the pending one, and joined 1 wins over both.
                    if (it.joined == 1) {
                        mJoinBtn.text = "已加入"
                        mJoinBtn.isEnabled = false
                        mJoinBtn.alpha = 0.7f
                    } else if (it.time == 0) {
                        mJoinBtn.text = "已结束"
                        mJoinBtn.isEnabled = false
                        mJoinBtn.alpha = 0.7f
                    } else if (it.joined == 2) {
                        mJoinBtn.text = "审核中"
                        mJoinBtn.isEnabled = false
                        mJoinBtn.alpha = 0.7f
                    }

                    mCover.setImageURI(it.cover)
                    mAvatar.setImageURI(it.avatar)
                    mTitle.text = it.title
                    mDate.text = it.date
                    mPlace.text = it.place
                    mContent.text = it.text

                }

                // A null remark list keeps the previously shown remarks.
                remarks?.let {
                    this.remarks = it
                    mRemarksAdapter.setData(it)
                }
            }
        }
    }

    private fun onSend() {
        AppDatabase.getInstance().authDao().getAuth(0)?.let { auth ->
            info?.let {
                // Both ids come from the fetched `info`, not from the fragment argument. This
                // accountId is the one in `info`, sent alongside the auth row's own accountId.
                val activityId = it.activityId
                val accountId = it.accountId
                val text = mInputText.text.toString()

                // Only an exactly empty input is rejected; text made only of spaces is still sent.
                if (text == "") {
                    val toast = Toast.makeText(context, "评论不能为空!", Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                    return
                }

                // The callback touches the views, so it assumes this fragment's view still exists
                // when the reply comes.
                activitiesModel.doRemarkActivityRequest(
                    auth.phone,
                    auth.token,
                    auth.accountId,
                    activityId,
                    accountId,
                    text,
                    ""
                ) { status ->
                    if (status == 0) {
                        mInputText.setText("")
                        // Reloading instead of appending locally makes the list show the server's
                        // copy of the remarks, including the new one.
                        loadDetail()
                    } else {
                        val toast = Toast.makeText(context, "评论失败，请稍后重试!", Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    }
                }

            }
        }
    }
}
