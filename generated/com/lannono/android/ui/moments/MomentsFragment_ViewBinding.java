/*
 * Assigns a QMUITabSegment, an ImageButton and a ViewPager2 from the inflated layout to fields of
 * MomentsFragment, and nulls them on unbind(). The constructor must receive a root view that
 * contains all three IDs. unbind() is single-use.
 */
package com.lannono.android.ui.moments;

import android.view.View;
import android.widget.ImageButton;

import androidx.viewpager2.widget.ViewPager2;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lannono.android.R;
import com.qmuiteam.qmui.widget.tab.QMUITabSegment;

public final class MomentsFragment_ViewBinding implements Unbinder {
  private MomentsFragment target;

  public MomentsFragment_ViewBinding(MomentsFragment target, View source) {
    this.target = target;

    // A missing ID or a view of another class throws IllegalStateException quoting the field,
    // before the remaining fields are set.
    target.mTabSegment = Utils.findRequiredViewAsType(source, R.id.moments_fragment_tab, "field 'mTabSegment'", QMUITabSegment.class);
    target.mCreateBtn = Utils.findRequiredViewAsType(source, R.id.create_moment_btn, "field 'mCreateBtn'", ImageButton.class);
    target.mContentViewPager = Utils.findRequiredViewAsType(source, R.id.moments_fragment_pager, "field 'mContentViewPager'", ViewPager2.class);
  }

  @Override
  public void unbind() {
    MomentsFragment target = this.target;
    // Guards against a repeat unbind(): the first call leaves this.target null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTabSegment = null;
    target.mCreateBtn = null;
    target.mContentViewPager = null;
  }
}
