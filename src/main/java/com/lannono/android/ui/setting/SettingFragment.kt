/*
 * Edits the signed-in account's name, saying and avatar, and offers logout plus the agreement and
 * privacy pages. The stored login (key 0) and its local account are read once when the view is
 * made, and every click handler below uses those same values. Avatar choices come from the server
 * into a grid, and a pick only changes the avatar field and the preview. Save sends name, saying
 * and avatar, and writes them into the local account row only when the status is 0. Logout deletes
 * the stored login, clears the back stack and shows the login screen.
 */
package com.lannono.android.ui.setting

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import butterknife.BindView
import butterknife.ButterKnife

import com.facebook.drawee.view.SimpleDraweeView
import com.lannono.android.AppConst
import com.lannono.android.R
import com.lannono.android.data.AuthModel
import com.lannono.android.data.HomeModel
import com.lannono.android.data.database.AppDatabase
import com.lannono.android.ui.authorize.AnnouncementFragment
import com.lannono.android.ui.authorize.AuthFragment
import com.qmuiteam.qmui.kotlin.onClick

class SettingFragment : Fragment() {
    @BindView(R.id.avatar_image)
    lateinit var mAvatarImage: SimpleDraweeView
    @BindView(R.id.username_text)
    lateinit var mUsernameText: EditText
    @BindView(R.id.saying_text)
    lateinit var mSayingText: EditText
    @BindView(R.id.back_btn)
    lateinit var mBackBtn: ImageButton
    @BindView(R.id.save_btn)
    lateinit var mSaveBtn: Button
    @BindView(R.id.bottom_area)
    lateinit var mBottomArea: ConstraintLayout
    @BindView(R.id.logout_btn)
    lateinit var mLogoutBtn: Button
    @BindView(R.id.agreement_btn)
    lateinit var mAgreementBtn: Button
    @BindView(R.id.privacy_btn)
    lateinit var mPrivacyBtn: Button
    @BindView(R.id.avatar_grid)
    lateinit var mAvatarGrid: GridView

    private val homeModel = HomeModel()
    /**
     * The avatar sent on save: the account's own at first, then the last one tapped in the grid.
     * It stays empty when there is no stored account.
     */
    private var avatar = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_setting, container, false)
        ButterKnife.bind(this, view)
        val auth = AppDatabase.instance.authDao().getAuth(0)
        // Null when there is no login or no stored row for its account; then the fields keep the
        // layout's values and Save does nothing.
        val account = if (auth != null) AppDatabase.instance.accountDao().getAccount(auth.accountId) else null
        if (account != null) {
            avatar = account.avatar
            mAvatarImage.setImageURI(account.avatar)
            mUsernameText.setText(account.name)
            mSayingText.setText(account.saying)
        }

        // The chosen avatar is only shown here; it is stored when the setting is saved.
        val avatarAdapter = AvatarGridAdapter()
        avatarAdapter.onItemClick = {
            avatar = it
            mAvatarImage.setImageURI(it)
        }
        mAvatarGrid.adapter = avatarAdapter
        if (auth != null) {
            // The grid is filled only when the status is 0 and a list came back; otherwise it
            // stays empty.
            homeModel.doAvatarListRequest(auth.phone, auth.token, auth.accountId) { status, avatars ->
                if (status == 0 && avatars != null) {
                    avatarAdapter.setData(avatars)
                }
            }
        }

        mBackBtn.onClick {
            activity?.supportFragmentManager?.popBackStack()
        }

        mSaveBtn.onClick {
            // Both were captured in onCreateView, so this handler keeps those values even if the
            // stored login changes later.
            if (auth == null || account == null) {
                return@onClick
            }
            val name = mUsernameText.text.toString()
            val saying = mSayingText.text.toString()
            homeModel.doSaveSettingRequest(auth.phone, auth.token, auth.accountId, name, saying, avatar) { status ->
                if (status == 0) {
                    // The local row is changed only after the server accepts the save, so a failed
                    // save leaves the stored account as it was.
                    account.name = name
                    account.saying = saying
                    account.avatar = avatar
                    AppDatabase.instance.accountDao().update(account)
                    val toast = Toast.makeText(context, "保存成功！", Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                } else {
                    val toast = Toast.makeText(context, "保存失败，请稍后重试!", Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                }
            }
        }

        mLogoutBtn.onClick {
            if (auth != null) {
                // The local login is removed first, then AuthModel.logout runs; with no stored
                // login, only logout runs.
                AppDatabase.instance.authDao().delete(auth)
            }
            AuthModel().logout()
            // Every screen on the back stack, the main tabs too, is popped, so the login screen is
            // the only one left.
            activity!!.supportFragmentManager.run {
                popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                beginTransaction().replace(R.id.lannono_context_view, AuthFragment()).commit()
            }
        }

        mAgreementBtn.onClick {
            showAnnouncement(AppConst.BASE_URL + AppConst.AGREEMENT_URL)
        }

        mPrivacyBtn.onClick {
            showAnnouncement(AppConst.BASE_URL + AppConst.PRIVACY_URL)
        }

        return view
    }

    private fun showAnnouncement(url: String) {
        val announcementFragment = AnnouncementFragment(url)
        // Hides this screen rather than replacing it and records the step on the back stack, so
        // popping it shows this screen again with the fields as the user left them.
        activity!!.supportFragmentManager.beginTransaction().run {
            addToBackStack(null)
            hide(this@SettingFragment)
            add(R.id.lannono_context_view, announcementFragment)
            show(announcementFragment)
            commit()
        }
    }
}
