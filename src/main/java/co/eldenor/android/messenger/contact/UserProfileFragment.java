/*
 * Shows a user's profile read from the local database: name, initials avatar, login, email and
 * phone. The caller sets the user id. On resume, the fragment either rebinds a profile it already
 * holds or starts LoadProfileTask, which reads the record in the background and binds it when
 * done. A SyncFinished event also triggers a reload, so the fields refresh after a sync.
 */
package co.eldenor.android.messenger.contact;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import co.eldenor.android.messenger.avatar.AvatarBinder;
import co.eldenor.android.messenger.common.fragment.BaseFragment;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.tasks.StandardAsyncTask;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.event.SyncFinished;
import co.eldenor.android.sdk.model.api.UserModel;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

import com.squareup.otto.Subscribe;

public class UserProfileFragment extends BaseFragment {

  private static final String TAG = UserProfileFragment.class.getName();

  /**
   * Must be set with setUserId before the fragment resumes, because LoadProfileTask reads it to
   * pick the record; the default is 0.
   */
  private long mUserId;

  Unbinder mUnbinder;

  @BindView(R.id.avatar)
  RelativeLayout mAvatar;

  @BindView(R.id.title_display_name)
  TextView mTitleDisplayName;

  @BindView(R.id.field_user_name)
  TextView mUserNameField;

  @BindView(R.id.field_email)
  TextView mEmailField;

  @BindView(R.id.field_first_name)
  TextView mFirstNameField;

  @BindView(R.id.field_last_name)
  TextView mLastNameField;

  @BindView(R.id.field_phone_number)
  TextView mPhoneField;

  @BindView(R.id.field_group_email)
  View mFieldGroupEmail;

  @BindView(R.id.field_group_phone)
  View mFieldGroupPhone;

  /**
   * Null until the first successful load; a later failed load leaves the previous value in place.
   */
  private UserModel mUserProfile;

  private AvatarBinder mAvatarBinder;

  public UserProfileFragment() {
    // Required empty public constructor
  }

  public void setUserId(long userId) {
    mUserId = userId;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_user_profile, container, false);

    mUnbinder = ButterKnife.bind(this, view);
    registerOnEventBus();

    mAvatarBinder = new AvatarBinder();

    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Unbinding nulls the view fields. bindProfileFields checks one of them, so a task that
    // finishes after this point does not touch the views.
    mUnbinder.unbind();
  }

  @Override
  public void onResume() {
    super.onResume();

    if (mUserProfile != null) {
      bindProfileFields();
    } else {
      (new LoadProfileTask()).execute();
    }
  }

  private void bindProfileFields() {
    if (mTitleDisplayName == null) {
      return;
    }
    // For first name Ada and last name Lovelace the title reads Ada Lovelace, and the initials are
    // derived from that combined string.
    String displayName = mUserProfile.getFirstName() + " " + mUserProfile.getLastName();
    String initials = StringUtils.toInitials(displayName);

    mTitleDisplayName.setText(displayName);
    mAvatarBinder.bindAvatarViews(mAvatar, mUserProfile.getLocalId(), initials);
    mUserNameField.setText(mUserProfile.getLogin());

    String email = mUserProfile.getEmail();
    // A null or empty email hides the whole email group rather than showing a blank value; the
    // phone number below follows the same rule.
    if (email != null && email.length() != 0) {
      mEmailField.setText(email);
    } else {
      mFieldGroupEmail.setVisibility(View.GONE);
    }

    mFirstNameField.setText(mUserProfile.getFirstName());
    mLastNameField.setText(mUserProfile.getLastName());

    String phone = mUserProfile.getMobilePhone();
    if (phone != null && phone.length() != 0) {
      mPhoneField.setText(phone);
    } else {
      mFieldGroupPhone.setVisibility(View.GONE);
    }
  }

  @Subscribe
  public void onSyncFinished(SyncFinished syncFinished) {
    (new LoadProfileTask()).execute();
  }

  public class LoadProfileTask extends StandardAsyncTask<String, Void, UserModel> {
    private LoadProfileTask() {
    }

    @Override
    public UserModel doInBackground(String... login) {
      // Returning null when the user context or the profile is missing makes onPostExecute skip
      // binding.
      SdkContext appContext = MainApplication.getActiveUserContext();
      if (appContext == null) {
        Log.w(TAG, "Active user context is null");
        return null;
      }

      // The loaded profile is stored in mUserProfile on the main thread in onPostExecute.
      UserModel profile = EldeNorOrm.userModelAccess().get(appContext.getUserId(), mUserId);
      if (profile == null) {
        Log.w(TAG, "Profile is null for userId " + mUserId);
        return null;
      }

      return profile;
    }

    @Override
    public void onPostExecute(UserModel result) {
      if (result == null) {
        return;
      }
      // Storing the result lets the next onResume rebind without another database read.
      mUserProfile = result;
      bindProfileFields();
    }
  }
}
