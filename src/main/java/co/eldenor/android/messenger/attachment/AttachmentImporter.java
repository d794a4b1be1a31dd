/*
 * Starts the three ways of picking an attachment: camera capture, the system content picker, and
 * the in-app MediaAttachmentActivity. Each one goes through startActivityForResult with its own
 * request code (108, 109, 110), so the calling activity can tell the results apart. For camera
 * capture it creates a FileProvider uri with the inherited createTempFileUri, grants every camera
 * app read and write access to it, gives it to the UriImporter, and passes it as the capture
 * output. revokeCameraPermissions removes those grants. The camera and device-picker paths call
 * setExtendedTimeout on the AppLockManager for the stored user id before handing off to another
 * app.
 */
package co.eldenor.android.messenger.attachment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import co.eldenor.android.messenger.message.MediaAttachmentActivity;
import co.eldenor.android.messenger.message.UriImporter;
import co.eldenor.android.messenger.passcode.AppLockManager;
import co.eldenor.android.sdk.dao.EldeNorOrm;

import java.util.List;

public class AttachmentImporter extends AttachmentTransporter {
    private static final String TAG = AttachmentImporter.class.getName();

    /**
     * Used as the key for AppLockManager.getInstance on every launch that extends the lock
     * timeout.
     */
    private final String mSdkUserId;

    public AttachmentImporter(String sdkUserId) {
        mSdkUserId = sdkUserId;
    }

    public String getSdkUserId() {
        return mSdkUserId;
    }

    // lets every installed camera app read and write the output uri
    private void grantCameraPermissions(Uri uri) {
        Log.d(TAG, "Granting camera permissions...");
        Context appContext = EldeNorOrm.context();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Every package that can answer the capture intent gets the grant, because the app the
        // user will pick is not known in advance.
        List<ResolveInfo> resInfoList = appContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            appContext.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    /**
     * revokeUriPermission without a package name removes the read and write grants from every
     * package that received them for this uri.
     */
    public void revokeCameraPermissions(Uri uri) {
        Log.d(TAG, "Revoking camera permissions...");
        Context appContext = EldeNorOrm.context();
        appContext.revokeUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    public void attachFromCamera(Activity activity, UriImporter importer, boolean useFrontCamera) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no activity can handle the capture intent, the method returns without creating a file
        // or reporting anything.
        if (intent.resolveActivity(EldeNorOrm.context().getPackageManager()) != null) {
            Uri uri = createTempFileUri(".jpg");
            if (uri == null) {
                Log.w(TAG, "Unable to create output uri for camera capture");
                return;
            }

            grantCameraPermissions(uri);
            // The importer is given the same uri that is put into EXTRA_OUTPUT for the camera to
            // write to.
            importer.setImageUri(uri);

            AppLockManager.getInstance(mSdkUserId).setExtendedTimeout();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // The camera-facing extra is added only when a front camera is requested.
            if (useFrontCamera)
                intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
            activity.startActivityForResult(intent, 108);
        }
    }

    public void attachFromDevicePicker(Activity activity, String mimeType, boolean multiple) {
        AppLockManager.getInstance(mSdkUserId).setExtendedTimeout();
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(mimeType);
        // This replaces the ACTION_PICK set in the constructor, so the intent that is sent is
        // ACTION_GET_CONTENT with the given mime type.
        intent.setAction(Intent.ACTION_GET_CONTENT);
        if (multiple) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(intent, 109);
    }

    /**
     * Opens MediaAttachmentActivity with an explicit intent, passing the limit under
     * "extra_max_attachment_count". Unlike the other two launches, it does not call
     * setExtendedTimeout.
     */
    public void attachmentFromLibraryPicker(Activity activity, int maxAttachmentCount) {
        Intent intent = new Intent();
        intent.setClass(activity, MediaAttachmentActivity.class);
        intent.putExtra("extra_max_attachment_count", maxAttachmentCount);
        activity.startActivityForResult(intent, 110);
    }
}
