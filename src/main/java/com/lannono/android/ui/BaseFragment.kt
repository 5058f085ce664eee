package com.lannono.android.ui

import com.qmuiteam.qmui.arch.QMUIFragment

/**
 * All other fragments should be subclass of this
 */
abstract class BaseFragment : QMUIFragment() {
    private var mBindId = -1

    /**
     * @return the fragment to show after the last fragment finishes
     */
    public override fun onLastFragmentFinish(): Any {
        return MainFragment()
    }
}
