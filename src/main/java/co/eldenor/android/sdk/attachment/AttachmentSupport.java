/*
 * Static MIME-type helpers for attachments. A fixed map from supported MIME types to file
 * extensions backs the support check, the extension lookup and placeholder names. The family
 * checks compare exact strings, except isImage, which accepts any "image/" prefix. A size check
 * caps attachments at 10 MiB.
 */
package co.eldenor.android.sdk.attachment;

import co.eldenor.android.sdk.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public final class AttachmentSupport {
    private static final String TAG = AttachmentSupport.class.getName();

    public static final String MIME_TEXT = "text/plain";
    public static final String MIME_JPEG = "image/jpeg";
    public static final String MIME_PNG = "image/png";
    public static final String MIME_GIF = "image/gif";

    public static final String DEFAULT_DOCUMENT_EXTENSION = ".atx";

    /**
     * 10 * 1024 * 1024 = 10485760 bytes.
     */
    private static final int MAX_ATTACHMENT_SIZE = 10 * 1024 * 1024;

    /**
     * Keys are exact, case-sensitive MIME strings and values are extensions without a dot. The key
     * set alone defines what isMimeTypeSupported accepts.
     */
    private static final Map<String, String> SUPPORTED_MIME_TYPES = new HashMap<>();

    static {
        SUPPORTED_MIME_TYPES.put(MIME_GIF, "gif");
        SUPPORTED_MIME_TYPES.put(MIME_JPEG, "jpg");
        SUPPORTED_MIME_TYPES.put(MIME_PNG, "png");
        SUPPORTED_MIME_TYPES.put("image/tiff", "tiff");
        SUPPORTED_MIME_TYPES.put("text/plain", "txt");
        SUPPORTED_MIME_TYPES.put("text/rtf", "rtf");
        SUPPORTED_MIME_TYPES.put("application/pdf", "pdf");
        SUPPORTED_MIME_TYPES.put("application/msword", "doc");
        SUPPORTED_MIME_TYPES.put("application/vnd.ms-word.document.macroEnabled.12", "docm");
        SUPPORTED_MIME_TYPES.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
        SUPPORTED_MIME_TYPES.put("application/vnd.ms-excel", "xls");
        SUPPORTED_MIME_TYPES.put("application/vnd.ms-excel.sheet.macroEnabled.12", "xlsm");
        SUPPORTED_MIME_TYPES.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
        SUPPORTED_MIME_TYPES.put("application/vnd.ms-powerpoint", "ppt");
        SUPPORTED_MIME_TYPES.put("application/vnd.ms-powerpoint.slideshow.macroEnabled.12", "ppsm");
        SUPPORTED_MIME_TYPES.put("application/vnd.openxmlformats-officedocument.presentationml.slideshow", "ppsx");
        SUPPORTED_MIME_TYPES.put("application/vnd.ms-powerpoint.presentation.macroEnabled.12", "pptm");
        SUPPORTED_MIME_TYPES.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");
    }

    private
    AttachmentSupport() { }

    /**
     * Example: "image/png" gives type "image" and extension "png", so the result is "image.png".
     * Any unsupported type yields null, because its extension is null.
     */
    public static String
    getPlaceholderName(String mimeType) {
        String type = getType(mimeType);
        String extension = getExtension(mimeType);

        if (StringUtils.isBlank(type) || StringUtils.isBlank(extension)) {
            return null;
        }

        return type + "." + extension;
    }

    /**
     * Trims the input and returns the part before the first slash. " image/png " gives "image",
     * and a value with no slash, such as "text", comes back whole.
     */
    public static String
    getType(String mimeType) {
        mimeType = mimeType != null ?
                   mimeType.trim() :
                   null;

        if (mimeType == null) {
            return null;
        }

        int slashIdx = mimeType.indexOf('/');

        return slashIdx != -1 ?
               mimeType.substring(0, slashIdx) :
               mimeType;
    }

    /**
     * Trims the input before the lookup, so " image/jpeg " gives "jpg". Unsupported or blank input
     * gives null.
     */
    public static String
    getExtension(String mimeType) {
        mimeType = mimeType != null ?
                   mimeType.trim() :
                   null;

        return isMimeTypeSupported(mimeType) ?
               SUPPORTED_MIME_TYPES.get(mimeType) :
               null;
    }

    /**
     * Exact key match with no trimming or case folding, so "IMAGE/PNG" is not supported.
     */
    public static boolean
    isMimeTypeSupported(String mimeType) {
        return !StringUtils.isBlank(mimeType) && SUPPORTED_MIME_TYPES.containsKey(mimeType);
    }

    /**
     * Accepts any image subtype, including ones absent from the supported map, such as
     * "image/webp".
     */
    public static boolean
    isImage(String mimeType) {
        return !StringUtils.isBlank(mimeType) && mimeType.startsWith("image/");
    }

    public static boolean
    isTransparentImageFormat(String mimeType) {
        return MIME_PNG.equals(mimeType) || MIME_GIF.equals(mimeType);
    }

    public static boolean
    isTextPlain(String mimeType) {
        return MIME_TEXT.equals(mimeType);
    }

    public static boolean
    isTextRtf(String mimeType) {
        return "text/rtf".equals(mimeType);
    }

    public static boolean
    isPdfDocument(String mimeType) {
        return "application/pdf".equals(mimeType);
    }

    public static boolean
    isWordDocument(String mimeType) {
        return "application/msword".equals(mimeType) ||
               "application/vnd.ms-word.document.macroEnabled.12".equals(mimeType) ||
               "application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(mimeType);
    }

    public static boolean
    isExcelDocument(String mimeType) {
        return "application/vnd.ms-excel".equals(mimeType) ||
               "application/vnd.ms-excel.sheet.macroEnabled.12".equals(mimeType) ||
               "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mimeType);
    }

    public static boolean
    isPowerPointDocument(String mimeType) {
        return "application/vnd.ms-powerpoint".equals(mimeType) ||
               "application/vnd.ms-powerpoint.slideshow.macroEnabled.12".equals(mimeType) ||
               "application/vnd.openxmlformats-officedocument.presentationml.slideshow".equals(mimeType) ||
               "application/vnd.ms-powerpoint.presentation.macroEnabled.12".equals(mimeType) ||
               "application/vnd.openxmlformats-officedocument.presentationml.presentation".equals(mimeType);
    }

    /**
     * Depends only on the "image/" prefix, not on the supported map.
     */
    public static boolean
    isPreviewSupported(String mimeType) {
        return isImage(mimeType);
    }

    /**
     * Zero and negative sizes fail, and the upper bound is inclusive, so exactly 10485760 passes
     * and 10485761 fails.
     */
    public static boolean
    isFileSizeLegal(long size) {
        return size > 0 && size <= MAX_ATTACHMENT_SIZE;
    }
}
