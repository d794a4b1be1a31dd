/*
 * An ArrayAdapter of AvatarStatusItem rows whose getView inflates view_item_status itself, reusing
 * convertView when one is given. It colours the status_indicator text with the item's colour and
 * shows the status name capitalized. The items' active flag is not read here.
 */
package co.eldenor.android.messenger.avatar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.android.messenger.R;

import java.util.List;

public class AvatarStatusAdapter extends ArrayAdapter<AvatarStatusItem> {

    /**
     * This is the same list given to the ArrayAdapter constructor, so the superclass's count and
     * the lookups here use one list.
     */
    private final List<AvatarStatusItem> mItems;
    private LayoutInflater mInflater;

    public AvatarStatusAdapter(Context context, List<AvatarStatusItem> items) {
        super(context, R.layout.view_item_status, R.id.my_status_text_view, items);
        mItems = items;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AvatarStatusItem item = mItems.get(position);
        // A new row is inflated only when no recycled view is passed in; recycled rows have both
        // fields overwritten below.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.view_item_status, parent, false);
        }

        TextView statusIndicator = (TextView) convertView.findViewById(R.id.status_indicator);
        statusIndicator.setTextColor(item.getColor());

        TextView statusTextView = (TextView) convertView.findViewById(R.id.my_status_text_view);
        statusTextView.setText(StringUtils.capitalize(item.getStatus()));

        return convertView;
    }
}
