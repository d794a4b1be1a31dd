/*
 * Turns an incoming Intent into a list of AttachmentSource objects, or null when nothing usable is
 * found. A shared plain-text intent with non-blank text wins outright and becomes one text source.
 * Otherwise clip data is preferred over the intent's data URI. Each clip item becomes a text,
 * content-URI or file source. File paths that resolve inside this app's data directory are
 * dropped, and a file with no usable MIME type falls back to a guess from its file extension.
 */
package co.eldenor.android.sdk.attachment;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AttachmentSourceFactory {
    private static final String TAG = AttachmentSourceFactory.class.getName();

    private static final String CONTENT_SCHEME = "content";
    private static final String FILE_SCHEME = "file";

    /**
     * Returns null, not an empty list, when no attachment can be built. If the text is blank, the
     * method falls through to the clip data and data URI checks.
     */
    public List<AttachmentSource> create(Intent intent) {
        ArgUtils.notNull(intent, "Attachment data");
        List<AttachmentSource> attachments = null;
        String intentMimeType = intent.getType();

        if (Intent.ACTION_SEND.equals(intent.getAction()) &&
            AttachmentSupport.MIME_TEXT.equals(intentMimeType)) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (!StringUtils.isBlank(text)) {
                String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                if (!StringUtils.isBlank(subject) && text.startsWith("http")) {
                    // If we've received a URL to share, also take the subject as text content.
                    text = subject + "\n\n" + text;
                }
                return handleTextAttachment(text);
            }
        }

        // Clip data takes priority, so getData() is consulted only when clip data is absent or has
        // no items.
        if (intent.getClipData() != null && intent.getClipData().getItemCount() > 0) {
            attachments = handleClipDataAttachments(intent.getClipData());
        } else if (intent.getData() != null) {
            // Only the file scheme is checked against the data directory; any other scheme is
            // wrapped as a URI source as is.
            if (FILE_SCHEME.equals(intent.getData().getScheme()) && isInApplicationDataDir(intent.getData())) {
                Log.w(TAG, "Skipping file-based attachment located in the application data directory");
            } else {
                attachments = Collections.<AttachmentSource>singletonList(new AttachmentUriSource(intent.getData()));
            }
        }

        return attachments;
    }

    private List<AttachmentSource> handleTextAttachment(String text) {
        List<AttachmentSource> attachments = new ArrayList<AttachmentSource>();
        AttachmentTextSource attachment = new AttachmentTextSource(text, AttachmentSupport.MIME_TEXT);
        // The source is loaded eagerly here, so a blank text or an unsupported MIME type yields
        // null rather than a list.
        if (attachment.load() == AttachmentSource.LoadState.FAILED || !attachment.isValid()) {
            Log.w(TAG, "Failed to load text attachment");
            return null;
        } else {
            attachments.add(attachment);
            return attachments;
        }
    }

    private List<AttachmentSource> handleClipDataAttachments(ClipData clipData) {
        List<AttachmentSource> result = new ArrayList<AttachmentSource>();
        for (int itemIdx = 0; itemIdx < clipData.getItemCount(); itemIdx++) {
            ClipData.Item clipItem = clipData.getItemAt(itemIdx);
            if (!clipItemHasData(clipItem)) {
                continue;
            }
            else if (clipItem.getUri() == null) {
                // The text is non-null here because clipItemHasData passed and the URI is null.
                result.add(new AttachmentTextSource(clipItem.getText().toString(), getClipItemMimeType(clipData, itemIdx)));
            }
            else {
                // URIs whose scheme is neither content nor file match neither branch and are
                // silently left out.
                if (CONTENT_SCHEME.equals(clipItem.getUri().getScheme())) {
                    result.add(new AttachmentUriSource(clipItem.getUri()));
                }

                if (FILE_SCHEME.equals(clipItem.getUri().getScheme())) {
                    if (isInApplicationDataDir(clipItem.getUri())) {
                        Log.w(TAG, "Skipping file-based attachment located in the application data directory");
                        continue;
                    }
                    String mimeType = getClipItemMimeType(clipData, itemIdx);
                    if (mimeType == null || mimeType.endsWith("*")) {
                        Log.w(TAG, "Encountered file-based attachment with missing MIME data in clipData description");
                        String extension = MimeTypeMap.getFileExtensionFromUrl(clipItem.getUri().getPath());
                        if (!StringUtils.isBlank(extension)) {
                            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                            result.add(new AttachmentFileSource(clipItem.getUri(), mimeType));
                        } else {
                            Log.w(TAG, "Failed to detect MIME type for one or more attachments");
                        }
                    } else {
                        result.add(new AttachmentFileSource(clipItem.getUri(), mimeType));
                    }
                }
            }
        }

        // Skipped or unsupported items can leave the list empty, which is reported as null to
        // match create().
        return result.isEmpty() ?
               null :
               result;
    }

    /**
     * Canonical paths resolve ".." segments and symlinks before the comparison, so indirect paths
     * into the data directory are still caught.
     */
    private boolean isInApplicationDataDir(Uri uri) {
        String path = uri.getPath();
        if (path == null) {
            return false;
        }
        try {
            String dataDir = new File(EldeNorOrm.context().getApplicationInfo().dataDir).getCanonicalPath();
            String filePath = new File(path).getCanonicalPath();
            // Appending the separator stops a sibling such as "/data/app2" from matching a data
            // directory of "/data/app".
            return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
        } catch (IOException ex) {
            Log.w(TAG, "Failed to resolve file-based attachment path", ex);
            // A path that cannot be resolved is treated as inside the data directory, so the
            // caller skips it.
            return true;
        }
    }

    private boolean clipItemHasData(ClipData.Item clipItem) {
        return clipItem != null &&
               (clipItem.getUri() != null || clipItem.getText() != null);
    }

    /**
     * MIME types in the clip description are matched to items by position, so a description with
     * fewer types than items yields null for the later items.
     */
    private String getClipItemMimeType(ClipData clipData, int index) {
        if (clipData.getDescription() != null && clipData.getDescription().getMimeTypeCount() > index) {
            String mimeType = clipData.getDescription().getMimeType(index);
            if (!StringUtils.isBlank(mimeType)) {
                return mimeType;
            }
        }
        Log.w(TAG, "Encountered attachment with missing MIME type in clipData description");
        return null;
    }
}
