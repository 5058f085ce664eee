/*
 * Fills three fields of MomentsPageFragment with a top bar layout, a pull layout and a list found
 * by ID in the given root view. unbind() empties them again. Binding and unbinding pair
 * one-to-one.
 */
package com.lannono.android.ui.moments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lannono.android.R;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.pullLayout.QMUIPullLayout;

public final class MomentsPageFragment_ViewBinding implements Unbinder {
  private MomentsPageFragment target;

  public MomentsPageFragment_ViewBinding(MomentsPageFragment target, View source) {
    this.target = target;

    // Each call checks the view's class as well as its presence, and throws IllegalStateException
    // naming the field if either check fails.
    target.mTopBar = Utils.findRequiredViewAsType(source, R.id.topbar, "field 'mTopBar'", QMUITopBarLayout.class);
    target.mPullLayout = Utils.findRequiredViewAsType(source, R.id.pull_layout, "field 'mPullLayout'", QMUIPullLayout.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    MomentsPageFragment target = this.target;
    // Once unbound, this.target stays null, so calling unbind() again always throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTopBar = null;
    target.mPullLayout = null;
    target.mRecyclerView = null;
  }
}
