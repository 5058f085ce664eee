/*
 * Wires nine views of a fragment layout into the fields of CreateMomentFragment, and releases them
 * again in unbind(). The constructor looks up each view by resource ID under the given root,
 * checks its class and writes it straight into the fragment's field, so those fields cannot be
 * private. unbind() works once per binding and nulls the same nine fields, so the fragment holds
 * no views from a layout it no longer shows.
 */
package com.lannono.android.ui.moment_creation;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lannono.android.R;
import com.qmuiteam.qmui.widget.QMUITopBar;

public final class CreateMomentFragment_ViewBinding implements Unbinder {
  /**
   * The fragment whose fields are filled; unbind() sets it to null, which is how a repeated
   * unbind() is detected.
   */
  private CreateMomentFragment target;

  public CreateMomentFragment_ViewBinding(CreateMomentFragment target, View source) {
    this.target = target;

    // Each lookup throws IllegalStateException, naming the quoted field, if the ID is missing
    // under source or the view has another class. Source must therefore hold all nine IDs, and a
    // failed lookup leaves the fields bound before it already assigned.
    target.mTopBar = Utils.findRequiredViewAsType(source, R.id.topbar, "field 'mTopBar'", QMUITopBar.class);
    target.mCancelBtn = Utils.findRequiredViewAsType(source, R.id.cancel_btn, "field 'mCancelBtn'", Button.class);
    target.mName = Utils.findRequiredViewAsType(source, R.id.username, "field 'mName'", TextView.class);
    target.mPublishBtn = Utils.findRequiredViewAsType(source, R.id.publish_moment_btn, "field 'mPublishBtn'", Button.class);
    target.mEditBtn = Utils.findRequiredViewAsType(source, R.id.edit_btn, "field 'mEditBtn'", ImageButton.class);
    target.mAddImageBtn = Utils.findRequiredViewAsType(source, R.id.add_image_btn, "field 'mAddImageBtn'", ImageButton.class);
    target.mContent = Utils.findRequiredViewAsType(source, R.id.moment_content, "field 'mContent'", TextView.class);
    target.mImageArea = Utils.findRequiredViewAsType(source, R.id.moment_image_area, "field 'mImageArea'", LinearLayoutCompat.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    CreateMomentFragment target = this.target;
    // A second unbind() call lands here because the first one cleared this.target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTopBar = null;
    target.mCancelBtn = null;
    target.mName = null;
    target.mPublishBtn = null;
    target.mEditBtn = null;
    target.mAddImageBtn = null;
    target.mContent = null;
    target.mImageArea = null;
    target.mRecyclerView = null;
  }
}
