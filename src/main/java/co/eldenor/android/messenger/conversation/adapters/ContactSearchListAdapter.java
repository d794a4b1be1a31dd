/*
 * Builds one row per contact search result, reusing a recycled row when one is given. Each
 * ordinary row gets a name, a one-word detail from getDetail and an avatar with initials, while
 * the placeholder row gets a fixed prompt and no initials. The list is kept by reference, not
 * copied, so changes the caller makes show once the adapter is told its data changed.
 */
package co.eldenor.android.messenger.conversation.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.eldenor.android.messenger.avatar.AvatarBinder;
import co.eldenor.android.messenger.contact.ContactItem;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

import java.util.List;

/**
 * Rows for contact search results: local contacts, groups, directory results (contact id 0) and
 * the trailing placeholder (no contact or group id), which offers a directory search when picked.
 */
public class ContactSearchListAdapter extends BaseAdapter {

    private final List<ContactItem> mItems;
    private final AvatarBinder mAvatarBinder;
    private final LayoutInflater mInflater;

    public ContactSearchListAdapter(MainApplication context, List<ContactItem> items, AvatarBinder avatarBinder) {
        mItems = items;
        mAvatarBinder = avatarBinder;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they stay valid only while the list order does not change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old text, so both branches below set every field, including
        // clearing the detail for the placeholder.
        View view = convertView != null ? convertView
                : mInflater.inflate(R.layout.view_item_contact_list, parent, false);
        ContactItem item = mItems.get(position);

        TextView displayNameView = view.findViewById(R.id.display_name);
        TextView detailView = view.findViewById(R.id.availability_status);

        if (isPlaceholder(item)) {
            displayNameView.setText("Search the directory...");
            detailView.setText("");
            mAvatarBinder.bindAvatarViews(view, -1, null, null);
        } else {
            String displayName = item.getDisplayName();
            displayNameView.setText(displayName);
            detailView.setText(getDetail(item));
            mAvatarBinder.bindAvatarViews(view, item.getContactUserId(),
                    StringUtils.toInitials(displayName), null);
        }
        return view;
    }

    private boolean isPlaceholder(ContactItem item) {
        // Example: contact id -1 with group id 0 is the placeholder, contact id 0 is a directory
        // result, and any positive group id makes a group row whatever its contact id.
        return item.getContactId() < 0 && item.getGroupId() <= 0;
    }

    private String getDetail(ContactItem item) {
        // Groups are checked first, so a group row reads "Group" even when its contact id is 0;
        // local contacts get an empty detail.
        if (item.getGroupId() > 0) {
            return "Group";
        }
        if (item.getContactId() == 0) {
            return "Directory";
        }
        return "";
    }
}
