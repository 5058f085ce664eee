/*
 * A screen section that inflates a layout with a top bar and a recycler view, binds both with
 * ButterKnife and sets the top-bar text from the subclass's title. Fragment navigation is passed
 * on to a listener set from outside. Saving and restoring state temporarily give the recycler view
 * an id generated for this instance.
 */
package com.lannono.android.ui

import android.content.Context
import android.os.Parcelable
import android.util.SparseArray
import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import butterknife.ButterKnife
import com.lannono.android.R
import com.qmuiteam.qmui.util.QMUIViewHelper
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.QMUIWindowInsetLayout

/**
 * Root controller component for embedding elements
 */
abstract class BaseController constructor(context: Context) : QMUIWindowInsetLayout(context) {
    @BindView(R.id.topbar)
    lateinit var mTopBar: QMUITopBarLayout

    @BindView(R.id.recyclerView)
    lateinit var mRecyclerView: RecyclerView
    /**
     * While this is null, startFragment does nothing because of the safe call.
     */
    private var mBaseControlListener: BaseControlListener? = null
    /**
     * Generated once for each instance, so several controllers that share the layout id
     * R.id.recyclerView save their scroll state under different keys in one container.
     */
    private val mDiffRecyclerViewSaveStateId = QMUIViewHelper.generateViewId()
    protected abstract val title: String

    protected fun startFragment(baseFragment: BaseFragment) {
        mBaseControlListener?.startFragment(baseFragment)
    }

    fun setBaseControlListener(baseControlListener: BaseControlListener?) {
        mBaseControlListener = baseControlListener
    }

    private fun initTopBar() {
        mTopBar.setTitle(title)
    }

    interface BaseControlListener {
        fun startFragment(fragment: BaseFragment?)
    }

    /**
     * The id is swapped only around the super call, and restore uses the same swap, so state saved
     * under the generated id is found again.
     */
    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
        val id = mRecyclerView.id
        mRecyclerView.id = mDiffRecyclerViewSaveStateId
        super.dispatchSaveInstanceState(container)
        mRecyclerView.id = id
    }

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        val id = mRecyclerView.id
        mRecyclerView.id = mDiffRecyclerViewSaveStateId
        super.dispatchRestoreInstanceState(container)
        mRecyclerView.id = id
    }

    /**
     * ButterKnife.bind must run before initTopBar, because mTopBar stays uninitialized until it is
     * bound.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.base_controller_layout, this)
        ButterKnife.bind(this)
        initTopBar()
    }
}
