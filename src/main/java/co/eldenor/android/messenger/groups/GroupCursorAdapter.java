/*
 * Turns each row of a group cursor into a list item showing the group's name, creator and member
 * count. newView inflates the item layout and remembers the parent ListView. bindView then fills
 * the item's text views from the cursor's current row through AccessHelper. The adapter registers
 * a content observer on whatever cursor it is given.
 */
package co.eldenor.android.messenger.groups;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import co.eldenor.android.messenger.event.GroupLeaveEvent;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.utils.AccessHelper;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

import java.util.zip.Inflater;

public class GroupCursorAdapter extends CursorAdapter {

	/**
	 * Log tag: the fully qualified class name.
	 */
	public static final String TAG = GroupCursorAdapter.class.getName();

	private LayoutInflater mInflater;
	/**
	 * Set on each newView call from the parent it is given, so the cast assumes this adapter only
	 * ever backs a ListView.
	 */
	private ListView mListView;

	/**
	 * The flags and inflater arguments are not used: the superclass always receives
	 * FLAG_REGISTER_CONTENT_OBSERVER, and the layout inflater comes from the context's system
	 * service.
	 */
	public GroupCursorAdapter(Context context, Cursor c, int flags, Inflater inflater) {
		super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		mListView = (ListView) parent;
		return mInflater.inflate(R.layout.view_item_group_list, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		try {

			setupListeners(view, cursor);

			String groupName = AccessHelper.getGroupName(cursor);
			TextView nameView = (TextView)view.findViewById(R.id.view_item_name);
			nameView.setText(groupName);

			TextView createdByView = (TextView)view.findViewById(R.id.view_item_created_by);
			String createdBy = AccessHelper.getGroupCreatedByDisplayName(cursor);
			if (!StringUtils.isBlank(createdBy)) {
				createdByView.setText(String.format(context.getString(R.string.created_by), createdBy.trim()));
			}

			long memberCount = AccessHelper.getGroupMemberCount(cursor);
			TextView membersView = (TextView)view.findViewById(R.id.view_item_member_count);
			// Count 1 shows "1 member"; every other count, including 0, uses the plural, for
			// example "3 members".
			membersView.setText(String.valueOf(memberCount) + ((memberCount == 1) ? " member" : " members"));

		}
		catch (Exception e) {
			Log.e(TAG, "Failed to bind group view", e);
		}
	}


	private void setupListeners(View view, Cursor cursor) {
	}

	private void leaveGroup(Cursor cursor, View view) {
		try {
			cursor.moveToPosition(mListView.getPositionForView(view));
			long groupId = AccessHelper.getGroupId(cursor);
			long memberId = AccessHelper.getGroupSelfMemberId(cursor);
			MainApplication.getAppContext().postEvent(new GroupLeaveEvent(groupId, memberId));
		}
		catch (Exception e) {
			Log.e(TAG, "Failed to leave group", e);
		}
	}


}
