/*
 * Shows the active user's contacts in a searchable list fed by a cursor loader, in one of two
 * modes: browse, where a tap opens that contact's profile, or select, where a tap hands the
 * contact to the fragment below on the back stack and pops back. launchForResult stores
 * select-mode arguments before the fragment is added, and onCreateView reads them, builds the
 * adapter and wires the listeners. When a conversation or group id was given, onCreateView also
 * starts background fetches whose user ids are merged into a filter set given to the adapter. Text
 * typed in the search bar is kept in mSearchText, which onCreateLoader reads to build each query.
 * Avatar eviction events from the event bus redraw the rows.
 */
package co.eldenor.android.messenger.contact;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.common.activity.BaseToolbarActivity;
import co.eldenor.android.messenger.common.component.BasicSearchBar;
import co.eldenor.android.messenger.common.fragment.BaseFragment;
import co.eldenor.android.messenger.common.fragment.MemberListFragment;
import co.eldenor.android.messenger.event.AvatarCacheEntryEvictedEvent;
import co.eldenor.android.messenger.exception.FieldNotFoundException;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.tasks.GroupMemberUserIdsFetchTask;
import co.eldenor.android.messenger.tasks.ParticipantUserIdsFetchTask;
import co.eldenor.android.messenger.utils.AccessHelper;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.util.CollectionUtils;

import co.eldenor.android.messenger.R;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.squareup.otto.Subscribe;

import java.util.HashSet;
import java.util.Set;

public class ContactListFragment
		extends BaseFragment
		implements LoaderManager.LoaderCallbacks<Cursor>
{

	private static final String TAG = ContactListFragment.class.getName();

	/**
	 * The first constant is the argument key and the other two are its values; setupListeners
	 * checks only for the select value, so any other mode string behaves as browse.
	 */
	private static final String CONTACT_LIST_MODE        = "CONTACT_LIST_MODE";
	private static final String CONTACT_LIST_MODE_BROWSE = "CONTACT_LIST_MODE_BROWSE";
	private static final String CONTACT_LIST_MODE_SELECT = "CONTACT_LIST_MODE_SELECT";

	/**
	 * Argument keys that launchForResult writes only when the id is positive.
	 */
	private static final String EXTRA_FILTER_CONVERSATION_ID = "filter_conversation_id";
	private static final String EXTRA_FILTER_GROUP_ID        = "filter_group_id";

	@BindView(R.id.search_bar)
	BasicSearchBar mSearchBar;

	private String                 mSearchText;
	@BindView(co.eldenor.messenger.R.id.listview)
	ListView                       mListView;
	@BindView(co.eldenor.messenger.R.id.fab_new_contact)
	FloatingActionButton           mNewContactFab;
	private ContactCursorAdapter mAdapter;
	/**
	 * onCreateView resets this to browse before reading arguments, so a view created without
	 * arguments always browses.
	 */
	private String                 mMode                 = CONTACT_LIST_MODE_BROWSE;

	/**
	 * -1 means no filter; only values above zero start a fetch in updateUserIdFilterSet.
	 */
	private long                 mFilterConversationId = -1L;
	private long                 mFilterGroupId        = -1L;
	/**
	 * Gathers ids from both fetch tasks into one set, so duplicates collapse; the adapter is
	 * handed this same instance after each merge.
	 */
	private final Set<Long> mUserIdFilter         = new HashSet<>();

	@Subscribe
	public void onAvatarCacheEntryEvicted(AvatarCacheEntryEvictedEvent event)
	{
		// Events can arrive before onCreateView has built the adapter, hence the null check.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * setArguments must run before the fragment is added, so this is called on a fresh instance.
	 * Example: conversationId 0 and groupId 42 write only the group key, so onCreateView fetches
	 * only group members.
	 */
	public void launchForResult(BaseToolbarActivity activity, long conversationId, long groupId)
	{
		Bundle args = new Bundle();
		args.putString(CONTACT_LIST_MODE, CONTACT_LIST_MODE_SELECT);
		if (conversationId > 0) {
			args.putLong(EXTRA_FILTER_CONVERSATION_ID, conversationId);
		}
		if (groupId > 0) {
			args.putLong(EXTRA_FILTER_GROUP_ID, groupId);
		}
		setArguments(args);
		activity.addFragment(this, "Add Contact");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(co.eldenor.messenger.R.layout.fragment_contacts, container, false);
		ButterKnife.bind(this, view);
		// Registration lets the @Subscribe handler above receive avatar eviction events.
		registerOnEventBus();
		setHasOptionsMenu(false);

		mMode = CONTACT_LIST_MODE_BROWSE;
		Bundle args = getArguments();
		if (args != null) {
			processArgs(args);
		}

		setupAdapter();
		setupListeners();
		setupSearchBar();

		// The filter set is built only in select mode with at least one positive id, and only that
		// case drops the list dividers.
		if (CONTACT_LIST_MODE_SELECT.equals(mMode)) {
			if (mFilterGroupId > 0 || mFilterConversationId > 0) {
				updateUserIdFilterSet();
				mListView.setDivider(new ColorDrawable(android.R.color.transparent));
				mListView.setDividerHeight(0);
			}
		}

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reloads the list on every resume, then reattaches the search listener that onPause
		// removed.
		refreshContent(this, false);
		setupSearchBar();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Detaching the listener stops text changes from triggering refreshes while the fragment
		// is paused.
		if (mSearchBar != null) {
			mSearchBar.setOnSearchTextChangedListener(null);
		}

		// The saved position is restored in onLoadFinished once a non-empty cursor arrives.
		saveScrollPosition(mListView);
	}

	private void processArgs(Bundle args)
	{
		String mode = args.getString(CONTACT_LIST_MODE);
		if (mode != null) {
			mMode = mode;
		}

		if (args.containsKey(EXTRA_FILTER_CONVERSATION_ID)) {
			mFilterConversationId = args.getLong(EXTRA_FILTER_CONVERSATION_ID);
		}
		if (args.containsKey(EXTRA_FILTER_GROUP_ID)) {
			mFilterGroupId = args.getLong(EXTRA_FILTER_GROUP_ID);
		}
	}

	private void setupAdapter()
	{
		// The adapter starts with no cursor; onLoadFinished swaps in the loaded rows.
		mAdapter = new ContactCursorAdapter(getActivity(), null);
		mListView.setAdapter(mAdapter);
	}

	private void setupSearchBar()
	{
		mSearchBar.setHint(getContext().getResources().getString(co.eldenor.messenger.R.string.search_by_name));
		// Restoring the last text keeps the bar in step with the query that onCreateLoader builds
		// from mSearchText.
		mSearchBar.setText(mSearchText);
		mSearchBar.setOnSearchTextChangedListener(new BasicSearchBar.OnSearchTextChangedListener()
		{
			@Override
			public void onSearchTextChanged(String searchText)
			{
				mSearchText = searchText;
				// The text is stored before the refresh so the loader query picks up the new
				// value.
				refreshContent(ContactListFragment.this, true);
			}
		});
	}

	private void setupListeners()
	{
		// Only the row tap behaviour depends on the mode; the new-contact button works the same in
		// both.
		if (CONTACT_LIST_MODE_SELECT.equals(mMode))
			setupListenersForSelectMode();
		else
			setupListenersForBrowseMode();

		mNewContactFab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// With no active user the tap is logged and ignored, and nothing starts if the
				// fragment is detached.
				SdkContext sdkContext = MainApplication.getActiveUserContext();
				if (sdkContext == null) {
					Log.w(TAG, "Active sdk user is null");
					return;
				}
				FragmentActivity activity = getActivity();
				if (activity != null) {
					Intent intent = new Intent();
					intent.setClass(activity, ContactSearchActivity.class);
					intent.putExtra("sdk_user_id", sdkContext.getUserId());
					startActivity(intent);
				}
			}
		});
	}

	private void setupListenersForBrowseMode()
	{
		// The user context is captured once here, so browse taps use the user that was active when
		// the view was built.
		final SdkContext sdkContext = MainApplication.getActiveUserContext();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (mAdapter == null || getActivity() == null) {
					return;
				}

				if (sdkContext == null) {
					Log.w(TAG, "Active user context is null");
					return;
				}

				try {
					// The adapter item is the cursor moved to the tapped row; a missing column
					// makes AccessHelper throw, and the tap is only logged.
					Cursor    cursor    = (Cursor) mAdapter.getItem(position);
					long      contactId = AccessHelper.getContactId(cursor);
					ContactProfileFragment fragment = new ContactProfileFragment();
					fragment.setContactId(contactId);
					launchFragment(fragment, "Contact Profile");
				} catch (FieldNotFoundException e) {
					Log.e(TAG, "Exception while processing tap on contact item", e);
				}
			}
		});
	}

	private void setupListenersForSelectMode()
	{
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (mAdapter == null || getActivity() == null) {
					return;
				}

				try {
					// The selection carries only the contact id and display name read from the
					// tapped row.
					Cursor      cursor      = (Cursor) mAdapter.getItem(position);
					ContactItem contactItem = new ContactItem();
					contactItem.setContactId(AccessHelper.getContactId(cursor));
					contactItem.setDisplayName(AccessHelper.getContactDisplayName(cursor));
					handleContactSelection(contactItem);
				} catch (FieldNotFoundException e) {
					Log.e(TAG, "Exception while processing tap on contact item", e);
				}
			}
		});
	}

	private void handleContactSelection(ContactItem contactItem)
	{
		// The fragment just below this one on the back stack receives the selected contact
		FragmentManager fm             = getActivity().getSupportFragmentManager();
		// The top entry is at count - 1, so count - 2 is the entry below this one; with 3 entries
		// that is index 1. This needs at least two entries, and the entry's name must equal the
		// target fragment's tag for the lookup below to find it.
		int             lastEntryIndex = fm.getBackStackEntryCount() - 2;
		FragmentManager.BackStackEntry previousEntry = fm.getBackStackEntryAt(lastEntryIndex);
		BaseFragment    fragment       = (BaseFragment) fm.findFragmentByTag(previousEntry.getName());
		if (fragment instanceof MemberListFragment) {
			((MemberListFragment) fragment).setContactToAdd(contactItem);
		}
		// The pop happens whether or not the previous fragment accepted the contact.
		fm.popBackStack();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		SdkContext sdkContext = MainApplication.getActiveUserContext();
		if (sdkContext == null) {
			Log.w(TAG, "onCreateLoader called with null sdkContext");
			// A null loader is returned when there is no active user.
			return null;
		}
		// The query is scoped by the self user id and the SDK user id and narrowed by mSearchText,
		// which is null until the user types.
		return EldeNorOrm.messagingContactViewAccess().getCursorLoader(getActivity(),
				sdkContext.getSelfUserId(),
				sdkContext.getUserId(),
				mSearchText);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		if (mAdapter != null) {
			mAdapter.swapCursor(cursor);
			// The position is restored only when rows exist, so a scroll saved in onPause is not
			// applied to an empty list.
			if (cursor != null && cursor.getCount() > 0) {
				restoreScrollPosition(mListView);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		if (mAdapter != null) {
			// Drops the adapter's reference to the old cursor when the loader resets.
			mAdapter.swapCursor(null);
		}
	}

	private void updateUserIdFilterSet()
	{
		SdkContext sdkContext = MainApplication.getActiveUserContext();
		if (sdkContext == null) {
			return;
		}
		// Both fetches can run, and both feed the same filter set.
		if (mFilterConversationId > 0) {
			updateConversationFilter(sdkContext.getUserId(), mFilterConversationId);
		}
		if (mFilterGroupId > 0) {
			updateGroupFilter(sdkContext.getUserId(), mFilterGroupId);
		}
	}

	private void updateConversationFilter(String sdkUserId, long conversationId)
	{
		ParticipantUserIdsFetchTask task = new ParticipantUserIdsFetchTask()
		{
			@Override
			public void onPostExecute(Set<Long> participantIds)
			{
				handleFilterTaskResult(participantIds);
			}
		};
		task.execute(sdkUserId, conversationId);
	}

	private void updateGroupFilter(String sdkUserId, long groupId)
	{
		GroupMemberUserIdsFetchTask task = new GroupMemberUserIdsFetchTask()
		{
			@Override
			public void onPostExecute(Set<Long> groupMemberIds)
			{
				handleFilterTaskResult(groupMemberIds);
			}
		};
		task.execute(sdkUserId, groupId);
	}

	private void handleFilterTaskResult(Set<Long> userIds)
	{
		// A null adapter or an empty result leaves the filter unchanged.
		if (mAdapter != null && CollectionUtils.isNotEmpty(userIds)) {
			// Locked because two fetch tasks may both deliver results. Example: participants {1,
			// 2} and group members {2, 3} merge into {1, 2, 3}; invalidating makes the list
			// rebuild with the wider filter.
			synchronized (mUserIdFilter) {
				mUserIdFilter.addAll(userIds);
				mAdapter.setUserIdFilter(mUserIdFilter);
				mAdapter.notifyDataSetInvalidated();
			}
		}
	}
}
