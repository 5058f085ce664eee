/*
 * Binds nine view fields of a SettingFragment to views found under a source view, and clears them
 * again on unbind. The constructor fills every field, and unbind works only once, because it drops
 * its stored target and throws on a second call. Each lookup uses Butter Knife's required-view
 * helper, which throws when an id is missing or the view has another type.
 */
package com.lannono.android.ui.setting;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lannono.android.R;

public final class SettingFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment until unbind; null marks the bindings as cleared.
   */
  private SettingFragment target;

  public SettingFragment_ViewBinding(SettingFragment target, View source) {
    this.target = target;

    // The quoted field name is used only in the error message when this lookup fails.
    target.mAvatarImage = Utils.findRequiredViewAsType(source, R.id.avatar_image, "field 'mAvatarImage'", SimpleDraweeView.class);
    target.mUsernameText = Utils.findRequiredViewAsType(source, R.id.username_text, "field 'mUsernameText'", EditText.class);
    target.mSayingText = Utils.findRequiredViewAsType(source, R.id.saying_text, "field 'mSayingText'", EditText.class);
    target.mBackBtn = Utils.findRequiredViewAsType(source, R.id.back_btn, "field 'mBackBtn'", ImageButton.class);
    target.mSaveBtn = Utils.findRequiredViewAsType(source, R.id.save_btn, "field 'mSaveBtn'", Button.class);
    target.mBottomArea = Utils.findRequiredViewAsType(source, R.id.bottom_area, "field 'mBottomArea'", ConstraintLayout.class);
    target.mLogoutBtn = Utils.findRequiredViewAsType(source, R.id.logout_btn, "field 'mLogoutBtn'", Button.class);
    target.mAgreementBtn = Utils.findRequiredViewAsType(source, R.id.agreement_btn, "field 'mAgreementBtn'", Button.class);
    target.mPrivacyBtn = Utils.findRequiredViewAsType(source, R.id.privacy_btn, "field 'mPrivacyBtn'", Button.class);
  }

  @Override
  public void unbind() {
    SettingFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target first makes any later unbind stop at the check above.
    this.target = null;

    // After this, the fragment's view fields are null, so using them gives a NullPointerException.
    target.mAvatarImage = null;
    target.mUsernameText = null;
    target.mSayingText = null;
    target.mBackBtn = null;
    target.mSaveBtn = null;
    target.mBottomArea = null;
    target.mLogoutBtn = null;
    target.mAgreementBtn = null;
    target.mPrivacyBtn = null;
  }
}
