// Stand-in for QMUI's com.qmuiteam.qmui.arch.QMUIFragment (the arch module is not available here),
// with only the members MainFragment, AuthFragment and BaseFragment use.
package com.qmuiteam.qmui.arch

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

abstract class QMUIFragment : Fragment() {
    protected abstract fun onCreateView(): View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        onCreateView()

    /**
     * @return the fragment to show after the last fragment finishes
     */
    open fun onLastFragmentFinish(): Any? = null
}
