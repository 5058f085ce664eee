/*
 * Binds a QMUITopBarLayout, a QMUIPullLayout and a RecyclerView from a layout to fields of
 * InteractionsPageFragment, then clears them in unbind(). Each view is found by resource ID under
 * the root passed in, with a class check. unbind() may run only once.
 */
package com.lannono.android.ui.moments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lannono.android.R;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.pullLayout.QMUIPullLayout;

public final class InteractionsPageFragment_ViewBinding implements Unbinder {
  private InteractionsPageFragment target;

  public InteractionsPageFragment_ViewBinding(InteractionsPageFragment target, View source) {
    this.target = target;

    // The topbar ID must resolve to a QMUITopBarLayout in this layout; a view of another class
    // there raises IllegalStateException.
    target.mTopBar = Utils.findRequiredViewAsType(source, R.id.topbar, "field 'mTopBar'", QMUITopBarLayout.class);
    target.mPullLayout = Utils.findRequiredViewAsType(source, R.id.pull_layout, "field 'mPullLayout'", QMUIPullLayout.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    InteractionsPageFragment target = this.target;
    // this.target is nulled before the fields, so any later call fails here instead of clearing
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTopBar = null;
    target.mPullLayout = null;
    target.mRecyclerView = null;
  }
}
