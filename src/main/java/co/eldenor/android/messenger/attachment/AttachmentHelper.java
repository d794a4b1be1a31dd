/*
 * Holds attachments waiting to be used in static state: an external list, an internal list, a
 * pending external Intent, and a MainActivity used for progress and toast feedback.
 * setExternalAttachmentsIntent shows a delayed progress indicator while an intent is pending.
 * loadExternalAttachments later hides it, stores the loaded sources and drops the intent.
 * getAllAttachments merges the external list and then the internal list into a new list, skipping
 * duplicates and failed sources, and can report the failed count in a toast. Every field is
 * static, so all callers share one set of values, and clear() resets the lists and the intent
 * together.
 */
package co.eldenor.android.messenger.attachment;

import android.content.Intent;

import co.eldenor.android.messenger.common.activity.AbstractAsyncActivity;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.attachment.AttachmentSource;
import co.eldenor.android.sdk.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public final class AttachmentHelper {

    /**
     * Stays null until setMainActivity is called; every UI call checks it, so without an activity
     * the state still changes but no progress or toast is shown.
     */
    private static MainActivity mMainActivity;

    /**
     * Both lists hold the caller's list reference directly, not a copy; getAllAttachments reads
     * the external list first.
     */
    private static List<AttachmentSource> mInternalAttachments;
    private static List<AttachmentSource> mExternalAttachments;

    private static Intent mExternalAttachmentsIntent;

    private AttachmentHelper() {}

    public static void setMainActivity(MainActivity activity) {
        mMainActivity = activity;
    }

    public static Intent getExternalAttachmentsIntent() {
        return mExternalAttachmentsIntent;
    }

    /**
     * A non-null intent starts the delayed "Loading attachments..." progress; null hides the
     * progress.
     */
    public static void setExternalAttachmentsIntent(Intent intent) {
        mExternalAttachmentsIntent = intent;

        if (mMainActivity != null) {
            if (intent != null) {
                mMainActivity.showProgressDelayed("Loading attachments...");
            } else {
                mMainActivity.hideProgress();
            }
        }
    }

    /**
     * clear() runs first and nulls all three fields, so the given list is always stored as is, and
     * any external list and pending intent are dropped.
     */
    public static void setInternalAttachments(List<AttachmentSource> attachments) {
        clear();
        if (mInternalAttachments == null) {
            mInternalAttachments = attachments;
        } else {
            mInternalAttachments.addAll(attachments);
        }
    }

    /**
     * As with the internal setter, clear() runs first, so storing external sources also drops the
     * internal list and the pending intent.
     */
    private static void setExternalAttachments(List<AttachmentSource> attachments) {
        clear();
        if (mExternalAttachments == null) {
            mExternalAttachments = attachments;
        } else {
            mExternalAttachments.addAll(attachments);
        }
    }

    /**
     * Example: external [A, B(FAILED)] and internal [A, C] give [A, C] with corrupted = 1, and the
     * toast reads "Unable to load attachment". Returns null, not an empty list, when both lists
     * are null or empty; it can return an empty list if every source failed.
     */
    public static List<AttachmentSource> getAllAttachments(boolean showCorruptedNotice) {
        if (CollectionUtils.isNotEmpty(mExternalAttachments) || CollectionUtils.isNotEmpty(mInternalAttachments)) {
            // duplicates are skipped while merging both lists
            List<AttachmentSource> attachments = new ArrayList<>();

            int corrupted = 0;
            // External goes first, so a source present in both lists is kept from the external
            // list and skipped in the internal one before its state is checked.
            corrupted += addValidAttachments(attachments, mExternalAttachments);
            corrupted += addValidAttachments(attachments, mInternalAttachments);
            if (corrupted > 0 && showCorruptedNotice) {
                showCorruptedException(corrupted);
            }
            return attachments;

        }
        return null;
    }

    public static boolean hasAttachments() {
        // Passes false, so checking for attachments never shows the corrupted-attachment toast.
        return CollectionUtils.isNotEmpty(getAllAttachments(false));
    }

    public static void clear() {
        mExternalAttachmentsIntent = null;
        mInternalAttachments = null;
        mExternalAttachments = null;
    }

    /**
     * Progress is hidden before anything else. Non-empty sources replace all stored state and
     * return true. Null or empty sources leave the state untouched and return whether earlier
     * attachments are still stored.
     */
    public static boolean loadExternalAttachments(List<AttachmentSource> sources) {
        if (mMainActivity != null) {
            mMainActivity.hideProgress();
        }
        if (CollectionUtils.isNotEmpty(sources)) {
            setExternalAttachments(sources);
            setExternalAttachmentsIntent(null);
            return true;
        }
        return hasAttachments();
    }

    /**
     * Duplicates are found with List.contains, so equality follows AttachmentSource.equals. A
     * FAILED source equal to one already added is skipped without being counted. Returns the
     * number of FAILED sources skipped.
     */
    private static int addValidAttachments(List<AttachmentSource> attachments, List<AttachmentSource> sources) {
        int corrupted = 0;
        if (CollectionUtils.isEmpty(sources)) {
            return corrupted;
        }
        for (AttachmentSource source : sources) {
            if (attachments.contains(source)) {
                continue;
            }
            if (source.getState() == AttachmentSource.LoadState.FAILED) {
                corrupted++;
                continue;
            }
            attachments.add(source);
        }
        return corrupted;
    }

    public static void showCorruptedException(int errorCount) {
        if (errorCount > 0 && mMainActivity != null) {
            String message;
            // A count of 3 gives "Unable to load 3 attachments"; a count of 1 gives the singular
            // message; 0 or a missing activity shows nothing.
            if (errorCount > 1) {
                message = "Unable to load " + errorCount + " attachments";
            } else {
                message = "Unable to load attachment";
            }
            mMainActivity.showLongToast(message);
        }
    }
}
