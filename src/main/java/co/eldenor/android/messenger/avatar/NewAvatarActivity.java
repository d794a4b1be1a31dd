/*
 * Produces a cropped avatar image and returns its local id to the caller. onCreate gets the SDK
 * context from the "sdk_user_id" extra and, on first creation only, starts a camera capture or a
 * device picker, chosen by the suffix of the intent action. The captured or picked image is loaded
 * through LoadAttachmentOperation, decoded and shown in the crop view. The floating button starts
 * an asynchronous crop, and the crop listener passes the bitmap to CreateAvatarOperation, whose
 * AvatarModel local id comes back under EXTRA_CREATED_AVATAR_ID with RESULT_OK. Load and crop
 * failures end with RESULT_NEW_AVATAR_ERROR, and a cancelled capture ends with RESULT_CANCELED.
 */
package co.eldenor.android.messenger.avatar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.attachment.AttachmentImporter;
import co.eldenor.android.messenger.common.activity.AbstractReturningActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.message.UriImporter;
import co.eldenor.android.messenger.operation.CreateAvatarOperation;
import co.eldenor.android.messenger.operation.LoadAttachmentOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.utils.CompatUtils;
import co.eldenor.android.sdk.attachment.AttachmentSource;
import co.eldenor.android.sdk.attachment.AttachmentSourceFactory;
import co.eldenor.android.sdk.attachment.AttachmentSupport;
import co.eldenor.android.sdk.attachment.AttachmentUriSource;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.model.api.AvatarModel;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.messenger.R;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.List;

public class NewAvatarActivity extends AbstractReturningActivity implements UriImporter {

    @BindView(R.id.action_crop_avatar_crop_img)
    CropImageView mCropAvatarImageView;
    @BindView(R.id.action_crop_avatar_fab)
    FloatingActionButton mCropAvatarFab;

    /**
     * ChangeAvatarFragment reads this key in onActivityResult; its value is the created
     * AvatarModel's local id.
     */
    public static final String EXTRA_CREATED_AVATAR_ID = "created_avatar_id";
    public static final int RESULT_NEW_AVATAR_ERROR = 301;

    /**
     * These are suffixes: the caller puts a package name and ".intent." in front of them, and
     * launchCaptureActivity compares them with endsWith.
     */
    public static final String ACTION_AVATAR_FROM_CAMERA = "AVATAR_FROM_CAMERA";
    public static final String ACTION_AVATAR_FROM_GALLERY = "AVATAR_FROM_GALLERY";

    private static final String AVATAR_IMAGE_MIME_FILTER = "image/*";

    private static final String TAG = NewAvatarActivity.class.getName();

    /**
     * Bundle key that keeps the camera output uri across activity recreation.
     */
    private static final String STATE_IMAGE_URI = "image_uri";

    private SdkContext mSdkContext;
    private AttachmentImporter mAttachmentCapturer;

    private Uri mImageUri;
    /**
     * Passed to CreateAvatarOperation: "image/jpeg" for camera captures, otherwise the content
     * type of the loaded source.
     */
    private String mMimeType;

    private String mAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_avatar);
        setupActionBar(4);
        ButterKnife.bind(this);

        mAction = getIntent().getAction();        // Snapshot as requested action
        if (!loadExtras()) {
            setResult(RESULT_NEW_AVATAR_ERROR);
            finish();
        } else {
            mAttachmentCapturer = new AttachmentImporter(mSdkContext.getUserId());
            setupListeners();
            // On recreation the capture is not started again; only the pending camera uri is
            // restored, so the result of the capture already under way still finds its target.
            if (savedInstanceState == null) {
                launchCaptureActivity();
            } else {
                mImageUri = savedInstanceState.getParcelable(STATE_IMAGE_URI);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_IMAGE_URI, mImageUri);
    }

    @Override
    public void initView() {
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        lockCurrentOrientation();
    }

    @Override
    public void setupWindow() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(CompatUtils.getColor(R.color.at_black_primary)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result that is not RESULT_OK, from either source, ends the whole flow with
        // RESULT_CANCELED, which ChangeAvatarFragment ignores.
        if (resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "Handling activity result with code " + requestCode);

            // 108 is treated as the camera result, which needs no intent data because the image is
            // at mImageUri; 109 is treated as the picker result, whose data carries the chosen
            // content.
            if (requestCode == 108) {
                handleCameraActivityResult();
            } else if (requestCode == 109) {
                handlePickerActivityResult(data);
            } else
                Log.w(TAG, "onActivityResult called for unknown request code: " + requestCode);
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Sets the image uri used for the camera capture.
     *
     * @param imageUri image uri of the camera capture.
     */
    @Override
    public void setImageUri(Uri imageUri) {
        mImageUri = imageUri;
    }

    /**
     * Returns false when no SdkContext exists for the "sdk_user_id" extra, which makes onCreate
     * finish with RESULT_NEW_AVATAR_ERROR.
     */
    private boolean loadExtras() {
        String sdkUserId = getIntent().getStringExtra("sdk_user_id");
        SdkContext sdkContext = SdkContext.getInstance(sdkUserId);

        if (sdkContext == null) {
            return false;
        } else {
            mSdkContext = sdkContext;
            return true;
        }
    }

    /**
     * An action that ends in neither suffix starts nothing.
     */
    private void launchCaptureActivity() {
        if (mAction.endsWith(ACTION_AVATAR_FROM_CAMERA))
            mAttachmentCapturer.attachFromCamera(this, this, true);
        else if (mAction.endsWith(ACTION_AVATAR_FROM_GALLERY))
            mAttachmentCapturer.attachFromDevicePicker(this, AVATAR_IMAGE_MIME_FILTER, false);
    }

    private void handleCameraActivityResult() {
        // Remove permissions
        mAttachmentCapturer.revokeCameraPermissions(mImageUri);

        // Camera only produces jpeg images
        mMimeType = "image/jpeg";

        AttachmentUriSource attachmentUriSource = new AttachmentUriSource(mImageUri);
        loadAndHandleAvatarSource(attachmentUriSource);
    }

    private void handlePickerActivityResult(Intent data) {
        AttachmentSourceFactory attachmentSourceFactory = new AttachmentSourceFactory();

        // Only the first source is used; an empty list or a null first entry is only logged, with
        // no result set and no finish.
        List<AttachmentSource> sources = attachmentSourceFactory.create(data);
        if (CollectionUtils.isEmpty(sources) || sources.get(0) == null)
            Log.w(TAG, "Failed to load avatar source from picker results");
        else
            loadAndHandleAvatarSource(sources.get(0));
    }

    private void setupListeners() {
        mCropAvatarImageView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
            @Override
            public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
                // A crop error is shown and ends the activity with RESULT_NEW_AVATAR_ERROR;
                // otherwise the cropped bitmap goes to handleAvatarCrop.
                if (result.getError() != null) {
                    Log.w(TAG, "Avatar crop operation failed", result.getError());
                    showException(result.getError());
                    setResult(RESULT_NEW_AVATAR_ERROR);
                    finish();
                } else {
                    handleAvatarCrop(result.getBitmap());
                }
            }
        });

        mCropAvatarFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The crop result arrives later through the completion listener set above, not
                // from this call.
                mCropAvatarImageView.getCroppedImageAsync();
            }
        });
    }

    private void handleAvatarCrop(Bitmap croppedBitmap) {
        Log.d(TAG, "Handling cropped avatar...");

        // Register operation in case we get destroyed
        CreateAvatarOperation.execute(MainApplication.getAppContext(), mSdkContext, croppedBitmap, mMimeType, new OperationCallback() {
            @Override
            public void onPreExecute() {
                showProgressDelayed("Cropping avatar...");
            }

            @Override
            public void onPostExecute(Object result, Exception e) {
                hideProgress();

                // A non-null result is cast to AvatarModel and its local id returned. A null
                // result shows the exception and sets code 204, which is not RESULT_OK, so the
                // caller ignores it.
                if (result != null) {
                    Intent retIntent = new Intent();
                    retIntent.putExtra(NewAvatarActivity.EXTRA_CREATED_AVATAR_ID, ((AvatarModel) result).getLocalId());
                    setResult(Activity.RESULT_OK, retIntent);
                } else {
                    showException(e);
                    setResult(204);
                }

                NewAvatarActivity.this.finish();
            }
        }).registerFor(this);
    }

    private void loadAndHandleAvatarSource(final AttachmentSource avatarAttachmentSource) {
        LoadAttachmentOperation.execute(MainApplication.getAppContext(), avatarAttachmentSource, new OperationCallback() {
            @Override
            public void onPreExecute() {
                showProgressDelayed("Loading image content...");
            }

            @Override
            public void onPostExecute(Object result, Exception e) {
                hideProgress();

                // reason holds the first failure found: the operation's exception message, a
                // content type that is not an image, or bytes that cannot be decoded.
                String reason = "";

                if (e != null)
                    reason = e.getLocalizedMessage();
                else if (!AttachmentSupport.isImage(avatarAttachmentSource.getContentType()))
                    reason = "Unsupported file format";
                else {
                    byte[] rawBytes = avatarAttachmentSource.getRawBytes();
                    // decodeByteArray returns null instead of throwing on data it cannot decode,
                    // so the null check below is the path for a failed decode.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.length);
                    if (bitmap != null) {
                        mMimeType = avatarAttachmentSource.getContentType();
                        mCropAvatarImageView.setImageBitmap(bitmap);
                        // The floating crop button is made visible only here, after a bitmap has
                        // been set in the crop view.
                        mCropAvatarFab.setVisibility(View.VISIBLE);
                        // Returning here skips the failure handling below.
                        return;
                    } else
                        reason = "Unable to decode content";
                }

                // Handle failure of content producing bitmap image
                showException(new RuntimeException("Failed to load image: " + reason));
                setResult(RESULT_NEW_AVATAR_ERROR);
                finish();
            }
        }).registerFor(this);
    }
}
