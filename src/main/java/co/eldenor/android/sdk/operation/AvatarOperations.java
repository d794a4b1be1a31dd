/*
 * Turns a cropped Bitmap into a locally stored avatar and moves avatar content between the local
 * store and the user API. create encodes the bitmap through generateAvatar and
 * generateContentBytes and inserts the model. upload later loads that model's bytes into a stream
 * with loadContent, sends them through uploadContent and saves the server's copy. downloadContent
 * fills a model's bytes from the API or from content already attached, and the bitmap getters
 * decode the stored bytes. Bytes and stream content are two forms of the same data: loadContent
 * builds the stream from the bytes, and the upload and download paths set content back to null
 * when they finish.
 */
package co.eldenor.android.sdk.operation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import co.eldenor.android.sdk.attachment.AttachmentSupport;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.locks.EntityCreationMutex;
import co.eldenor.android.sdk.model.api.AvatarModel;
import co.eldenor.android.sdk.model.api.AvatarModel$$OrmAccessor;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.ImageUtils;
import co.eldenor.android.sdk.util.StreamUtils;
import co.eldenor.client.api.ApiAvatar;
import co.eldenor.client.api.ApiEntityLink;
import co.eldenor.client.api.ApiUser;
import co.eldenor.client.api.UserOperations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.core.io.InputStreamResource;
import org.springframework.social.NotAuthorizedException;

public class AvatarOperations extends BaseOperations {
    private static final String TAG = AvatarOperations.class.getName();

    /**
     * Bitmap side length above which the encoded image is handed to ImageUtils with this limit; a
     * 640x640 bitmap is kept as encoded, while a 641x200 one is not.
     */
    private static final int MAX_AVATAR_SIZE = 640;

    /**
     * Checks the bitmap and content type before any encoding, so an unsupported or non-image type
     * fails without doing work; encoding runs outside the lock, and only the database insert is
     * held under the mutex.
     */
    public static AvatarModel create(SdkContext context, Bitmap bitmap, String contentType) {
        ArgUtils.notNull(bitmap, "bitmap");
        ArgUtils.check(AttachmentSupport.isMimeTypeSupported(contentType) && AttachmentSupport.isImage(contentType), "image format not supported");
        AvatarModel avatar = generateAvatar(context, bitmap, contentType);
        AvatarModel createdAvatar;
        // Locks the single EntityCreationMutex instance, so this insert never overlaps other
        // blocks that lock the same instance.
        synchronized (EntityCreationMutex.getInstance()) {
            // insert the avatar into the database
            createdAvatar = EldeNorOrm.avatarModelAccess().create(context.getUserId(), avatar, true, true);
        }
        return createdAvatar;
    }

    /**
     * Returns the saved server version, or null when the bytes cannot be loaded, the API returns
     * nothing or the save returns null. When delete is true, the local row is removed in every
     * failed case, whether an error was thrown or a null came back.
     */
    public static AvatarModel upload(SdkContext context, long localId, boolean delete) {
        final AvatarModel$$OrmAccessor accessor = EldeNorOrm.avatarModelAccess();
        AvatarModel savedAvatar = null;
        boolean uploaded = false;
        AvatarModel model = accessor.get(context.getUserId(), localId);
        ArgUtils.notNull(model, "avatar");
        try {
            // load the content
            if (AvatarOperations.loadContent(model)) {
                // upload and save
                ApiAvatar avatar = AvatarOperations.uploadContent(context, model);
                if (avatar != null) {
                    // The API response is turned back into a model with fromParent and saved for
                    // the same user; only a non-null save counts as uploaded.
                    savedAvatar = accessor.save(context.getUserId(), (AvatarModel) accessor.fromParent(avatar));
                    if (savedAvatar != null) {
                        uploaded = true;
                    }
                }
            }
        } catch (Throwable e) {
            // The row is deleted first and the original error is rethrown afterwards, so the
            // caller still sees the cause of the failure.
            if (delete) {
                accessor.delete(context.getUserId(), model.getLocalId());
            }
            throw e;
        }
        if (delete && !uploaded) {
            accessor.delete(context.getUserId(), model.getLocalId());
        }
        return savedAvatar;
    }

    public static Bitmap getLatestBitmapForUser(SdkContext context, long userId) {
        final AvatarModel avatar = EldeNorOrm.avatarModelAccess().getLatestByUserId(context.getUserId(), userId);
        return decodeBitmap(avatar);
    }

    public static Bitmap getBitmapForAvatar(SdkContext context, long avatarId) {
        final AvatarModel avatar = EldeNorOrm.avatarModelAccess().get(context.getUserId(), avatarId);
        return decodeBitmap(avatar);
    }

    private static Bitmap decodeBitmap(AvatarModel avatar) {
        // Returns null when there is no avatar or it has no bytes; BitmapFactory also returns null
        // when the bytes are not a decodable image.
        return (avatar != null && avatar.getContentBytes() != null) ? BitmapFactory.decodeByteArray(avatar.getContentBytes(), 0, avatar.getContentBytes().length) : null;
    }

    /**
     * Returns false when nothing usable comes back. Content the caller already attached is read
     * directly and no request is made; otherwise the avatar is fetched by id and classifier, with
     * one retry after a token refresh, and a second NotAuthorizedException propagates.
     */
    public static boolean downloadContent(SdkContext context, AvatarModel avatar, ApiAvatar.Classifier classifier) {
        ArgUtils.notNull(avatar, "avatar");
        ApiEntityLink<ApiUser> uploader = null;
        final AvatarModel$$OrmAccessor accessor = EldeNorOrm.avatarModelAccess();
        ApiAvatar resource = accessor.toParent(avatar);
        if (avatar.getContent() == null) {  // if content provided directly by caller, no need to hit api
            final UserOperations userOperations = BaseOperations.getUserOperations(context.getConnection());
            try {
                resource = userOperations.getAvatar(avatar.getId(), resource, classifier);
            } catch (NotAuthorizedException e) {
                Log.v(TAG, "Not authorized exception encountered, refreshing and trying operation again...");
                context.getConnection().refresh();
                resource = userOperations.getAvatar(avatar.getId(), resource, classifier);
            }
            if (resource == null || resource.getContent() == null) {
                Log.w(TAG, "Failed to download avatar content");
                return false;
            } else {
                // get the uploader
                uploader = resource.getUser();
            }
        } else {
            // keep the uploader already on the avatar
            uploader = resource.getUser();
        }
        // read the bytes from the resource
        byte[] contentBytes = extractContentBytes(resource);
        // Null bytes, for example after an IOException that extractContentBytes logs, make the
        // method return false and leave the avatar unchanged.
        if (contentBytes != null) {
            // populate the avatar with the content
            avatar.setUser(uploader);
            avatar.setContentBytes(contentBytes);
            avatar.setContentType(resource.getContentType());
            avatar.setFileName(resource.getFileName());
            // The stream has been read to its end, so it is dropped and the bytes become the only
            // copy of the content.
            avatar.setContent(null);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Returns the created resource, or null when there are no bytes or the API returns nothing.
     * clear records whether the stream is created by this call, so only such a stream is removed
     * afterwards; content the caller attached stays in place.
     */
    public static ApiAvatar uploadContent(SdkContext context, AvatarModel avatar) {
        ArgUtils.notNull(avatar, "avatar");

        boolean clear = (avatar.getContent() == null);
        Log.d(TAG, "Loading content to upload...");
        if (!loadContent(avatar)) {
            Log.w(TAG, "Failed to load avatar content prior to uploading");
            return null;
        }
        ApiAvatar contentResource = null;
        final ApiAvatar resource = EldeNorOrm.avatarModelAccess().toParent(avatar);
        final UserOperations userOperations = getUserOperations(context.getConnection());
        Log.d(TAG, "Beginning avatar upload operation...");
        try {
            contentResource = userOperations.createAvatar(context.getUserId(), resource);
        } catch (NotAuthorizedException e) {
            Log.v(TAG, "Not authorized exception encountered, refreshing and trying operation again...");
            context.getConnection().refresh();
            contentResource = userOperations.createAvatar(context.getUserId(), resource);
        }
        Log.d(TAG, "Avatar upload operation finished");
        if (clear) {
            avatar.setContent(null);
        }
        if (contentResource == null) {
            Log.w(TAG, "Failed to upload avatar content");
        } else {
            contentResource.setRef(avatar.getRef());
        }
        return contentResource;
    }

    private static AvatarModel generateAvatar(SdkContext context, Bitmap bitmap, String mimeType) {
        // Transparent input formats are stored as PNG, which keeps the alpha channel; every other
        // format is re-encoded as JPEG.
        final String avatarContentType = AttachmentSupport.isTransparentImageFormat(mimeType) ? "image/png" : "image/jpeg";
        final byte[] contentBytes = generateContentBytes(bitmap, avatarContentType);
        // A null or empty encoding throws before any model is built.
        if (contentBytes == null || contentBytes.length == 0) {
            throw new IllegalArgumentException("Unable to create avatar from cropped image");
        }
        final ApiUser user = new ApiUser();
        user.setId(context.getUserId());
        final String fileName = "avatar." + AttachmentSupport.getExtension(avatarContentType);
        final AvatarModel avatar = new AvatarModel();
        avatar.setUser(user);
        avatar.setContentBytes(contentBytes);
        avatar.setContentType(avatarContentType);
        avatar.setFileName(fileName);
        return avatar;
    }

    private static byte[] generateContentBytes(Bitmap bitmap, String mimeType) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Compressed at quality 100; any content type other than image/jpeg is encoded as PNG.
        bitmap.compress("image/jpeg".equals(mimeType) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, baos);
        byte[] contentBytes = baos.toByteArray();
        // resize the image if necessary
        return (bitmap.getHeight() > MAX_AVATAR_SIZE || bitmap.getWidth() > MAX_AVATAR_SIZE) ? ImageUtils.loadFromByteArray(mimeType, MAX_AVATAR_SIZE, contentBytes, false) : contentBytes;
    }

    private static boolean loadContent(AvatarModel avatar) {
        ArgUtils.notNull(avatar, "avatar");
        // Returns true without changes when content is already set, and false when there are no
        // bytes to wrap; otherwise each call wraps the bytes in a new stream resource.
        if (avatar.getContent() != null) {
            Log.w(TAG, "Content already loaded");
            return true;
        } else if (avatar.getContentBytes() == null) {
            Log.w(TAG, "Failed to load content because contentBytes not set");
            return false;
        }
        final InputStream in = new ByteArrayInputStream(avatar.getContentBytes());
        avatar.setContent(new InputStreamResource(in));
        return true;
    }

    /**
     * Reads the whole stream into a byte array and closes it in every case. A read failure is
     * logged and yields null instead of an exception, and a failed close is only logged.
     */
    private static byte[] extractContentBytes(ApiAvatar avatar) {
        ArgUtils.notNull(avatar, "avatar");
        ArgUtils.notNull(avatar.getContent(), "avatar.content");
        byte[] contentBytes = null;
        InputStream in = null;
        try {
            in = avatar.getContent().getInputStream();
            contentBytes = StreamUtils.readBytes(in);
        } catch (IOException e) {
            Log.e(TAG, "Failed to extract bytes from content input stream", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.w(TAG, "Failed to close content input stream", e);
                }
            }
        }
        return contentBytes;
    }
}
