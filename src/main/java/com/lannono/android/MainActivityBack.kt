/*
 * Sets up a plain AppCompatActivity with a translucent status bar, no title and resize-on-keyboard
 * behaviour, and inflates activity_main. It then replaces that layout's container with the main or
 * the login fragment, chosen from the stored auth row. The window background is gray when logged
 * in and white when not.
 */
package com.lannono.android

import android.os.Build
import android.os.Bundle
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.lannono.android.data.database.AppDatabase
import com.lannono.android.ui.FixAndroidBug5497
import com.lannono.android.ui.MainFragment
import com.lannono.android.ui.authorize.AuthFragment

class MainActivityBack : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawableResource(R.color.background_white)
        window.decorView.setBackgroundResource(R.color.background_transparent)
        window.setStatusBarColor(resources.getColor(R.color.background_white))
        // translucent status bar
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // requestWindowFeature must come before setContentView, or the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val attr = window.attributes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            attr.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
            window.attributes = attr
        }
        setContentView(R.layout.activity_main)
        // Resize mode and the FixAndroidBug5497 helper are applied after the content view exists.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        FixAndroidBug5497.assistActivity(this)
        // show main fragment when logged in, otherwise auth fragment
        val authDao = AppDatabase.instance.authDao()
        val auth = authDao.getAuth(0)
        // Uses the same rule as the login check elsewhere: an auth row with a non-empty token and
        // phone.
        if (auth != null && auth.token != "" && auth.phone != "") {
            window.decorView.setBackgroundResource(R.color.background_gray)
            val fragment: Fragment = MainFragment()
            // Replace runs on every onCreate, recreation included, and is not added to the back
            // stack, so pressing back leaves the activity.
            supportFragmentManager.beginTransaction().replace(R.id.activity_main, fragment).commit()
        } else {
            window.decorView.setBackgroundResource(R.color.background_white)
            val fragment: Fragment = AuthFragment()
            supportFragmentManager.beginTransaction().replace(R.id.activity_main, fragment).commit()
        }
    }
}
