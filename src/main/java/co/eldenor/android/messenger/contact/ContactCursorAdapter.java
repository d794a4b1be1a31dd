/*
 * Binds contact rows from a cursor to inflated list item views, showing the display name,
 * capitalized availability status and an avatar. Rows whose contact user id is in the optional
 * filter set stay in the cursor but are drawn as an invisible one-pixel row. This keeps list
 * positions matching cursor positions while hiding those contacts.
 */
package co.eldenor.android.messenger.contact;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.eldenor.android.messenger.avatar.AvatarBinder;
import co.eldenor.android.messenger.exception.FieldNotFoundException;
import co.eldenor.android.messenger.utils.AccessHelper;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

import java.util.Set;

/**
 * Provides a custom cursor adapter for contacts which can hide
 * contacts whose user id is in a filter set
 */
public class ContactCursorAdapter extends CursorAdapter {

    private static final String TAG = ContactCursorAdapter.class.getName();

    private AvatarBinder mAvatarBinder;
    private LayoutInflater mInflater;
    /**
     * Null means no filtering. The set is kept by reference, and a change only shows on rows bound
     * after it.
     */
    private Set<Long> mUserIdFilter;
    
    public ContactCursorAdapter(Context context, Cursor c) {
        // Flags 0 sets neither auto-requery nor a content observer, so data changes appear only
        // when a new cursor is supplied.
        super(context, c, 0);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAvatarBinder = new AvatarBinder();
    }
    
    public void setUserIdFilter(Set<Long> userIdFilter) {
        mUserIdFilter = userIdFilter;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.view_item_contact_list, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            long userId = AccessHelper.getContactUserId(cursor);
            // The long id is boxed to a Long for the lookup, matching the Set<Long> element type.
            if(mUserIdFilter != null && mUserIdFilter.contains(userId)) {
                view.setVisibility(View.INVISIBLE);
                // Views are recycled, so both branches set visibility and height explicitly. A row
                // collapsed for a filtered user would otherwise stay hidden when reused for an
                // unfiltered one.
                view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            } else {
                view.setVisibility(View.VISIBLE);
                view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                doBindView(view, cursor, userId);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to bind view for contact list item", e);
        }
    }
    
    private void doBindView(View view, Cursor cursor, long userId) throws FieldNotFoundException {
        final TextView displayNameView = (TextView) view.findViewById(R.id.display_name);
        final TextView availabilityStatusView = (TextView) view.findViewById(R.id.availability_status);
        String displayName = AccessHelper.getContactDisplayName(cursor);
        String availabilityStatus = AccessHelper.getContactStatus(cursor);
        
        displayNameView.setText(displayName);
        availabilityStatusView.setText(StringUtils.capitalize(availabilityStatus));

        // The initials derived from the display name go to the avatar binder together with the
        // status.
        String fullAvatarInitials = StringUtils.toInitials(displayName);
        mAvatarBinder.bindAvatarViews(view, userId, fullAvatarInitials, availabilityStatus);
    }
}
