/*
 * Fills one list row per conversation member from a cursor: newView inflates the participant row
 * layout and bindView writes the current cursor row into it. Each bind sets the name and its
 * color, passes initials, status and user id to one shared AvatarBinder, and shows a moderator
 * icon and a role label as the row requires. Because CursorAdapter reuses row views, every color
 * and visibility is reset on each bind. The admin-mode flag is only stored for the
 * AdminModeAdapter interface; binding never reads it.
 */
package co.eldenor.android.messenger.conversation.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.eldenor.android.messenger.avatar.AvatarBinder;
import co.eldenor.android.messenger.common.adapter.AdminModeAdapter;
import co.eldenor.android.messenger.exception.FieldNotFoundException;
import co.eldenor.android.messenger.utils.AccessHelper;
import co.eldenor.android.messenger.utils.CompatUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

/**
 * Adapter used for displaying the members of a conversation.
 */
public class ParticipantCursorAdapter extends CursorAdapter implements AdminModeAdapter {

    private final static String TAG = ParticipantCursorAdapter.class.getName();

    /** Layout inflater */
    private LayoutInflater mInflater;

    /** Avatar view binder */
    private AvatarBinder mAvatarBinder;

    private boolean mAdminMode;

    @Override
    public void setAdminMode(boolean adminMode) {
        mAdminMode = adminMode;
    }

    @Override
    public boolean getAdminMode() {
        return mAdminMode;
    }

    /**
     * Constructor
     * @param context Activity context
     * @param c Cursor
     */
    public ParticipantCursorAdapter(Context context, Cursor c) {
        // Flags 0 turns off automatic requery and content observing, so new data arrives only when
        // a new cursor is supplied; the cursor may be null, as createAdapter passes, until then.
        super(context, c, 0);
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAvatarBinder = new AvatarBinder();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list adds the row itself; parent is still passed so
        // the layout's params resolve against it.
        return mInflater.inflate(R.layout.view_item_participant_list, parent, false);
    }

    @Override
    public void bindView(View itemView, Context context, Cursor cursor) {
        try {
            // Any exception, including FieldNotFoundException from a missing column, is logged and
            // dropped so one bad row cannot stop the list; fields not yet set keep what the reused
            // view showed before.
            doBindView(itemView, cursor);
        }
        catch(Exception ex) {
            Log.e(TAG, "Exception while binding view", ex);
        }
    }

    private void doBindView(View itemView, Cursor cursor)
        throws FieldNotFoundException
    {
        //---contact name---
        String name = null;
        TextView contactNameTV = ((TextView)itemView.findViewById(R.id.contact_display_name_tv));
        name = AccessHelper.getContactDisplayName(cursor);
        contactNameTV.setText(name);
        // Reset to the primary color each time, since a reused view may still carry the gray used
        // for removed members.
        contactNameTV.setTextColor(CompatUtils.getColor(R.color.at_app_text_primary));

        //---avatar and/or profile initials---
        String initials = StringUtils.toInitials(name);
        String status = AccessHelper.getConversationMemberStatus(cursor);
        long memberId = AccessHelper.getConversationMemberUserId(cursor);
        mAvatarBinder.bindAvatarViews(itemView, memberId, initials, status);

        //---conversation role (if applicable)---
        TextView roleTextView = (TextView)itemView.findViewById(R.id.member_role_tv);
        // Hidden first and shown again below only for moderators or removed members, so a reused
        // row does not keep an old label.
        roleTextView.setVisibility(View.GONE);
        boolean isModerator = AccessHelper.getConversationMemberIsModerator(cursor);
        ImageView moderatorImageView = (ImageView)itemView.findViewById(R.id.iv_moderator);
        moderatorImageView.setVisibility(isModerator ? View.VISIBLE : View.GONE);

        //---moderator text---
        boolean isRemoved = AccessHelper.getConversationMemberIsRemoved(cursor);
        // When a member is both moderator and removed, both setText calls run and the later one
        // wins: the label reads left conversation and the name turns gray, while the moderator
        // icon stays visible.
        if(isModerator || isRemoved) {
            roleTextView.setVisibility(View.VISIBLE);
            if (isModerator) {
                roleTextView.setText(R.string.participant_moderator);
            }
            if (isRemoved) {
                contactNameTV.setTextColor(CompatUtils.getColor(R.color.at_gray_primary));
                roleTextView.setText(R.string.participant_left_conversation);
            }
        }
    }
}
