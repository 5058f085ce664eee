/*
 * Shows the signed-in account's home screen: a collapsing header with avatar, name, saying and a
 * random cover over a list of that account's moments. onCreateView binds the views, sets up the
 * header buttons and builds the adapter. onResume calls loadData on every resume; loadData reads
 * the stored auth row, requests the homepage, then fills the header and list from the callback and
 * saves the returned account. A tap on a moment, the settings button or the create button pushes a
 * new fragment into lannono_context_view and hides this one, with the transaction on the back
 * stack so Back brings this screen back.
 */
package com.lannono.android.ui.home

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import butterknife.ButterKnife
import com.facebook.drawee.view.SimpleDraweeView
import com.lannono.android.AppConst
import com.lannono.android.R
import com.lannono.android.data.AuthModel
import com.lannono.android.data.HomeModel
import com.lannono.android.data.database.AppDatabase
import com.lannono.android.data.model.Account
import com.lannono.android.data.model.MyMoment
import com.lannono.android.ui.moment_creation.CreateMomentFragment
import com.lannono.android.ui.moment_detail.MomentDetailFragment
import com.lannono.android.ui.setting.SettingFragment
import com.qmuiteam.qmui.kotlin.onClick
import com.qmuiteam.qmui.widget.QMUICollapsingTopBarLayout
import com.qmuiteam.qmui.widget.QMUITopBar

class HomeFragment : Fragment() {

    /**
     * ButterKnife fills these fields during ButterKnife.bind in onCreateView; reading them earlier
     * throws UninitializedPropertyAccessException.
     */
    @BindView(R.id.recyclerView)
    lateinit var mRecyclerView: RecyclerView

    @BindView(R.id.collapsing_topbar_layout)
    lateinit var mCollapsingTopBarLayout: QMUICollapsingTopBarLayout

    @BindView(R.id.topbar)
    lateinit var mTopBar: QMUITopBar

    @BindView(R.id.username_text)
    lateinit var mUsernameText: TextView

    @BindView(R.id.saying_text)
    lateinit var mSayingText: TextView

    @BindView(R.id.cover_image)
    lateinit var mCoverImage: ImageView

    @BindView(R.id.avatar_image)
    lateinit var mAvatarImage: SimpleDraweeView

    @BindView(R.id.setting_btn)
    lateinit var mSettingBtn: ImageButton

    @BindView(R.id.create_moment_btn)
    lateinit var mCreateBtn: ImageButton

    private lateinit var mRecyclerAdapter: HomeMomentsAdapter

    private val homeModel = HomeModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view : View = inflater.inflate(R.layout.fragment_home, container, false)
        // Must run before initTopBar and the RecyclerView setup, because both read the bound
        // lateinit fields.
        ButterKnife.bind(this, view)

        initTopBar()
        mRecyclerAdapter = HomeMomentsAdapter()
        // Each tapped row opens a detail fragment keyed by that moment's id.
        mRecyclerAdapter.setOnItemClick { moment: MyMoment ->
            val fragment : MomentDetailFragment = MomentDetailFragment(moment.id)
            activity!!.supportFragmentManager.beginTransaction().run {
                setCustomAnimations(
                        R.anim.slide_in_right,  // enter
                        R.anim.slide_out_left,  // exit
                        R.anim.slide_in_left,   // popEnter
                        R.anim.slide_out_right  // popExit
                )
                addToBackStack(null)
                // Hiding rather than replacing keeps this fragment's views and list alive, so
                // popping the transaction shows them again unchanged.
                hide(this@HomeFragment)
                add(R.id.lannono_context_view, fragment)
                show(fragment)
                commit()
            }
        }

        mRecyclerView.layoutManager = LinearLayoutManager(context)
        mRecyclerView.adapter = mRecyclerAdapter

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    private fun loadData() {
        // Reads the auth row stored under key 0; without one, nothing is requested and the header
        // stays blank.
        val auth = AppDatabase.getInstance().authDao().getAuth(0)
        if (auth != null) {
            homeModel.doHomepageRequest(auth.phone, auth.token, auth.accountId) { errCode: Int, account: Account?, moments: List<MyMoment>? ->
                if (errCode == 0 && account != null) {
                    mAvatarImage.setImageURI(account.avatar)
                    mUsernameText.text = account.name
                    mSayingText.text = account.saying
                    // A null moments list leaves the adapter's current rows in place.
                    moments?.let {
                        mRecyclerAdapter.setData(it)
                    }
                    // Saves the freshly returned account.
                    AuthModel().updateAccount(account)
                }
            }
        } else {
            Log.i("HomeFragment", "auth is null")
        }
    }

    private fun initTopBar() {
        mUsernameText.text = ""
        mSayingText.text = ""
        mCollapsingTopBarLayout.setTitle("")

        // fade the header views out as the top bar scrim appears
        mCollapsingTopBarLayout.setScrimUpdateListener { animator ->
            var value = (animator.animatedValue as Int) / 256.0f
            // Inverts the scrim fraction so the header is opaque when the scrim is clear. With
            // animatedValue 128, value is 0.5, so alpha is 0.5.
            value = 1.0f - value
            // Snaps near-ends to exact 0 or 1. With animatedValue 250, value is about 0.023, below
            // 0.05, so alpha becomes 0.
            if (value < 0.05f)
                value = 0.0f
            else if (value > 0.95f)
                value = 1.0f
            mAvatarImage.alpha = value
            mSayingText.alpha = value
            mUsernameText.alpha = value
        }

        mSettingBtn.onClick {
            val fragment : SettingFragment = SettingFragment()
            activity!!.supportFragmentManager.beginTransaction().run {
                setCustomAnimations(
                        R.anim.slide_in_right,  // enter
                        R.anim.slide_out_left,  // exit
                        R.anim.slide_in_left,   // popEnter
                        R.anim.slide_out_right  // popExit
                )
                addToBackStack(null)
                hide(this@HomeFragment)
                // Caps this hidden fragment at STARTED, which triggers its onPause. Popping the
                // transaction lifts the cap, so onResume runs again and loadData refetches the
                // header and list.
                setMaxLifecycle(this@HomeFragment, Lifecycle.State.STARTED)
                add(R.id.lannono_context_view, fragment)
                show(fragment)
                commit()
            }
        }

        mCreateBtn.onClick {
            val fragment : CreateMomentFragment = CreateMomentFragment()
            activity!!.supportFragmentManager.beginTransaction().run {
                setCustomAnimations(
                        R.anim.slide_in_right,  // enter
                        R.anim.slide_out_left,  // exit
                        R.anim.slide_in_left,   // popEnter
                        R.anim.slide_out_right  // popExit
                )
                addToBackStack(null)
                hide(this@HomeFragment)
                // Same cap as for settings, so returning from moment creation resumes this
                // fragment and reloads the list.
                setMaxLifecycle(this@HomeFragment, Lifecycle.State.STARTED)
                add(R.id.lannono_context_view, fragment)
                show(fragment)
                commit()
            }
        }

        // pick a random local cover image
        val random : Int = (0..5).random()
        // The range 0..5 is inclusive, so LOCAL_COVER_IMAGES must hold at least six entries.
        mCoverImage.setImageResource(AppConst.LOCAL_COVER_IMAGES[random])
    }

    override fun onPause() {
        Log.i("MainFragment", "onPause")
        super.onPause()

    }

    override fun onResume() {
        Log.i("MainFragment", "onResume")
        super.onResume()

        // Runs on the first display and on each later resume, so the data is requested again each
        // time this screen comes back to the front.
        loadData()
    }

}
