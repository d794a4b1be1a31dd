/*
 * Links the verification screen's view fields to the views in its layout and clears them again.
 * Binding looks up each id under the given root view, or under the window's decor view when none
 * is given, and fails if a view is missing or has another type. unbind nulls every bound field and
 * may run only once.
 */
package co.eldenor.android.messenger.signup;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

public class EmailVerificationActivity_ViewBinding implements Unbinder {
  private EmailVerificationActivity target;

  public EmailVerificationActivity_ViewBinding(EmailVerificationActivity target) {
    // Uses the window's decor view as the root, so the content view must already be set, as
    // onCreate does before ButterKnife.bind.
    this(target, target.getWindow().getDecorView());
  }

  public EmailVerificationActivity_ViewBinding(EmailVerificationActivity target, View source) {
    this.target = target;

    target.mScrollContainer = Utils.findRequiredViewAsType(source, R.id.scroll_container, "field 'mScrollContainer'", ScrollView.class);
    target.mVerificationCodeField = Utils.findRequiredViewAsType(source, R.id.email_verification_code, "field 'mVerificationCodeField'", EditText.class);
    target.mUsernameField = Utils.findRequiredViewAsType(source, R.id.email_verification_username, "field 'mUsernameField'", EditText.class);
    target.mEmailField = Utils.findRequiredViewAsType(source, R.id.email_verification_email, "field 'mEmailField'", EditText.class);
    target.mCompleteButton = Utils.findRequiredViewAsType(source, R.id.email_verification_complete, "field 'mCompleteButton'", Button.class);
  }

  @Override
  public void unbind() {
    EmailVerificationActivity target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mScrollContainer = null;
    target.mVerificationCodeField = null;
    target.mUsernameField = null;
    target.mEmailField = null;
    target.mCompleteButton = null;
  }
}
