/*
 * Lets the user send a greet to another account. The target account travels as JSON in the
 * fragment arguments and is shown above the input. Sending needs a stored login with key 0 and
 * non-empty text. A request status of 0 shows a success toast and pops the screen; any other
 * status shows a failure toast and keeps the typed text.
 */
package com.lannono.android.ui.greet

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import butterknife.BindView
import butterknife.ButterKnife

import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson
import com.lannono.android.R
import com.lannono.android.data.MessagesModel
import com.lannono.android.data.database.AppDatabase
import com.lannono.android.data.model.Account
import com.qmuiteam.qmui.kotlin.onClick

/**
 * Sends a greet to the given account, whose avatar, name and saying are shown above the input.
 */
class GreetFragment() : Fragment() {

    // Kept in the arguments, so that the system can make this screen again, as after a rotation.
    constructor(account: Account) : this() {
        // Stored as a JSON string so that Account need not be Parcelable or Serializable to fit in
        // the Bundle; the getter below turns it back.
        arguments = bundleOf("account" to Gson().toJson(account))
    }
    /**
     * A getter, so every read parses the argument JSON again into a new Account; a change made to
     * one read's object is not seen by the next.
     */
    private val account get() = Gson().fromJson(requireArguments().getString("account"), Account::class.java)

    @BindView(R.id.back_btn)
    lateinit var mBackBtn: ImageButton
    @BindView(R.id.avatar_image)
    lateinit var mAvatarImage: SimpleDraweeView
    @BindView(R.id.username_text)
    lateinit var mUsernameText: TextView
    @BindView(R.id.saying_text)
    lateinit var mSayingText: TextView
    @BindView(R.id.greet_text)
    lateinit var mGreetText: EditText
    @BindView(R.id.send_greet_btn)
    lateinit var mSendBtn: Button

    private val messagesModel = MessagesModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_greet, container, false)
        ButterKnife.bind(this, view)

        mAvatarImage.setImageURI(account.avatar)
        mUsernameText.text = account.name
        mSayingText.text = account.saying

        mBackBtn.onClick {
            activity?.supportFragmentManager?.popBackStack()
        }

        mSendBtn.onClick {
            val auth = AppDatabase.instance.authDao().getAuth(0) ?: return@onClick
            // Only a fully empty text is refused; text of spaces alone still goes to the server.
            if (mGreetText.text.toString() == "") {
                val toast = Toast.makeText(context, "招呼不能为空!", Toast.LENGTH_LONG)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
                return@onClick
            }
            // account.id is the receiver, while the stored login's phone, token and accountId sign
            // the request.
            messagesModel.doSendGreetRequest(auth.phone, auth.token, auth.accountId, account.id,
                mGreetText.text.toString()) {
                // Status 0 is the only value that closes this screen.
                if (it == 0) {
                    val toast = Toast.makeText(context, "打招呼成功！", Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                    activity?.supportFragmentManager?.popBackStack()
                } else {
                    val toast = Toast.makeText(context, "打招呼失败，请稍后重试!", Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                }
            }
        }

        return view
    }
}
