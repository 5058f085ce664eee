/*
 * Collects the applicant's real name, ID-card number and phone for one activity and sends them,
 * signed with the stored login's phone, token and account id. The activity id is read from the
 * fragment arguments on each use, so a screen the system recreates sends the same id. A request
 * status of 0 shows a success toast and pops back to the previous screen. Any other status shows a
 * failure toast and leaves the form filled in for another try.
 */
package com.lannono.android.ui.activity_detail

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import butterknife.BindView
import butterknife.ButterKnife

import com.lannono.android.R
import com.lannono.android.data.ActivitiesModel
import com.lannono.android.data.database.AppDatabase
import com.qmuiteam.qmui.kotlin.onClick

/**
 * Applies to join the activity with the applicant's real name, ID-card number and phone.
 */
class JoinActivityFragment() : Fragment() {

    // Kept in the arguments, so that the system can make this screen again, as after a rotation.
    constructor(activityId: Int) : this() {
        arguments = bundleOf("activityId" to activityId)
    }
    /**
     * Read on each use. requireArguments throws when no arguments were set, as with the bare
     * constructor, and getInt gives 0 when the key is missing.
     */
    private val activityId get() = requireArguments().getInt("activityId")
    @BindView(R.id.back_btn)
    lateinit var mBackBtn: ImageButton
    @BindView(R.id.idname_text)
    lateinit var mIdnameText: EditText
    @BindView(R.id.idcard_text)
    lateinit var mIdcardText: EditText
    @BindView(R.id.idphone_text)
    lateinit var mIdphoneText: EditText
    @BindView(R.id.join_btn)
    lateinit var mJoinBtn: Button

    private val activitiesModel = ActivitiesModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_join_activity, container, false)
        // Binding has to come before the listeners below, since they use the lateinit views it
        // fills.
        ButterKnife.bind(this, view)

        mBackBtn.onClick {
            activity?.supportFragmentManager?.popBackStack()
        }

        mJoinBtn.onClick {
            // Uses the stored login with key 0; without one the click does nothing.
            val auth = AppDatabase.instance.authDao().getAuth(0) ?: return@onClick
            activitiesModel.doJoinActivityRequest(auth.phone, auth.token, auth.accountId, activityId,
                mIdnameText.text.toString(), mIdcardText.text.toString(),
                mIdphoneText.text.toString()) { status ->
                if (status == 0) {
                    val toast = Toast.makeText(context, "提交成功，请等待审核！", Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                    activity?.supportFragmentManager?.popBackStack()
                } else {
                    val toast = Toast.makeText(context, "提交失败，请稍后重试!", Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                }
            }
        }

        return view
    }
}
