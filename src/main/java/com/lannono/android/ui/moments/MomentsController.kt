/*
 * Supplies the base controller with the fixed title string MomentsController.
 */
package com.lannono.android.ui.moments

import android.content.Context

import com.lannono.android.ui.BaseController

class MomentsController(context: Context) : BaseController(context) {
    override val title: String
        get() = "MomentsController"
}
