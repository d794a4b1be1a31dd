/*
 * Maps a file extension, compared case-insensitively, to an icon name. PowerPoint, Excel and Word
 * extensions map to their family names, and pdf, rtf and txt map to themselves. A few image and
 * archive types share a generic attachment name, and anything else yields an empty string.
 */
package co.eldenor.android.messenger.utils;

public class AttachmentFormatNameHelper {

    /**
     * attachFormat must be non-null because the first test calls a method on it. The tests run in
     * order and return at the first match, so "PPTX" reaches the pptx branch and yields
     * power_point.
     */
    public static String getIconName(String attachFormat) {
        if (attachFormat.equalsIgnoreCase("ppsm")) {
            return "power_point";
        } else if (attachFormat.equalsIgnoreCase("potm")){
            return "power_point";
        } else if (attachFormat.equalsIgnoreCase("pptm")) {
            return "power_point";
        } else if (attachFormat.equalsIgnoreCase("ppsx")) {
            return "power_point";
        } else if (attachFormat.equalsIgnoreCase("pptx")) {
            return "power_point";
        } else if (attachFormat.equalsIgnoreCase("ppa")) {
            return "power_point";
        } else if (attachFormat.equalsIgnoreCase("pps")) {
            return "power_point";
        } else if (attachFormat.equalsIgnoreCase("ppt")) {
            return "power_point";
        } else if (attachFormat.equalsIgnoreCase("xlam")) {
            return "excel";
        } else if (attachFormat.equalsIgnoreCase("xlsm")) {
            return "excel";
        } else if (attachFormat.equalsIgnoreCase("xlsx")) {
            return "excel";
        } else if (attachFormat.equalsIgnoreCase("xla")) {
            return "excel";
        } else if (attachFormat.equalsIgnoreCase("xls")) {
            return "excel";
        } else if (attachFormat.equalsIgnoreCase("docm")) {
            return "word";
        } else if (attachFormat.equalsIgnoreCase("docx")){
            return "word";
        } else if (attachFormat.equalsIgnoreCase("doc")) {
            return "word";
        } else if (attachFormat.equalsIgnoreCase("pdf")) {
            return "pdf";
        } else if (attachFormat.equalsIgnoreCase("rtf")) {
            return "rtf";
        } else if (attachFormat.equalsIgnoreCase("txt")) {
            return "txt";
        } else if (attachFormat.equalsIgnoreCase("png")) {
            // png, jpeg, gif and zip all share the generic attachment name rather than each having
            // its own.
            return "attachment";
        } else if (attachFormat.equalsIgnoreCase("jpeg")) {
            return "attachment";
        } else if (attachFormat.equalsIgnoreCase("gif")) {
            return "attachment";
        } else if (attachFormat.equalsIgnoreCase("zip")) {
            return "attachment";
        }

        // An unmatched or empty extension returns an empty name rather than null, so the result
        // can be used without a null check.
        return  "";
    }
}
