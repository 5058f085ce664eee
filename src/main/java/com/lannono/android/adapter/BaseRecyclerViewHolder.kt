/*
 * A RecyclerView view holder that also carries the Context it was given.
 */
package com.lannono.android.adapter

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class BaseRecyclerViewHolder(val ctx: Context, itemView: View) : RecyclerView.ViewHolder(itemView)
