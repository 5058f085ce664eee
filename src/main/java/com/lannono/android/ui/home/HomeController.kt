/*
 * BaseController subclass that only overrides title, returning a fixed string.
 */
package com.lannono.android.ui.home

import android.content.Context
import com.lannono.android.ui.BaseController

class HomeController(context: Context) : BaseController(context) {
    override val title: String
        get() = "HomeController"
}
