/*
 * Controller that supplies the fixed title "MessagesController" to BaseController.
 */
package com.lannono.android.ui.messages

import android.content.Context

import com.lannono.android.ui.BaseController

class MessagesController: BaseController {
    constructor(context: Context): super(context)
    override val title: String
        get() = "MessagesController"
}
