/*
 * Fills recycled conversation rows from a cursor, one row per cursor position. newView inflates
 * the row once and stores a ConversationViewHolder in its tag, and bindView reads that holder back
 * and pulls every column through AccessHelper before setting text, styles and visibility. The
 * preview is built as HTML by generateLastMessagePreview and rendered with Html.fromHtml. Columns
 * that only some views carry are read by name through getOptionalInt.
 */
package co.eldenor.android.messenger.conversation.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import androidx.fragment.app.FragmentActivity;

import co.eldenor.android.messenger.avatar.AvatarBinder;
import co.eldenor.android.messenger.conversation.adapters.viewholders.ConversationViewHolder;
import co.eldenor.android.messenger.exception.FieldNotFoundException;
import co.eldenor.android.messenger.utils.AccessHelper;
import co.eldenor.android.messenger.utils.CompatUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

/**
 * Rows for a cursor over the active conversations view or a group's conversations view: avatar,
 * subject, last message preview, date, unread and callout counts, and star, label and expiry
 * marks. Archived conversations are drawn in the archived text styles.
 */
public class ConversationCursorAdapter extends CursorAdapter {

    private static final String TAG = ConversationCursorAdapter.class.getName();

    private final LayoutInflater mInflater;
    private final AvatarBinder mAvatarBinder;

    public ConversationCursorAdapter(FragmentActivity activity, Cursor cursor) {
        super(activity, cursor, 0);
        mInflater = LayoutInflater.from(activity);
        // One binder is made per adapter and shared by every row it binds.
        mAvatarBinder = new AvatarBinder();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.view_item_active_conversation, parent, false);
        // bindView casts the tag back to this holder, so every row it binds must come from this
        // method.
        view.setTag(new ConversationViewHolder(view));
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ConversationViewHolder holder = (ConversationViewHolder) view.getTag();
        // A row with a missing column is left as the recycled view showed it rather than failing
        // the whole list.
        try {
            // Fields are set one after another, so after a failure the fields set before it show
            // the new conversation and the rest still show the old one.
            boolean archived = AccessHelper.getConversationIsArchived(cursor);
            long unreadCount = AccessHelper.getConversationUnreadCount(cursor);
            long memberCount = AccessHelper.getConversationMemberCount(cursor);

            // The member count is passed along with a flag that is true only when there are more
            // than two members.
            mAvatarBinder.bindAvatarViews(view,
                    AccessHelper.getConversationAvatarUserId(cursor),
                    AccessHelper.getConversationAvatarInitials(cursor),
                    AccessHelper.getConversationAvatarStatus(cursor),
                    memberCount, false, memberCount > 2);

            holder.mSubjectView.setText(AccessHelper.getConversationSubject(cursor));
            holder.mSnippetView.setText(Html.fromHtml(generateLastMessagePreview(cursor)));
            String date = StringUtils.formatDateNumbered(AccessHelper.getConversationLastMessageAt(cursor));
            holder.mDateView.setText(date);
            // A null date hides the view entirely rather than leaving an empty gap.
            holder.mDateView.setVisibility(date != null ? View.VISIBLE : View.GONE);

            // The appearance is reset on every bind because a recycled view keeps the style of
            // whatever row it last showed.
            CompatUtils.setTextAppearance(holder.mDateView, context,
                    archived ? R.style.ArchivedConversationDate : R.style.ActiveConversationDate);
            CompatUtils.setTextAppearance(holder.mSubjectView, context,
                    archived ? R.style.ArchivedConversationSubject : R.style.ActiveConversationSubject);
            CompatUtils.setTextAppearance(holder.mSnippetView, context,
                    archived ? R.style.ArchivedConversationSnippet : R.style.ActiveConversationSnippet);

            // The typeface is set after setTextAppearance, so the bold or normal choice is not
            // overwritten by the style.
            if (unreadCount > 0) {
                holder.mSubjectView.setTypeface(null, Typeface.BOLD);
                holder.mUnreadView.setText(String.valueOf(unreadCount));
                holder.mUnreadView.setVisibility(View.VISIBLE);
            } else {
                holder.mSubjectView.setTypeface(null, Typeface.NORMAL);
                // INVISIBLE rather than GONE keeps the badge's space in the layout.
                holder.mUnreadView.setVisibility(View.INVISIBLE);
            }

            holder.mHourglassView.setVisibility(AccessHelper.getConversationHasExpiringMessages(cursor)
                    ? View.VISIBLE : View.GONE);
            holder.mStarImageView.setVisibility(getOptionalInt(cursor, "starred") > 0 ? View.VISIBLE : View.GONE);
            holder.mTagTextView.setVisibility(getOptionalInt(cursor, "label_count") > 0 ? View.VISIBLE : View.GONE);

            // The text is set even for 0, giving "@0", but the view is then hidden.
            int calloutCount = getOptionalInt(cursor, "callout_count");
            holder.mCalloutCountTV.setText("@" + calloutCount);
            holder.mCalloutCountTV.setVisibility(calloutCount > 0 ? View.VISIBLE : View.GONE);
        } catch (FieldNotFoundException e) {
            Log.w(TAG, "Failed to bind conversation row", e);
        }
    }

    /**
     * Columns only some conversation views have read as 0 when absent.
     */
    private int getOptionalInt(Cursor cursor, String column) {
        // getColumnIndex gives -1 for a column the cursor lacks.
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getInt(index);
    }

    /**
     * HTML preview of the last message, checked in order: removed membership, no message,
     * expired, decrypting, then text or attachment count. The sender and text are escaped.
     */
    private String generateLastMessagePreview(Cursor cursor) throws FieldNotFoundException {
        // Order matters: a removed member sees the membership notice even when a last message
        // exists, and an expired message never shows its sender.
        if (AccessHelper.getConversationIsRemoved(cursor)) {
            return "You are no longer a member of this conversation";
        }
        // A last message id of 0 or below counts as no message.
        if (AccessHelper.getConversationLastMessageId(cursor) <= 0) {
            return "No messages";
        }
        // Boolean.TRUE.equals treats a null flag as not expired.
        if (Boolean.TRUE.equals(AccessHelper.getConversationLastMessageExpired(cursor))) {
            return "Message expired at " + AccessHelper.getConversationLastMessageValidUntil(cursor);
        }

        String fromName = AccessHelper.getConversationLastMessageFrom(cursor);
        // A null sender yields the empty bold prefix "<strong>:</strong> " rather than the text
        // "null".
        String sender = "<strong>" + (fromName == null ? "" : Html.escapeHtml(fromName)) + ":</strong> ";
        if (AccessHelper.getConversationLastMessageIsDecrypting(cursor)) {
            return sender + "Decrypting...";
        }

        // Content that StringUtils.isBlank rejects falls through to the attachment count.
        String content = AccessHelper.getConversationLastMessagePlainContent(cursor);
        if (!StringUtils.isBlank(content)) {
            return sender + Html.escapeHtml(content);
        }
        long attachments = AccessHelper.getConversationLastMessageAttachmentCount(cursor);
        // Example: 3 attachments gives "3 attachments", 1 gives "1 attachment", and 0 leaves only
        // the sender prefix.
        if (attachments > 1) {
            return sender + attachments + " attachments";
        } else if (attachments == 1) {
            return sender + "1 attachment";
        }
        return sender;
    }
}
