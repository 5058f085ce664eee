/*
 * Shows one account's profile: onCreateView binds the views, initTopBar clears the text and wires
 * the collapsing bar, the buttons and a random cover, and then a profile request fills the header
 * and the moments list. The request runs only when a stored auth record with key 0 exists. Its
 * callback stores the account, and the greet button does nothing until that has happened. Opening
 * a moment or greeting hides this fragment and adds the next screen to the same container with a
 * back-stack entry, so going back shows this profile again.
 */
package com.lannono.android.ui.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import butterknife.ButterKnife
import com.facebook.drawee.view.SimpleDraweeView
import com.lannono.android.AppConst
import com.lannono.android.R
import com.lannono.android.data.HomeModel
import com.lannono.android.data.database.AppDatabase
import com.lannono.android.data.model.Account
import com.lannono.android.ui.greet.GreetFragment
import com.lannono.android.ui.home.HomeMomentsAdapter
import com.lannono.android.ui.moment_detail.MomentDetailFragment
import com.qmuiteam.qmui.kotlin.onClick
import com.qmuiteam.qmui.widget.QMUICollapsingTopBarLayout
import com.qmuiteam.qmui.widget.QMUITopBar

class ProfileFragment(): Fragment() {

    // Kept in the arguments, so that the system can make this screen again, as after a rotation.
    constructor(profileId: Int) : this() {
        arguments = bundleOf("profileId" to profileId)
    }
    /**
     * This is read again on every access. requireArguments throws if the fragment was built with
     * the no-argument constructor and no arguments were set.
     */
    private val profileId get() = requireArguments().getInt("profileId")

    @BindView(R.id.topbar)
    lateinit var mTopBar: QMUITopBar

    @BindView(R.id.collapsing_topbar_layout)
    lateinit var mCollapsingTopBarLayout: QMUICollapsingTopBarLayout

    @BindView(R.id.back_btn)
    lateinit var mBackBtn: ImageButton

    @BindView(R.id.recyclerView)
    lateinit var mRecyclerView: RecyclerView

    private lateinit var mRecyclerAdapter: HomeMomentsAdapter

    @BindView(R.id.avatar_image)
    lateinit var mAvatarImage: SimpleDraweeView

    @BindView(R.id.username_text)
    lateinit var mUsernameText: TextView

    @BindView(R.id.saying_text)
    lateinit var mSayingText: TextView

    @BindView(R.id.greet_btn)
    lateinit var mGreetBtn: Button

    @BindView(R.id.cover_image)
    lateinit var mCoverImage: ImageView

    private var account: Account? = null

    private lateinit var homeModel: HomeModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_profile, container, false)
        // Binding must come before initTopBar and the adapter setup, because both use the lateinit
        // view fields.
        ButterKnife.bind(this, root)

        homeModel = HomeModel()

        initTopBar()

        mRecyclerAdapter = HomeMomentsAdapter()
        mRecyclerAdapter.setOnItemClick {
            val fragment = MomentDetailFragment(it.id)

            val fm = activity!!.supportFragmentManager
            val trans = fm.beginTransaction()
            // The back-stack entry lets a back press undo both the hide and the add, which brings
            // this profile back into view.
            trans.addToBackStack(null)
            trans.hide(this)
            trans.add(R.id.lannono_context_view, fragment)
            trans.show(fragment)
            trans.commit()
        }
        mRecyclerView.adapter = mRecyclerAdapter
        mRecyclerView.layoutManager = LinearLayoutManager(context)

        // Without an auth record no request is made, so the header stays blank and the list stays
        // empty.
        val auth = AppDatabase.instance.authDao().getAuth(0)
        if (auth != null) {
            homeModel.doProfileRequest(auth.phone, auth.token, auth.accountId, profileId) {
                code, account, moments ->
                if (code == 0 && account != null) {
                    this.account = account
                    mAvatarImage.setImageURI(account.avatar)
                    mUsernameText.text = account.name
                    mSayingText.text = account.saying

                    if (moments != null) {
                        mRecyclerAdapter.setData(moments)
                    }
                }
            }
        }
        return root
    }

    private fun initTopBar() {
        mUsernameText.text = ""
        mSayingText.text = ""
        mCollapsingTopBarLayout.title = ""
        mCollapsingTopBarLayout.setScrimUpdateListener { animation ->
            var alpha = (animation.animatedValue as Int) / 256.0f
            alpha = 1.0f - alpha
            if (alpha < 0.05f) {
                alpha = 0.0f
            } else if (alpha > 0.95f) {
                alpha = 1.0f
            }
            mAvatarImage.alpha = alpha
            mSayingText.alpha = alpha
            mUsernameText.alpha = alpha
        }

        mBackBtn.onClick {
            activity?.supportFragmentManager?.popBackStack()
        }

        mGreetBtn.onClick {
            // This returns early until the profile callback has stored an account.
            val account = account ?: return@onClick
            val fragment = GreetFragment(account)
            val fm = activity!!.supportFragmentManager
            val trans = fm.beginTransaction()
            // The first two animations run on enter and exit. The last two run when the back stack
            // is popped.
            trans.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right)
            trans.addToBackStack(null)
            trans.hide(this)
            trans.add(R.id.lannono_context_view, fragment)
            trans.show(fragment)
            trans.commit()
        }

        // The range 0..5 is inclusive, so this needs at least six entries in LOCAL_COVER_IMAGES. A
        // new cover is picked each time the view is created.
        val coverIndex = (0..5).random()
        mCoverImage.setImageResource(AppConst.LOCAL_COVER_IMAGES[coverIndex])
    }

}
