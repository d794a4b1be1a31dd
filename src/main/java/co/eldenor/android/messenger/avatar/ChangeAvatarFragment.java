/*
 * Lets the user replace their own avatar from a dialog that switches between two sets of buttons.
 * newInstance stores the SDK user id in the arguments, onCreate turns it into an SdkContext and
 * builds an AvatarWorker with a default profile bitmap, and onCreateView binds the views and
 * starts in browse mode showing the current avatar. The camera and picker buttons start
 * NewAvatarActivity for a result under request code 113, and a returned avatar id switches the
 * dialog to save mode. Save uploads that avatar and dismisses the dialog on success, while reset
 * goes back to browse mode.
 */
package co.eldenor.android.messenger.avatar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import co.eldenor.android.messenger.common.fragment.BaseDialogFragment;
import co.eldenor.android.messenger.image.worker.AvatarWorker;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.UploadAvatarOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.messenger.R;

public class ChangeAvatarFragment extends BaseDialogFragment {

    @BindView(R.id.action_change_avatar_avatar_layout)
    RelativeLayout mAvatar;
    @BindView(R.id.action_change_avatar_avatar_img)
    ImageView mAvatarImage;
    @BindView(R.id.action_change_camera_button)
    Button mChangeFromCameraButton;
    @BindView(R.id.action_change_picker_button)
    Button mChangeFromPickerButton;
    @BindView(R.id.action_change_reset_button)
    Button mResetButton;
    @BindView(R.id.action_change_save_button)
    Button mSaveButton;

    Unbinder mUnbinder;

    private static final String TAG = ChangeAvatarFragment.class.getName();

    private SdkContext mSdkContext;
    /**
     * Local id of an avatar returned by NewAvatarActivity that has not been uploaded yet; -1 means
     * there is none, and reloadAvatar uses this to choose between the pending avatar and the
     * user's current one.
     */
    private long mCreatedAvatarId = -1;

    private AvatarWorker mAvatarWorker;

    /**
     * The id is stored under the same "sdk_user_id" key that onCreate reads, so the fragment can
     * rebuild its SdkContext from its arguments after it is recreated.
     */
    public static ChangeAvatarFragment newInstance(String sdkUserId) {
        Bundle args = new Bundle();
        args.putString("sdk_user_id", sdkUserId);

        ChangeAvatarFragment df = new ChangeAvatarFragment();
        df.setArguments(args);
        df.setStyle(STYLE_NORMAL, 0);
        return df;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bitmap default_image = BitmapFactory.decodeResource(getResources(), R.drawable.ic_nav_profile);
        mAvatarWorker = new AvatarWorker(EldeNorOrm.context(), null, default_image);

        Bundle arguments;
        // mSdkContext is set only when arguments exist, and every later path reads it, so the
        // fragment is meant to be created through newInstance.
        if ((arguments = getArguments()) != null) {
            String sdkUserId = arguments.getString("sdk_user_id");
            mSdkContext = SdkContext.getInstance(sdkUserId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_change_avatar, container, false);
        mUnbinder = ButterKnife.bind(this, v);

        registerOnEventBus();
        showTitle();
        // resetView has to run after binding because setSaveView and reloadAvatar use the bound
        // buttons and image view.
        resetView();
        setupListeners();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mUnbinder.unbind();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "Handling activity result with code " + requestCode);

            if (requestCode == 113) {

                // NewAvatarActivity adds this extra only on success; checking containsKey stops
                // getLong from quietly returning 0 when the key is missing.
                if (data != null && data.getExtras() != null && data.getExtras().containsKey(NewAvatarActivity.EXTRA_CREATED_AVATAR_ID)) {
                    Bundle extras = data.getExtras();
                    handleCreatedAvatar(extras.getLong(NewAvatarActivity.EXTRA_CREATED_AVATAR_ID));
                } else
                    Log.w(TAG, "REQUEST_NEW_AVATAR returned RESULT_OK, but no avatar id included in result");
            } else
                Log.w(TAG, "onActivityResult called for unknown request code: " + requestCode);
        }
    }

    private void resetView() {
        mCreatedAvatarId = -1;
        setSaveView(false);
        reloadAvatar();
    }

    /**
     * For example, with avatarId 42 the id is stored, only reset and save are shown, and the image
     * view loads avatar 42 instead of the user's current avatar.
     */
    private void handleCreatedAvatar(long avatarId) {
        mCreatedAvatarId = avatarId;
        setSaveView(true);
        reloadAvatar();
    }

    /**
     * The two pairs of buttons exclude each other: true shows only reset and save, false shows
     * only camera and picker, so these buttons offer save only while an avatar is pending.
     */
    private void setSaveView(boolean saveOnly) {
        mChangeFromCameraButton.setVisibility(saveOnly ? View.GONE : View.VISIBLE);
        mChangeFromPickerButton.setVisibility(saveOnly ? View.GONE : View.VISIBLE);
        mResetButton.setVisibility(saveOnly ? View.VISIBLE : View.GONE);
        mSaveButton.setVisibility(saveOnly ? View.VISIBLE : View.GONE);
    }

    /**
     * The worker is told which kind of key comes next before each load, because the same worker
     * handles both a local avatar id and the self user id.
     */
    private void reloadAvatar() {
        if (mCreatedAvatarId != -1) {
            mAvatarWorker.useAvatarIdsAsKey(true);
            mAvatarWorker.load(mCreatedAvatarId, mAvatarImage, null, null, null);
        } else {
            mAvatarWorker.useAvatarIdsAsKey(false);
            mAvatarWorker.load(mSdkContext.getSelfUserId(), mAvatarImage, null, null, null);
        }
    }

    private void setupListeners() {
        mChangeFromCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Intent is built from the host activity, which is null while the fragment is
                // detached.
                if (getActivity() != null)
                    launchNewAvatarActivity(NewAvatarActivity.ACTION_AVATAR_FROM_CAMERA);
            }
        });

        mChangeFromPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null)
                    launchNewAvatarActivity(NewAvatarActivity.ACTION_AVATAR_FROM_GALLERY);
            }
        });

        mResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCreatedAvatarId = -1;
                setSaveView(false);
                reloadAvatar();
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAvatarSave();
            }
        });
    }

    /**
     * The action becomes the package name, then ".intent.", then the type, e.g.
     * "co.eldenor.android.messenger.avatar.intent.AVATAR_FROM_CAMERA". NewAvatarActivity matches
     * it by its suffix, and the answer comes back to onActivityResult under 113.
     */
    private void launchNewAvatarActivity(String type) {
        Intent new_avatar_intent = new Intent(getActivity(), NewAvatarActivity.class);
        new_avatar_intent.setAction(NewAvatarActivity.class.getPackage().getName() + ".intent." + type);
        new_avatar_intent.putExtra("sdk_user_id", mSdkContext.getUserId());
        startActivityForResult(new_avatar_intent, 113);
    }

    private void handleAvatarSave() {
        Log.d(TAG, "Handling avatar save/upload operation...");

        UploadAvatarOperation.execute(MainApplication.getAppContext(), mSdkContext, mCreatedAvatarId, new OperationCallback() {
            @Override
            public void onPreExecute() {
                showProgressDelayed("Uploading avatar...");
            }

            @Override
            public void onPostExecute(Object result, Exception e) {
                hideProgress();
                // Any result other than Boolean.TRUE, null included, counts as a failure.
                if (Boolean.TRUE.equals(result)) {
                    showToast("Avatar updated", true);

                    // Clear this sdk users avatar and invalidate in cache
                    MainApplication.getAvatarCache().remove(mSdkContext.getSelfUserId());

                    // The dialog is dismissed only on success, so after a failure it stays in save
                    // mode and the user can retry or reset.
                    ChangeAvatarFragment.this.dismiss();
                } else {
                    // A failed upload with no exception is still reported with a generic message.
                    if (e == null)
                        e = new RuntimeException("Save failed. Please check your connection and try again");

                    showException(e);
                }
            }
        }).registerFor(this);
    }
}
