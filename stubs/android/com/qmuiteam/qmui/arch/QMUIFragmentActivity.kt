// Stand-in for QMUI's com.qmuiteam.qmui.arch.QMUIFragmentActivity (the arch module is not available
// here), with only the members MainActivity uses.
package com.qmuiteam.qmui.arch

import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity

abstract class QMUIFragmentActivity : AppCompatActivity() {
    open class RootView(context: Context) : FrameLayout(context)

    protected abstract fun getContextViewId(): Int

    protected abstract fun onCreateRootView(fragmentContainerId: Int): RootView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The container is attached here, so subclasses can add fragments into it right after super.onCreate.
        setContentView(onCreateRootView(getContextViewId()))
    }
}
