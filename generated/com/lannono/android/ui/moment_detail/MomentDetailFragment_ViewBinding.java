/*
 * Connects sixteen views of a detail layout to fields of MomentDetailFragment, and disconnects
 * them later. The constructor resolves each view by resource ID beneath the supplied root and
 * casts it to the declared widget class, such as the Fresco SimpleDraweeView for mAvatar and the
 * EditText for mInputText. It then assigns the view directly into the fragment field. The fields
 * hold views only between construction and unbind(), and unbind() nulls all sixteen in the order
 * they were bound.
 */
package com.lannono.android.ui.moment_detail;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lannono.android.R;

public final class MomentDetailFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind(); its null state marks the binding as released.
   */
  private MomentDetailFragment target;

  public MomentDetailFragment_ViewBinding(MomentDetailFragment target, View source) {
    this.target = target;

    // Lookups run in the listed order and stop at the first ID absent from source, or the first
    // view of the wrong class. They throw IllegalStateException with the quoted field name, and
    // fields assigned before that point keep their views.
    target.mBackBtn = Utils.findRequiredViewAsType(source, R.id.back_btn, "field 'mBackBtn'", ImageButton.class);
    target.mTopTitle = Utils.findRequiredViewAsType(source, R.id.toptitle, "field 'mTopTitle'", TextView.class);
    target.mMoreBtn = Utils.findRequiredViewAsType(source, R.id.more_btn, "field 'mMoreBtn'", ImageButton.class);
    target.mAvatar = Utils.findRequiredViewAsType(source, R.id.moment_detail_avatar, "field 'mAvatar'", SimpleDraweeView.class);
    target.mName = Utils.findRequiredViewAsType(source, R.id.moment_detail_username, "field 'mName'", TextView.class);
    target.mSaying = Utils.findRequiredViewAsType(source, R.id.moment_detail_saying, "field 'mSaying'", TextView.class);
    target.mImageArea = Utils.findRequiredViewAsType(source, R.id.moment_detail_image_area, "field 'mImageArea'", LinearLayoutCompat.class);
    target.mContent = Utils.findRequiredViewAsType(source, R.id.moment_detail_content, "field 'mContent'", TextView.class);
    target.mLikeBtn = Utils.findRequiredViewAsType(source, R.id.moment_detail_like_btn, "field 'mLikeBtn'", ImageButton.class);
    target.mLikes = Utils.findRequiredViewAsType(source, R.id.moment_detail_likes, "field 'mLikes'", TextView.class);
    target.mDate = Utils.findRequiredViewAsType(source, R.id.moment_detail_date, "field 'mDate'", TextView.class);
    target.mRemarkBtn = Utils.findRequiredViewAsType(source, R.id.moment_detail_remark_btn, "field 'mRemarkBtn'", ImageButton.class);
    target.mRemarks = Utils.findRequiredViewAsType(source, R.id.moment_detail_remarks, "field 'mRemarks'", TextView.class);
    // This list is found under the ID recyclerView, so the layout must declare it with exactly
    // that name.
    target.mRemarksView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRemarksView'", RecyclerView.class);
    target.mInputText = Utils.findRequiredViewAsType(source, R.id.input_text, "field 'mInputText'", EditText.class);
    target.mSendBtn = Utils.findRequiredViewAsType(source, R.id.send_remark_btn, "field 'mSendBtn'", Button.class);
  }

  @Override
  public void unbind() {
    MomentDetailFragment target = this.target;
    // Throws if the bindings were already released, so each binding allows exactly one unbind().
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field lets the fragment outlive its view hierarchy without keeping these
    // sixteen views reachable through it.
    target.mBackBtn = null;
    target.mTopTitle = null;
    target.mMoreBtn = null;
    target.mAvatar = null;
    target.mName = null;
    target.mSaying = null;
    target.mImageArea = null;
    target.mContent = null;
    target.mLikeBtn = null;
    target.mLikes = null;
    target.mDate = null;
    target.mRemarkBtn = null;
    target.mRemarks = null;
    target.mRemarksView = null;
    target.mInputText = null;
    target.mSendBtn = null;
  }
}
