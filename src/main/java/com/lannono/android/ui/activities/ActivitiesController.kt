/*
 * Supplies a BaseController subclass whose title getter always returns the fixed string
 * "ActivitiesController".
 */
package com.lannono.android.ui.activities

import android.content.Context

import com.lannono.android.ui.BaseController

class ActivitiesController(context: Context) : BaseController(context) {
    override val title: String
        get() = "ActivitiesController"
}
