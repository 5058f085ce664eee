/*
 * Binds nine views of a collapsing profile layout to fields of ProfileFragment, and releases them
 * through unbind(). The constructor finds each view by resource ID under the root passed in and
 * checks its class. It then stores the view directly in the fragment field, so the fragment reads
 * them as plain fields after binding. unbind() may be called once; it drops its own reference
 * first and then nulls the same nine fields.
 */
package com.lannono.android.ui.profile;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lannono.android.R;
import com.qmuiteam.qmui.widget.QMUICollapsingTopBarLayout;
import com.qmuiteam.qmui.widget.QMUITopBar;

public final class ProfileFragment_ViewBinding implements Unbinder {
  /**
   * Holds the bound fragment until unbind(); null afterwards.
   */
  private ProfileFragment target;

  public ProfileFragment_ViewBinding(ProfileFragment target, View source) {
    this.target = target;

    // The topbar ID must resolve to a plain QMUITopBar in this layout, not a QMUITopBarLayout, or
    // the lookup throws IllegalStateException naming mTopBar.
    target.mTopBar = Utils.findRequiredViewAsType(source, R.id.topbar, "field 'mTopBar'", QMUITopBar.class);
    target.mBackBtn = Utils.findRequiredViewAsType(source, R.id.back_btn, "field 'mBackBtn'", ImageButton.class);
    target.mGreetBtn = Utils.findRequiredViewAsType(source, R.id.greet_btn, "field 'mGreetBtn'", Button.class);
    // mCoverImage is typed as a plain ImageView, while mAvatarImage needs a Fresco
    // SimpleDraweeView; each declared class must match the layout for the cast to pass.
    target.mCoverImage = Utils.findRequiredViewAsType(source, R.id.cover_image, "field 'mCoverImage'", ImageView.class);
    target.mAvatarImage = Utils.findRequiredViewAsType(source, R.id.avatar_image, "field 'mAvatarImage'", SimpleDraweeView.class);
    target.mUsernameText = Utils.findRequiredViewAsType(source, R.id.username_text, "field 'mUsernameText'", TextView.class);
    target.mSayingText = Utils.findRequiredViewAsType(source, R.id.saying_text, "field 'mSayingText'", TextView.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
    // The collapsing layout is bound last, so if an earlier ID is missing this field stays unset
    // when the exception is thrown.
    target.mCollapsingTopBarLayout = Utils.findRequiredViewAsType(source, R.id.collapsing_topbar_layout, "field 'mCollapsingTopBarLayout'", QMUICollapsingTopBarLayout.class);
  }

  @Override
  public void unbind() {
    ProfileFragment target = this.target;
    // A repeated unbind() throws here, because this.target is already null after the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTopBar = null;
    target.mBackBtn = null;
    target.mGreetBtn = null;
    target.mCoverImage = null;
    target.mAvatarImage = null;
    target.mUsernameText = null;
    target.mSayingText = null;
    target.mRecyclerView = null;
    target.mCollapsingTopBarLayout = null;
  }
}
