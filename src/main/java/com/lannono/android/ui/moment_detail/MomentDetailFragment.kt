/*
 * Shows one moment, looked up by the id kept in the fragment arguments, and lets the user like it,
 * post a remark, report it and open the profile of its author or of a remarker. onCreateView binds
 * the views, sets the click handlers and builds the remark list and the model. onViewCreated then
 * calls loadDetail, whose callback fills the views and stores the moment. onLike and onSend read
 * that stored moment, so onSend does nothing until a load has succeeded. Every request first reads
 * the saved auth row with key 0 and sends its phone, token and account id; if that row is missing,
 * no request is made and nothing is shown.
 */
package com.lannono.android.ui.moment_detail

import android.icu.text.SimpleDateFormat
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.os.bundleOf
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import butterknife.BindView
import butterknife.ButterKnife

import com.bumptech.glide.Glide
import com.facebook.drawee.view.SimpleDraweeView
import com.lannono.android.R
import com.lannono.android.data.MomentsModel
import com.lannono.android.data.database.AppDatabase
import com.lannono.android.data.model.Moment
import com.lannono.android.data.model.MomentRemark
import com.lannono.android.ui.profile.ProfileFragment
import com.lannono.android.utility.dp_i
import com.qmuiteam.qmui.kotlin.onClick
import com.qmuiteam.qmui.widget.popup.QMUIPopups
import com.qmuiteam.qmui.widget.popup.QMUIQuickAction

class MomentDetailFragment() : Fragment() {

    // Kept in the arguments, so that the system can make this screen again, as after a rotation.
    constructor(momentId: Int) : this() {
        arguments = bundleOf("momentId" to momentId)
    }
    /**
     * Read from the arguments on each access; requireArguments throws if the fragment was made
     * without any arguments.
     */
    private val momentId get() = requireArguments().getInt("momentId")

    @BindView(R.id.back_btn) lateinit var mBackBtn: ImageButton
    @BindView(R.id.more_btn) lateinit var mMoreBtn: ImageButton

    @BindView(R.id.moment_detail_avatar) lateinit var mAvatar: SimpleDraweeView
    @BindView(R.id.moment_detail_username) lateinit var mName: TextView
    @BindView(R.id.moment_detail_saying) lateinit var mSaying: TextView
    @BindView(R.id.moment_detail_content) lateinit var mContent: TextView
    @BindView(R.id.moment_detail_date) lateinit var mDate: TextView
    @BindView(R.id.moment_detail_likes) lateinit var mLikes: TextView
    @BindView(R.id.moment_detail_remarks) lateinit var mRemarks: TextView
    @BindView(R.id.moment_detail_image_area) lateinit var mImageArea: LinearLayoutCompat

    @BindView(R.id.toptitle) lateinit var mTopTitle: TextView

    @BindView(R.id.moment_detail_like_btn) lateinit var mLikeBtn: ImageButton
    @BindView(R.id.moment_detail_remark_btn) lateinit var mRemarkBtn: ImageButton

    @BindView(R.id.input_text) lateinit var mInputText: EditText
    @BindView(R.id.send_remark_btn) lateinit var mSendBtn: Button

    @BindView(R.id.recyclerView) lateinit var mRemarksView: RecyclerView
    /**
     * Built in onCreateView; its avatar callback opens the profile of the remark's account.
     */
    lateinit var mRemarksAdapter: MomentRemarksAdapter

    /**
     * Created in onCreateView, which runs before onViewCreated calls loadDetail; any request made
     * before that would throw on the lateinit field.
     */
    lateinit var momentsModel : MomentsModel

    private var remarks: List<MomentRemark>? = null
    /**
     * Stays null until the first successful detail load; onSend returns early while it is null,
     * and onLike does nothing while it is null.
     */
    private var moment: Moment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_moment_detail, container, false)
        // Must run before any bound field is touched, because every @BindView field is lateinit
        // and throws until bound.
        ButterKnife.bind(this, root)

        mBackBtn.onClick {
            activity?.apply {
                supportFragmentManager.popBackStack()
            }
        }

        mAvatar.onClick {
            moment?.apply {
                val accountId = this.accountId
                // Opens the profile of the moment's author; nothing happens if the detail has not
                // loaded yet.
                val fragment = ProfileFragment(accountId)
                val activity = this@MomentDetailFragment.activity!!
                activity.supportFragmentManager.beginTransaction().apply {
                    // The four animations apply to enter, exit, pop enter and pop exit, so going
                    // back slides the other way.
                    this.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                    this.addToBackStack(null)
                    // This screen is hidden rather than replaced, and the back-stack entry lets
                    // the back button show it again.
                    this.hide(this@MomentDetailFragment)
                    this.add(R.id.lannono_context_view, fragment)
                    this.show(fragment)
                    this.commit()
                }
            }
        }

        mLikeBtn.onClick {
            // Only an unliked moment sends a request; in every other case, including a moment that
            // has not loaded yet, the same toast as the already-liked case in onLike is shown.
            if (moment != null && moment?.liked == 0)
                onLike()
            else {
                Toast.makeText(this@MomentDetailFragment.context, "你已经赞过了！", Toast.LENGTH_LONG).apply {
                    setGravity(Gravity.CENTER, 0, 0)
                    show()
                }
            }
        }

        mSendBtn.onClick { onSend() }

        mRemarksAdapter = MomentRemarksAdapter().apply {
            this.onAvatarClick = {
                val fragment = ProfileFragment(it.accountId)
                activity!!.supportFragmentManager.beginTransaction().apply {
                    this.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                    this.addToBackStack(null)
                    this.hide(this@MomentDetailFragment)
                    this.add(R.id.lannono_context_view, fragment)
                    this.show(fragment)
                    this.commit()
                }
            }
        }
        mRemarksView.apply {
            this.layoutManager = LinearLayoutManager(this@MomentDetailFragment.context)
            this.adapter = mRemarksAdapter
        }

        momentsModel = MomentsModel()


        mMoreBtn.onClick {
            // Quick-action popup with a single report entry; sizes are converted from dp to pixels
            // with the button as the view.
            QMUIPopups.quickAction(context!!, it.dp_i(56.0f), it.dp_i(56.0f))
                    .shadow(true)
                    .edgeProtection(it.dp_i(10.0f))
                    .radius(it.dp_i(5.0f))
                    .addAction(QMUIQuickAction.Action().icon(R.drawable.icon_quick_action_line).text("举报").onClick { quickAction, _, _ ->
                        quickAction.dismiss()
                        // The popup is dismissed first, then the report is sent for the argument
                        // id, which does not need the loaded moment.
                        doReportMoment()
                    })
                    .show(it)
        }

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadDetail()
    }

    private fun loadDetail() {
        val authDao = AppDatabase.getInstance().authDao()
        val auth = authDao.getAuth(0)
        auth?.apply {
            momentsModel.doMomentDetailRequest(phone, token, accountId, momentId) { error, momentModel, remarkList ->
                if (error != 0)
                    // On any nonzero error, the views and stored data are left as they were.
                    return@doMomentDetailRequest

                momentModel?.apply {
                    moment = this

                    mTopTitle.text = momentModel.name
                    mAvatar.setImageURI(momentModel.avatar)

                    mName.text = momentModel.name
                    mSaying.text = momentModel.saying
                    mContent.text = momentModel.text
                    // A count of 0 shows the label text instead of a number, while 3 shows "3".
                    // The same rule applies to remarks below.
                    mLikes.text = if (momentModel.likes > 0) momentModel.likes.toString() else "点赞"
                    mRemarks.text = if (momentModel.remarks > 0) momentModel.remarks.toString() else "评论"
                    // time holds seconds and the formatter takes milliseconds, so 1600000000
                    // becomes 1600000000000 before formatting.
                    mDate.text = SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(momentModel.time.toLong() * 1000L)

                    if (momentModel.liked == 1) {
                        mLikeBtn.setImageResource(R.drawable.ic_like_red)
                    }
                    else {
                        mLikeBtn.setImageResource(R.drawable.ic_like_border_grey)
                    }

                    // Cleared first because loadDetail runs again after each sent remark; without
                    // this, the images would be added a second time.
                    mImageArea.removeAllViews()
                    for (image in momentModel.images) {
                        // One full-width view per image URL, with height wrapping the loaded
                        // picture; Glide fetches it asynchronously into that view.
                        val imgView = ImageView(context)
                        val layoutParams = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        imgView.scaleType = ImageView.ScaleType.FIT_CENTER
                        mImageArea.addView(imgView, layoutParams)
                        Glide.with(imgView).load(image).into(imgView)
                    }
                }

                // A null list keeps whatever the adapter already showed.
                remarkList?.apply {
                    this@MomentDetailFragment.remarks = this
                    mRemarksAdapter.setData(this)
                }
            }
        }
    }

    private fun onLike() {
        val authDao = AppDatabase.getInstance().authDao()
        val auth = authDao.getAuth(0)
        auth?.apply {
            moment?.let {
                momentsModel.doLikeMomentRequest(phone, token, accountId, it.momentId) {
                    // A result of 0 means the like succeeded, 1 means it was already liked, and
                    // anything else means it failed.
                    if (it == 0) {
                        // Updated locally instead of reloading, so the count shown is the earlier
                        // count plus one, for example 4 becomes 5.
                        moment!!.likes += 1
                        moment!!.liked = 1
                        mLikes.text = moment!!.likes.toString()
                        mLikeBtn.setImageResource(R.drawable.ic_like_red)
                    }
                    else if (it == 1) {
                        Toast.makeText(this@MomentDetailFragment.context, "你已经赞过了！", Toast.LENGTH_LONG).apply {
                            setGravity(Gravity.CENTER, 0, 0)
                            show()
                        }
                    }
                    else {
                        Toast.makeText(this@MomentDetailFragment.context, "点赞失败，请稍后重试!", Toast.LENGTH_LONG).apply {
                            setGravity(Gravity.CENTER, 0, 0)
                            show()
                        }
                    }
                }
            }
        }
    }

    private fun onSend() {
        val authDao = AppDatabase.getInstance().authDao()
        val auth = authDao.getAuth(0)
        auth?.apply {
            moment?.apply {
                // Inside this block the receiver is the loaded Moment, so this is the moment's own
                // id rather than the argument id.
                val momentId = this.momentId
                // The moment author's account is sent along with the signed-in account from auth.
                val accountId = moment!!.accountId
                val text = mInputText.text.toString()

                // Only an exactly empty string is rejected; text made only of spaces is still
                // sent.
                if (text == "") {
                    Toast.makeText(this@MomentDetailFragment.context, "评论不能为空!", Toast.LENGTH_LONG).apply {
                        setGravity(Gravity.CENTER, 0, 0)
                        show()
                    }
                    // Leaves only the moment block, so no request is made.
                    return@apply
                }
                momentsModel.doRemarkMomentRequest(auth.phone, auth.token, auth.accountId, momentId, accountId, text, "") {
                    if (it == 0) {
                        mInputText.setText("")
                        // A full reload refreshes the remark list and the remark count from the
                        // server after the new remark is stored.
                        this@MomentDetailFragment.loadDetail()
                    }
                    else {
                        Toast.makeText(this@MomentDetailFragment.context, "评论失败，请稍后重试!", Toast.LENGTH_LONG).apply {
                            setGravity(Gravity.CENTER, 0, 0)
                            show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports by the argument id, so it works even if the detail request failed.
     */
    internal fun doReportMoment() {
        val authDao = AppDatabase.getInstance().authDao()
        val auth = authDao.getAuth(0)
        auth?.apply {
            momentsModel.doReportMomentRequest(phone, token, accountId, momentId) {
                if (it == 0) {
                    Toast.makeText(this@MomentDetailFragment.context, "举报成功，感谢您为社区做的贡献！", Toast.LENGTH_LONG).apply {
                        setGravity(Gravity.CENTER, 0, 0)
                        show()
                    }
                }
                else {
                    Toast.makeText(this@MomentDetailFragment.context, "举报失败，请稍后重试!", Toast.LENGTH_LONG).apply {
                        setGravity(Gravity.CENTER, 0, 0)
                        show()
                    }
                }
            }
        }
    }

}
