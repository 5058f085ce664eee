/*
 * A generic RecyclerView adapter that leaves the item layout and the binding to subclasses,
 * through getItemLayoutId and bindData. It holds the backing list, inflates a holder for each view
 * type and passes each position's item to bindData. setData, add and delete change the list and
 * send the matching notify call so the view stays in step. Click listeners are attached when
 * holders are created.
 */
package com.lannono.android.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

abstract class BaseRecyclerAdapter<T>(ctx: Context,
                                      list: List<T>?) : RecyclerView.Adapter<BaseRecyclerViewHolder>() {
    @LayoutRes
    abstract fun getItemLayoutId(viewType: Int): Int
    abstract fun bindData(holder: BaseRecyclerViewHolder, position: Int, item: T)

    /**
     * The list passed in is kept as it is, not copied, so later changes the caller makes to it
     * show up here. A null list becomes an empty ArrayList.
     */
    private var mData: MutableList<T> = list as MutableList<T>? ?: ArrayList()
    private val mContext: Context = ctx
    private val mInflater: LayoutInflater = LayoutInflater.from(ctx)
    private var mClickListener: OnItemClickListener? = null
    private var mLongClickListener: OnItemLongClickListener? = null

    fun setData(list: List<T>?) {
        mData = list as MutableList<T>? ?: ArrayList()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): BaseRecyclerViewHolder {
        val holder = BaseRecyclerViewHolder(mContext,
                mInflater.inflate(getItemLayoutId(viewType), parent, false))

        // A holder gets a click handler only if a listener is already set when it is created. Set
        // the listeners before the first layout, or holders made earlier will ignore clicks.
        mClickListener?.let {
            holder.itemView.setOnClickListener {
                mClickListener?.let {
                    // layoutPosition is read when the click happens, so it reflects inserts and
                    // removals made after the holder was bound.
                    it.onItemClick(holder.itemView, holder.layoutPosition)
                } ?: throw NullPointerException()
            }
        }

        mLongClickListener?.let {
            holder.itemView.setOnLongClickListener {
                mLongClickListener?.let {
                    it.onItemLongClick(holder.itemView, holder.layoutPosition)
                    // Returning true marks the long press as handled, so no plain click follows
                    // it.
                    true
                } ?: throw NullPointerException()
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: BaseRecyclerViewHolder,
                                  position: Int) {
        bindData(holder, position, mData[position])
    }

    fun getItem(pos: Int): T = mData[pos]

    override fun getItemCount(): Int = mData.size

    fun add(pos: Int, item: T) {
        mData.add(pos, item)
        notifyItemInserted(pos)
    }

    fun delete(pos: Int) {
        mData.removeAt(pos)
        notifyItemRemoved(pos)
    }

    interface OnItemClickListener {
        fun onItemClick(itemView: View, pos: Int)
    }

    interface OnItemLongClickListener {
        fun onItemLongClick(itemView: View, pos: Int)
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        mClickListener = listener
    }

    fun setOnItemLongClickListener(listener: OnItemLongClickListener?) {
        mLongClickListener = listener
    }
}
