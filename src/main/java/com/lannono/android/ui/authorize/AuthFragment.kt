/*
 * Runs a phone-number login screen: the send button asks AuthModel for an SMS code and starts its
 * countdown when the callback reports error code 0, and the login button submits phone and code to
 * AuthModel.login. Success needs a non-null auth with status 0 and a non-null account. It prepares
 * the database for that phone, calls setupLogin, then swaps in MainFragment. The two document
 * buttons stack an AnnouncementFragment over this one. A consent dialog shown after view creation
 * sets whether the send button is clickable.
 */
package com.lannono.android.ui.authorize

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import butterknife.BindView
import butterknife.ButterKnife
import com.lannono.android.AppConst
import com.lannono.android.R
import com.lannono.android.data.AuthModel
import com.lannono.android.data.database.AppDatabase
import com.lannono.android.ui.MainFragment
import com.lannono.android.utility.CountDownButton
import com.qmuiteam.qmui.arch.QMUIFragment
import com.qmuiteam.qmui.kotlin.onClick

class AuthFragment : QMUIFragment() {
    lateinit var authModel: AuthModel

    @BindView(R.id.login_phone) lateinit var mPhone: TextView
    @BindView(R.id.send_vcode_btn) lateinit var mSendBtn: CountDownButton
    @BindView(R.id.login_vcode) lateinit var mVcode: TextView
    @BindView(R.id.login_btn) lateinit var mLoginBtn: Button
    @BindView(R.id.agreement_btn) lateinit var mAgreementBtn: Button
    @BindView(R.id.privacy_btn) lateinit var mPrivacyBtn: Button
    @SuppressLint("InflateParams")
    override fun onCreateView(): View {
        // Inflating with a null root drops the layout's root layout params; the lint annotation
        // above silences that warning.
        val authView = LayoutInflater.from(activity).inflate(R.layout.fragment_auth, null)
        ButterKnife.bind(this, authView)
        authModel = AuthModel()
        mSendBtn.onClick {
            // The callback reads error 0 as success; any other value shows a centered toast and
            // leaves the countdown idle.
            authModel.sms(mPhone.text.toString()) { error ->
                if(error == 0) {
                    mSendBtn.countDown()
                } else {
                    val smsErrToast = Toast.makeText(
                        context,
                        "发送验证码错误，请检查手机号码！",
                        Toast.LENGTH_LONG
                    )
                    smsErrToast.setGravity(Gravity.CENTER, 0, 0)
                    smsErrToast.show()
                }
            }
        }
        mLoginBtn.setOnClickListener {
            // The error argument is not consulted; only auth, its status and account decide
            // between entering the app and the toast.
            authModel.login(mPhone.text.toString(), mVcode.text.toString()) { error, auth, account ->
                if (auth != null && auth.status == 0 && account != null) {
                    Log.i("auth.status", auth.status.toString())
                    AppDatabase.getInstance().prepare(auth.phone)
                    authModel.setupLogin(auth, account)
                    val mainFragment = MainFragment()
                    // replace, without a back stack entry, removes this fragment, so back does not
                    // return to the login screen.
                    activity!!.supportFragmentManager.beginTransaction().replace(R.id.lannono_context_view, mainFragment).commit()
                } else {
                    val loginErrToast = Toast.makeText(
                        context,
                        "登陆错误！",
                        Toast.LENGTH_LONG
                    )
                    loginErrToast.setGravity(Gravity.CENTER, 0, 0)
                    loginErrToast.show()
                }
            }
        }
        mAgreementBtn.onClick {
            val announcementFragment = AnnouncementFragment(AppConst.BASE_URL + AppConst.AGREEMENT_URL)
            // Because the transaction is added to the back stack, pressing back reverses it: the
            // announcement is removed and this fragment is shown again.
            activity!!.supportFragmentManager.beginTransaction().run {
                addToBackStack(null)
                hide(this@AuthFragment)
                add(R.id.lannono_context_view, announcementFragment)
                show(announcementFragment)
                commit()
            }
        }
        mPrivacyBtn.onClick {
            val announcementFragment = AnnouncementFragment(AppConst.BASE_URL + AppConst.PRIVACY_URL)
            activity!!.supportFragmentManager.beginTransaction().run {
                addToBackStack(null)
                hide(this@AuthFragment)
                add(R.id.lannono_context_view, announcementFragment)
                show(announcementFragment)
                commit()
            }
        }
        return authView
    }

    override fun onViewCreated(contextView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(contextView, savedInstanceState)
        // Shown on every view creation, so recreating the view asks for consent again.
        showAuthDialog()
    }

    private fun showAuthDialog() {
        // context!! throws if the fragment is no longer attached when this runs.
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle("《用户协议》和《隐私政策》")
            .setMessage("为了向您提供即时通讯、内容分享等服务，我们需要收集您相关的个人信息，包括但不限于：设备信息、操作日志等，请您务必审慎阅读并充分理解《用户协议》和《隐私政策》的各条款。如您同意，请点击同意开始接受我们的服务")
            .setCancelable(false)
        // With setCancelable(false), the dialog closes only through one of these two buttons; only
        // the send button's clickability changes, not the login button's.
        builder.setPositiveButton("同意"){ _: DialogInterface, _: Int ->
            mSendBtn.isClickable = true
        }
        builder.setNegativeButton("取消"){ _: DialogInterface, _: Int ->
            mSendBtn.isClickable = false
        }
        builder.show()
    }

}
