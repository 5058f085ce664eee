/*
 * Hosts the app's fragments in a QMUI fragment activity. On a fresh start it reads the stored auth
 * row and pushes either the main screen or the login screen. It then starts the background service
 * if needed and binds to it, and releases that binding in onDestroy. A custom root view supplies
 * the container for the base class's fragments. Touch dispatch hides the soft keyboard when a tap
 * ends outside the focused text field.
 */
package com.lannono.android

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import com.lannono.android.data.database.AppDatabase
import com.lannono.android.service.AppService
import com.lannono.android.ui.MainFragment
import com.lannono.android.ui.authorize.AuthFragment
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import com.qmuiteam.qmui.widget.QMUIWindowInsetLayout

class MainActivity : QMUIFragmentActivity(), ServiceConnection {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawableResource(R.color.background_white)
        window.decorView.setBackgroundResource(R.color.background_white)
        // OR-ing in the light status bar flag keeps the existing flags and makes the status bar
        // icons dark enough to read on the white background.
        window.decorView.systemUiVisibility =
            window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        val attr = window.attributes
        // Cutout mode exists only from API 28. Attributes must be assigned back to the window
        // before the short-edges setting takes effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            attr.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = attr
        }

        val authDao = AppDatabase.instance.authDao()
        // Reads the auth row stored under id 0. A null result means there is no saved login.
        val auth = authDao.getAuth(0)
        Log.i("auth", "${auth?.phone}")
        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores its own back stack, so adding again would stack a duplicate screen.
        if (savedInstanceState == null) {
            // Counts as logged in only when the row exists and both token and phone are non-empty.
            // For example, a row with a token but an empty phone still leads to AuthFragment.
            if (auth != null && auth.token != "" && auth.phone != "") {
                Log.i("auth", "${auth.phone}")
                val fragment = MainFragment()
                // The class's simple name serves as both the fragment tag and the back-stack entry
                // name, so the screen can be looked up by that name later.
                supportFragmentManager.beginTransaction()
                    .add(getContextViewId(), fragment, fragment.javaClass.simpleName)
                    .addToBackStack(fragment.javaClass.simpleName)
                    .commit()
            } else {
                val fragment = AuthFragment()
                supportFragmentManager.beginTransaction()
                    .add(getContextViewId(), fragment, fragment.javaClass.simpleName)
                    .addToBackStack(fragment.javaClass.simpleName)
                    .commit()
            }
        }
        // Runs on every creation, including recreations, and before the service is started or
        // bound below.
        AppService.instance.setup(this)
        val intent = Intent()
        intent.setClass(this, AppService::class.java)
        // The running check skips a second startService call. bindService follows either way.
        if (!AppService.instance.isServiceRunning) {
            Log.i("MainActivity", "starting AppService")
            startService(intent)
        }
        // BIND_NOT_FOREGROUND stops this binding from raising the service to foreground scheduling
        // priority.
        bindService(intent, this, Context.BIND_NOT_FOREGROUND)
    }

    override fun onDestroy() {
        // Pairs with the bindService in onCreate. Without it the ServiceConnection would leak when
        // the activity is destroyed.
        unbindService(this)
        super.onDestroy()
    }

    private val contextViewId = R.id.lannono_context_view

    /**
     * The root view holds one full-size, inset-aware layout that carries the container id the base
     * class passes to onCreateRootView.
     */
    class CustomRootView(context: Context, fragmentContainerId: Int) :
        QMUIFragmentActivity.RootView(context) {
        private val fragmentContainer = QMUIWindowInsetLayout(context)

        init {
            fragmentContainer.id = fragmentContainerId
            addView(
                fragmentContainer,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
        }
    }

    override fun onCreateRootView(fragmentContainerId: Int): RootView {
        return CustomRootView(this, fragmentContainerId)
    }

    /**
     * Acts only on ACTION_UP, so the keyboard hides when a tap ends. The event always goes on to
     * super, so the tapped view still receives it.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_UP) {
            val shouldHideInput = shouldHideKeyBoard(currentFocus, ev)
            Log.i(
                "dispatchTouchEvent",
                "shouldHideKeyBoard:" + shouldHideInput.toString() + " currentFocus:" + currentFocus
            )
            if (shouldHideInput) {
                currentFocus?.clearFocus()
                val mInputMethodManager =
                    getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // HIDE_NOT_ALWAYS leaves the keyboard up if the user explicitly forced it open.
                if (mInputMethodManager.isActive) {
                    mInputMethodManager.hideSoftInputFromWindow(
                        window.decorView.windowToken,
                        InputMethodManager.HIDE_NOT_ALWAYS
                    )
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Returns true only when the focused view is a TextView or an EditText and the touch lies
     * strictly outside its window bounds. For example, a field at window position (0,100) sized
     * 300x50 gives bottom 150, so a tap at (150,200) returns true. A touch exactly on an edge also
     * counts as outside.
     */
    private fun shouldHideKeyBoard(v: View?, event: MotionEvent): Boolean {
        val action = event.action
        if (action == MotionEvent.ACTION_BUTTON_PRESS) {
            return false
        }
        if (v != null && ((v is EditText) || (v is TextView))) {
            val location = IntArray(2)
            v.getLocationInWindow(location)
            val left = location[0]
            val top = location[1]
            val right = left + v.width
            val bottom = top + v.height
            if (event.x > left && event.x < right && event.y > top && event.y < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false
            }
            return true
        }
        return false
    }
    override fun onServiceDisconnected(name: ComponentName?) {
        Log.i("MainActivity", "onServiceDisconnected")
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        Log.i("MainActivity", "onServiceConnected")
    }

    /**
     * The base class adds fragments into this view id, including the transactions in onCreate.
     */
    override fun getContextViewId(): Int {
        return contextViewId
    }
}
