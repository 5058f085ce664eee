/*
 * Logs a user in with a phone number and an SMS code, and opens the agreement and privacy pages.
 * onCreateView binds the views, creates an AuthModel and attaches a click handler to each button.
 * The send button asks AuthModel for a code and starts the button's countdown when the result is
 * 0. The login button calls login; on success it prepares the database for the phone, passes auth
 * and account to setupLogin, then swaps in MainFragment.
 */
package com.lannono.android.ui.authorize

import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import butterknife.BindView
import butterknife.ButterKnife
import com.lannono.android.AppConst
import com.lannono.android.R
import com.lannono.android.data.AuthModel
import com.lannono.android.data.database.AppDatabase
import com.lannono.android.data.model.Account
import com.lannono.android.data.model.Auth
import com.lannono.android.ui.MainFragment
import com.lannono.android.utility.CountDownButton
import com.qmuiteam.qmui.kotlin.onClick

class AuthFragmentBack : Fragment() {

    lateinit var authModel: AuthModel

    @BindView(R.id.login_phone)
    lateinit var mPhone: TextView
    @BindView(R.id.send_vcode_btn)
    lateinit var mSendBtn: CountDownButton
    @BindView(R.id.login_vcode)
    lateinit var mVcode: TextView
    @BindView(R.id.login_btn)
    lateinit var mLoginBtn : Button

    @BindView(R.id.agreement_btn)
    lateinit var mAgreementBtn: Button

    @BindView(R.id.privacy_btn)
    lateinit var mPrivacyBtn: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.fragment_auth, container, false)
        // The handlers below use the lateinit views, so binding must come first or they throw
        // UninitializedPropertyAccessException.
        ButterKnife.bind(this, view)

        // A new AuthModel is made each time the view is created.
        authModel = AuthModel()

        mSendBtn.onClick {

            authModel.sms(mPhone.text.toString()) { status: Int ->
                if(status == 0) {
                    mSendBtn.countDown()
                } else {
                    val toast = Toast.makeText(context, "发送验证码错误，请检查手机号码！", Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                }
            }
        }

        mLoginBtn.setOnClickListener {
            authModel.login(mPhone.text.toString(), mVcode.text.toString()) { status: Int, auth: Auth?, account: Account? ->
                if (auth != null && auth.status == 0 && account != null) {

                    Log.i("auth.status", auth.status.toString())

                    // Runs before setupLogin, so the database is prepared for auth.phone before
                    // the login is set up.
                    AppDatabase.getInstance().prepare(auth.phone)

                    authModel.setupLogin(auth, account)

                    //login success, then close fragment, go to main
                    val fragment = MainFragment()
                    // replace is not added to the back stack, so pressing back in MainFragment
                    // won't bring this screen back.
                    activity!!.supportFragmentManager.beginTransaction().replace(R.id.lannono_context_view, fragment).commit()
                } else {
                    val toast = Toast.makeText(context, "登陆错误！", Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                }
            }

        }

        mAgreementBtn.onClick {
            val fragment = AnnouncementFragment(AppConst.BASE_URL + AppConst.AGREEMENT_URL)
            val ft = activity!!.supportFragmentManager.beginTransaction()
            ft.addToBackStack(null)
            // Since the transaction is on the back stack, pressing back removes the announcement
            // and shows this fragment again.
            ft.hide(this)
            ft.add(R.id.activity_main, fragment)
            ft.show(fragment)
            ft.commit()
        }

        mPrivacyBtn.onClick {
            // Same flow as the agreement button, using the privacy URL.
            val fragment = AnnouncementFragment(AppConst.BASE_URL + AppConst.PRIVACY_URL)
            val ft = activity!!.supportFragmentManager.beginTransaction()
            ft.addToBackStack(null)
            ft.hide(this)
            ft.add(R.id.activity_main, fragment)
            ft.show(fragment)
            ft.commit()
        }

        return view
    }

}
