/*
 * Binds rows of a group member cursor to list items. Each row shows the member's name, an avatar
 * made from the name's initials with a colour read from the status column, an admin icon, and a
 * label saying "admin" or "left group". It also stores an admin mode flag through
 * AdminModeAdapter, which the binding code here does not read.
 */
package co.eldenor.android.messenger.groups.members;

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

public class GroupMemberCursorAdapter extends CursorAdapter implements AdminModeAdapter {

    private static final String TAG = GroupMemberCursorAdapter.class.getName();

    private LayoutInflater mInflater;

    private AvatarBinder mAvatarBinder;

    private boolean mAdminMode;

    @Override
    public void setAdminMode(final boolean adminMode) {
        mAdminMode = adminMode;
    }

    @Override
    public boolean getAdminMode() {
        return mAdminMode;
    }

    public GroupMemberCursorAdapter(final Context context, final Cursor cursor) {
        // Flag 0 registers no automatic requery; new data arrives only when a cursor is swapped
        // in.
        super(context, cursor, 0);
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAvatarBinder = new AvatarBinder();
    }

    @Override
    public View newView(final Context context,
                        final Cursor cursor,
                        final ViewGroup viewGroup) {
        return mInflater.inflate(
                R.layout.view_item_group_member_list,
                viewGroup,
                false
        );
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        // Any exception while binding one row is logged rather than thrown, so one bad row does
        // not stop the rest of the list from drawing.
        try {
            doBindView(view, cursor);
        } catch (Exception e) {
            Log.e(TAG, "Exception while binding view", e);
        }
    }

    private void doBindView(final View view, final Cursor cursor)
            throws FieldNotFoundException {

        final TextView displayNameView = (TextView)view.findViewById(R.id.display_name);
        final String displayName = AccessHelper.getGroupMemberDisplayName(cursor);
        displayNameView.setText(displayName);
        // The colour is reset on every bind because recycled rows may have been greyed out for a
        // member who left.
        displayNameView.setTextColor(CompatUtils.getColor(R.color.at_app_text_primary));
        final String avatarLetter = StringUtils.toInitials(displayName);
        // The status column supplies the avatar colour as a hex string.
        final String avatarHexColor = AccessHelper.getGroupMemberStatus(cursor);
        final long contactId = AccessHelper.getGroupMemberUserId(cursor);
        mAvatarBinder.bindAvatarViews(view, contactId, avatarLetter, avatarHexColor);

        final TextView memberLabelView = (TextView)view.findViewById(R.id.member_label);
        // Hidden by default so a recycled row does not keep a label from its last use.
        memberLabelView.setVisibility(View.GONE);

        final boolean isAdmin = AccessHelper.getGroupMemberIsAdmin(cursor);
        final ImageView adminIconView = (ImageView)view.findViewById(R.id.admin_icon);
        adminIconView.setVisibility(isAdmin ? View.VISIBLE : View.GONE);

        final boolean hasLeft = AccessHelper.getGroupMemberIsRemoved(cursor);

        // If a member is both admin and left, the left text wins because it is set second: the
        // name turns grey and the label reads "left group", while the admin icon stays visible.
        if (isAdmin || hasLeft) {
            memberLabelView.setVisibility(View.VISIBLE);
            if (isAdmin) {
                memberLabelView.setText(R.string.group_member_admin);
            }
            if (hasLeft) {
                displayNameView.setTextColor(CompatUtils.getColor(R.color.at_gray_primary));
                memberLabelView.setText(R.string.group_member_left_group);
            }
        }
    }
}
