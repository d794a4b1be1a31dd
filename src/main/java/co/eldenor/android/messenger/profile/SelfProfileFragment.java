/*
 * Shows the signed-in user's own profile and lets them edit it. onCreateView binds the views,
 * calls registerOnEventBus and resolves the active user context. onResume either redraws from the
 * cached UserModel or starts LoadProfileTask, whose onPostExecute stores the result and calls
 * setupView on the main thread. setupView detaches the three text watchers, fills the views,
 * attaches the click listeners and then re-attaches the watchers. Typing a non-empty value into a
 * name or phone field enables Save, and updateProfile sends the edited model. A SyncFinished event
 * reloads the profile.
 */
package co.eldenor.android.messenger.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.avatar.AvatarBinder;
import co.eldenor.android.messenger.avatar.ChangeAvatarFragment;
import co.eldenor.android.messenger.avatar.ChangeStatusDialog;
import co.eldenor.android.messenger.common.component.SimpleTextWatcher;
import co.eldenor.android.messenger.common.dialog.DialogCallback;
import co.eldenor.android.messenger.common.fragment.BaseFragment;
import co.eldenor.android.messenger.device.DeviceListFragment;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.UpdateUserProfileOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.tasks.StandardAsyncTask;
import co.eldenor.android.messenger.utils.CompatUtils;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.event.SyncFinished;
import co.eldenor.android.sdk.model.api.UserModel;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

import com.squareup.otto.Subscribe;

public class SelfProfileFragment extends BaseFragment {

	private static final String TAG = SelfProfileFragment.class.getName();

	@BindView(R.id.title_display_name)
	TextView mTitleDisplayName;
	@BindView(R.id.title_status)
	LinearLayout mTitleStatus;
	@BindView(R.id.title_status_indicator)
	TextView mTitleStatusIndicator;
	@BindView(R.id.title_status_name)
	TextView mTitleStatusName;
	@BindView(R.id.avatar_status)
	RelativeLayout mAvatarStatus;
	@BindView(R.id.avatar_edit)
	ImageView mAvatarStatusEdit;
	@BindView(R.id.avatar)
	RelativeLayout mAvatar;
	@BindView(R.id.field_username)
	TextView mUserNameField;
	@BindView(R.id.field_email)
	TextView mEmailField;
	@BindView(R.id.field_first_name)
	EditText mFirstNameField;
	@BindView(R.id.field_last_name)
	EditText mLastNameField;
	@BindView(R.id.field_phone)
	EditText mPhoneField;
	@BindView(R.id.save_changes)
	Button mSaveChangesButton;
	@BindView(R.id.show_devices_button)
	ImageButton mDevicesButton;
	@BindView(R.id.show_change_password_button)
	ImageButton mChangePasswordButton;

	private SdkContext mSdkContext;
	/**
	 * Cached profile, null until LoadProfileTask delivers one; onResume uses this null check to
	 * choose between a redraw and a reload, and bindProfileFields assumes it is set.
	 */
	private UserModel mUserProfile;

	private AvatarBinder mAvatarBinder;

	/**
	 * The watchers are created once in setupListeners and reused, so the enable and disable
	 * methods add and remove the same instances; until then they are null, which those methods'
	 * null checks allow for.
	 */
	private TextWatcher mFirstNameFieldWatcher;
	private TextWatcher mLastNameFieldWatcher;
	private TextWatcher mPhoneFieldWatcher;
	private ChangeAvatarFragment mChangeAvatarFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_profile, container, false);

		mAvatarBinder = new AvatarBinder();

		// Do Butterknife injection
		ButterKnife.bind(this, root);

		registerOnEventBus();

		// Resolve active sdk context
		mSdkContext = MainApplication.getActiveUserContext();

		// Accounts that log in through SSO get no change-password button.
		if (mSdkContext != null && mSdkContext.getSsoLogin()) {
			mChangePasswordButton.setVisibility(View.GONE);
		}

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mUserProfile != null) {
			setupView();
		} else {
			new LoadProfileTask().execute();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Watchers are detached while paused; setupView re-attaches them when the profile is
		// redrawn.
		disableFieldWatchers();
	}

	private void enableFieldWatchers() {

		if (mFirstNameField != null && mFirstNameFieldWatcher != null)
			mFirstNameField.addTextChangedListener(mFirstNameFieldWatcher);

		if (mLastNameField != null && mLastNameFieldWatcher != null)
			mLastNameField.addTextChangedListener(mLastNameFieldWatcher);

		if (mPhoneField != null && mPhoneFieldWatcher != null)
			mPhoneField.addTextChangedListener(mPhoneFieldWatcher);

	}

	private void disableFieldWatchers() {

		if (mFirstNameField != null && mFirstNameFieldWatcher != null)
			mFirstNameField.removeTextChangedListener(mFirstNameFieldWatcher);

		if (mLastNameField != null && mLastNameFieldWatcher != null)
			mLastNameField.removeTextChangedListener(mLastNameFieldWatcher);

		if (mPhoneField != null && mPhoneFieldWatcher != null)
			mPhoneField.removeTextChangedListener(mPhoneFieldWatcher);

	}

	/**
	 * The watchers are removed before the fields are filled, so the programmatic setText calls
	 * don't enable Save as if the user had typed. Removing them first also keeps repeated
	 * setupView calls from attaching the same watcher twice.
	 */
	private void setupView() {
		disableFieldWatchers();
		bindProfileFields();
		setupListeners();
		enableFieldWatchers();
	}

	private void bindProfileFields() {
		// A null view means the views are not bound, so nothing is drawn.
		if (mTitleDisplayName == null) return;

		// For first name "Ana" and last name "Ruiz" this gives "Ana Ruiz", which is also the
		// source for the avatar initials.
		String displayName = mUserProfile.getFirstName() + " " + mUserProfile.getLastName();
		String initials = StringUtils.toInitials(displayName);
		String statusText = AvatarBinder.getStatusText(mUserProfile.getStatus(), null);

		// Display status and avatar
		mAvatarStatus.setVisibility(View.VISIBLE);
		mAvatarStatusEdit.setVisibility(View.VISIBLE);
		mAvatarBinder.bindAvatarViews(mAvatar, mUserProfile.getLocalId(), initials);

		// Display Name
		mTitleDisplayName.setText(displayName);

		// Status
		mTitleStatus.setVisibility(View.VISIBLE);
		bindStatusFields(statusText);
		mUserNameField.setText(mUserProfile.getLogin());
		mEmailField.setText(mUserProfile.getEmail());

		// Populate profile fields
		if (!mSaveChangesButton.isEnabled()) {
			mFirstNameField.setText(mUserProfile.getFirstName());
			mLastNameField.setText(mUserProfile.getLastName());
			mPhoneField.setText(mUserProfile.getMobilePhone());
		}

	}

	private void bindStatusFields(String statusText) {
		if (mTitleStatus == null) return;

		// Status Indicator
		int color = AvatarBinder.getStatusColor(statusText);
		// getStatusColor returns -1 when the status has no color, and then the indicator is
		// hidden.
		if (color != -1) {
			mTitleStatusIndicator.setVisibility(View.VISIBLE);
			mTitleStatusIndicator.setTextColor(color);
		} else {
			mTitleStatusIndicator.setVisibility(View.GONE);
		}

		mTitleStatusName.setVisibility(View.VISIBLE);
		mTitleStatusName.setTypeface(Typeface.DEFAULT_BOLD);
		mTitleStatusName.setTextColor(CompatUtils.getColor(R.color.profile_item_editable));
		// A blank status shows a "Set status" prompt in place of an empty label.
		if (StringUtils.isBlank(statusText)) {
			statusText = "Set status";
		}
		mTitleStatusName.setText(statusText);
	}

	private View.OnClickListener getChangeStatusListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog needs the profile's current status and the context, so the click is
				// only logged if either is missing.
				if (mUserProfile == null || mAvatar == null || mSdkContext == null) {
					Log.w(TAG, "User profile/avatar/sdkContext null, unable to handle click");
				} else {
					ChangeStatusDialog dialog = new ChangeStatusDialog(getContext(), mSdkContext, mUserProfile.getStatus(), new DialogCallback() {
						@Override
						public void onSet(Object obj) {
							if (mUserProfile != null) {
								// Keeps the cached model in step with the status chosen in the
								// dialog, then redraws only the status line.
								mUserProfile.setStatus((String) obj);
							}

							bindStatusFields(AvatarBinder.getStatusText((String) obj, null));
						}

						@Override
						public void onException(Exception ex) {
							showException(ex);
						}

						@Override
						public void onCancel() {
						}
					});
					dialog.show();
				}
			}
		};
	}

	private View.OnClickListener getChangeAvatarListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mSdkContext == null) {
					Log.w(TAG, "User sdkContext null, unable to handle click");
				} else {
					FragmentActivity activity = getActivity();
					// addDialogFragment belongs to MainActivity, so any other host activity
					// ignores the click.
					if (activity != null && activity instanceof MainActivity) {
						mChangeAvatarFragment = ChangeAvatarFragment.newInstance(mSdkContext.getUserId());
						mChangeAvatarFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// Redraws on dismiss so a changed avatar appears at once.
								setupView();
							}
						});
						((MainActivity) activity).addDialogFragment(mChangeAvatarFragment, "Change Avatar");
					}
				}
			}
		};
	}


	private void setupListeners() {
		mAvatar.setOnClickListener(getChangeAvatarListener());
		mTitleStatus.setOnClickListener(getChangeStatusListener());
		mSaveChangesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				updateProfile();
			}
		});

		mChangePasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), ChangePasswordActivity.class);
				startActivity(intent);
			}
		});

		mDevicesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				launchFragment(new DeviceListFragment(), "Devices");
			}
		});

		// Created only on the first setupView; later calls keep the existing instances so they can
		// still be removed.
		if (mFirstNameFieldWatcher == null) {
			mFirstNameFieldWatcher = setupTextWatcher();
		}

		if (mLastNameFieldWatcher == null) {
			mLastNameFieldWatcher = setupTextWatcher();
		}

		if (mPhoneFieldWatcher == null) {
			mPhoneFieldWatcher = setupTextWatcher();
		}
	}

	private SimpleTextWatcher setupTextWatcher() {
		return new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				// Only a non-empty result enables Save; clearing a field does not. The button
				// stays enabled until an update succeeds.
				if (editable.length() > 0) {
					mSaveChangesButton.setEnabled(true);
				}
			}
		};
	}

	private void showUserDevices() {
		if (mSdkContext == null) {
			Log.w(TAG, "showUserDevices called with null sdkContext");
			return;
		}

		Bundle args = new Bundle();
		args.putLong("user_id", mSdkContext.getSelfUserId());
		DeviceListFragment frag = new DeviceListFragment();
		frag.setArguments(args);
		launchFragment(frag, "Devices");
	}

	private void updateProfile() {
		String firstName = mFirstNameField.getText().toString();
		String lastName = mLastNameField.getText().toString();
		String phone = mPhoneField.getText().toString();

		// Blank fields leave the stored value untouched; for example, clearing the last-name field
		// keeps the old last name.
		if (!StringUtils.isBlank(firstName)) {
			mUserProfile.setFirstName(firstName);
		}
		if (!StringUtils.isBlank(lastName)) {
			mUserProfile.setLastName(lastName);
		}
		if (!StringUtils.isBlank(phone)) {
			mUserProfile.setMobilePhone(phone);
		}

		UpdateUserProfileOperation.execute(MainApplication.getAppContext(), mUserProfile, new OperationCallback() {
			@Override
			public void onPreExecute() {
				showProgressDelayed("Updating profile...");
			}

			@Override
			public void onPostExecute(Object result, Exception error) {
				hideProgress();
				// On failure Save stays enabled, so the user can retry with the same edits.
				if (error != null) {
					Log.e(TAG, "Failed to update profile", error);
					showException(error);
				} else {
					showLongToast("Profile updated");
					// The views may have been unbound by the time the operation finishes.
					if (mSaveChangesButton != null) {
						mSaveChangesButton.setEnabled(false);
					}
				}
			}
		}).registerFor(this);
	}

	@Subscribe
	public void onSyncFinished(SyncFinished syncFinished) {
		// Refresh Profile
		new LoadProfileTask().execute();
	}


	/**
	 * Reads the active user's profile from the local store off the main thread and hands it to the
	 * fragment in onPostExecute.
	 */
	public class LoadProfileTask extends StandardAsyncTask<Void, Void, UserModel> {
		private LoadProfileTask() {
		}

		@Override
		public UserModel doInBackground(Void... voids) {
			try {
				if (mSdkContext == null) {
					Log.w(TAG, "Active user context is null");
					return null;
				}

				// Both arguments are the active user's id.
				UserModel profile = EldeNorOrm.userModelAccess().get(mSdkContext.getUserId(), mSdkContext.getUserId());
				if (profile == null) {
					Log.w(TAG, "Profile is null for userId " + mSdkContext.getUserId());
					return null;
				}

				// The loaded profile is stored in mUserProfile on the main thread in onPostExecute.
				return profile;
			} catch (Exception ex) {
			}
			// Any exception also ends here and returns null, so onPostExecute keeps the previous
			// profile.
			return null;
		}

		@Override
		public void onPostExecute(UserModel userModel) {
			// A null result keeps the previously cached profile, if any.
			if (userModel != null) {
				mUserProfile = userModel;
			}
			// Redraws only while the fragment is attached and visible; otherwise the stored
			// profile is drawn by the next onResume.
			if (userModel != null && getActivity() != null && isVisible()) {
				setupView();
			}
		}
	}

}
