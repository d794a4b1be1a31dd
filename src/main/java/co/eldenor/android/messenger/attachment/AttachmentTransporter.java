/*
 * Base class for attachment transporters. It provides createTempFileUri, which creates an empty
 * file in the app's external Pictures files directory and returns a content uri for that file from
 * the FileProvider.
 */
package co.eldenor.android.messenger.attachment;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import co.eldenor.android.sdk.dao.EldeNorOrm;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class AttachmentTransporter {
    private static final String TAG = AttachmentTransporter.class.getName();

    public Uri createTempFileUri(String fileExtension) {
        // The timestamp in yyyyMMdd-HHmmss form becomes the file prefix. createTempFile adds
        // random characters before the extension, so two calls within the same second still get
        // different files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault()).format(new Date());
        try {
            File file = File.createTempFile(timeStamp, fileExtension, EldeNorOrm.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            // getUriForFile needs the authority and directory to match the FileProvider
            // configuration. On IOException the error is logged and null is returned, which
            // attachFromCamera checks for.
            return FileProvider.getUriForFile(EldeNorOrm.context(), "co.eldenor.messenger.provider.fileprovider", file);
        } catch (IOException ioe) {
            Log.e(TAG, "Unable to create temporary file", ioe);
        }
        return null;
    }
}
