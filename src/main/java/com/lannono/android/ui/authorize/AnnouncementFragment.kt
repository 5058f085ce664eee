/*
 * Shows a web page whose address is passed at construction and kept in the fragment arguments; the
 * back button pops it off the back stack.
 */
package com.lannono.android.ui.authorize

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import butterknife.BindView
import butterknife.ButterKnife

import com.lannono.android.R
import com.qmuiteam.qmui.kotlin.onClick

/**
 * Shows the hosted document at url.
 */
class AnnouncementFragment() : Fragment() {

    // Kept in the arguments, so that the system can make this screen again, as after a rotation.
    constructor(url: String) : this() {
        arguments = bundleOf("url" to url)
    }
    /**
     * The !! makes any read throw when the fragment has arguments but no url in them.
     */
    private val url get() = requireArguments().getString("url")!!
    @BindView(R.id.back_btn)
    lateinit var mBackBtn: ImageButton
    @BindView(R.id.web_view)
    lateinit var mWebView: WebView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_announcement, container, false)
        ButterKnife.bind(this, view)

        mBackBtn.onClick {
            activity?.supportFragmentManager?.popBackStack()
        }

        // Each call of onCreateView starts a fresh load of the page in the newly inflated WebView.
        mWebView.loadUrl(url)

        return view
    }
}
