package co.eldenor.android.messenger.contact;

import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import co.eldenor.android.messenger.avatar.AvatarBinder;
import co.eldenor.android.messenger.common.activity.AbstractReturningActivity;
import co.eldenor.android.messenger.conversation.adapters.ContactSearchListAdapter;
import co.eldenor.android.messenger.exception.FieldNotFoundException;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.GetCursorOperation;
import co.eldenor.android.messenger.operation.SearchContactsOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.operation.callback.SdkOpCallbackImpl;
import co.eldenor.android.messenger.utils.AccessHelper;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.util.BundleUtils;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.android.sdk.util.CursorUtils;
import co.eldenor.android.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Common baseclass for ContactSelectActivity and ContactSearchActivity. This includes
 * listeners for the SearchView and also the local/remote contact search callbacks and processing.
 */
public abstract class AbstractContactSearchActivity extends AbstractReturningActivity {
    private static final String TAG = AbstractContactSearchActivity.class.getName();
    
    /**
     * Bit values 1, 2, 4 and 16 are distinct so flags can be combined with | and tested with &.
     * The value 8 is left unused.
     */
    protected static final int FLAG_SEARCH_LOCAL_CONTACTS = 1 << 0;
    protected static final int FLAG_SEARCH_REMOTE_CONTACTS = 1 << 1;
    protected static final int FLAG_SEARCH_ALL_CONTACTS = FLAG_SEARCH_LOCAL_CONTACTS | FLAG_SEARCH_REMOTE_CONTACTS;
    protected static final int FLAG_SEARCH_LOCAL_THEN_REMOTE_CONTACTS = 1 << 2;

    protected static final int FLAG_SEARCH_LOCAL_GROUPS = 1 << 4;
    protected static final int FLAG_SEARCH_ALL_LOCAL = FLAG_SEARCH_LOCAL_CONTACTS | FLAG_SEARCH_LOCAL_GROUPS;

    /**
     * The default is 1 | 4 = 5: local contacts are searched first, and a trailing empty item
     * offers a remote search.
     */
    private static final int DEFAULT_FLAGS = FLAG_SEARCH_LOCAL_CONTACTS | FLAG_SEARCH_LOCAL_THEN_REMOTE_CONTACTS;
    
    /**
     * This holds only the local results of the latest search, so a remote result list can be shown
     * after them without querying again.
     */
    private final List<ContactItem> mFetchedLocalContacts;
    
    private String mSdkUserId;
    private int mFlags = DEFAULT_FLAGS;
    private AvatarBinder mAvatarBinder;

    /**
     * Activity constructor.
     */
    public AbstractContactSearchActivity() {
        super();
        mFetchedLocalContacts = new ArrayList<ContactItem>();
    }
    
    /**
     * Sets flags that control the behavior of this activity. If
     * FLAG_SEARCH_LOCAL_THEN_REMOTE_CONTACTS is specified,
     * FLAG_SEARCH_LOCAL_CONTACTS is added as well.
     * @param flags The flags that define the activity's behavior
     */
    public void setFlags(int flags) {
    	// Searching local-then-remote (4) also needs local contacts (1)
    	if ((flags & FLAG_SEARCH_LOCAL_THEN_REMOTE_CONTACTS) == FLAG_SEARCH_LOCAL_THEN_REMOTE_CONTACTS) {
    		// Local-then-remote needs a local pass, so bit 1 is forced on. For example, flags of 4
    		// become 5.
    		flags |= FLAG_SEARCH_LOCAL_CONTACTS;
    	}
    	mFlags = flags;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Verify required data
        if (!processIntent(getIntent())) {
        	Log.w(TAG, "extra sdk_user_id required to launch AbstractContactSearchActivity");
            finish();
            return;
        }
        else {
            mAvatarBinder = new AvatarBinder();
        }
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only "home" is handled here.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

    private boolean processIntent(Intent intent) {
        if (intent != null) {
            // Null extras or a blank id both lead to false, which makes onCreate finish the
            // activity.
            mSdkUserId = BundleUtils.extractSdkUserId(intent.getExtras());
            return !StringUtils.isBlank(mSdkUserId);
        }
        return false;
    }

    /**
     * Initiates a search for the specified search text, local and/or remote depending on the flags.
     * @param searchText The search text.
     */
    public void searchContacts(final String searchText) {
    	if (StringUtils.isBlank(searchText)) {
    		// If text is clear, clear fetched contacts and selection
    		mFetchedLocalContacts.clear();
    		setAdapter(null);
    	}
		else {
			// The order of the checks matters because each branch takes over the later ones. When
			// flags include both 1 and 2 (3), no search runs at all. When they include 1 and 16
			// (17), a combined local search runs. Flags of 5 reach the local-only branch, because
			// bit 4 is not tested here.
			if ((mFlags & FLAG_SEARCH_ALL_CONTACTS) == FLAG_SEARCH_ALL_CONTACTS) {
				// ToDo: Implement an async unified contact search with cursor and operation return value
				Log.w(TAG, "Unified contact search is not yet implemented");
			}
			else if ((mFlags & FLAG_SEARCH_ALL_LOCAL) == FLAG_SEARCH_ALL_LOCAL) {
				searchLocalContactsAndGroups(searchText);
			}
			else if ((mFlags & FLAG_SEARCH_LOCAL_CONTACTS) == FLAG_SEARCH_LOCAL_CONTACTS) {
				searchLocalContacts(searchText);
			}
			else if ((mFlags & FLAG_SEARCH_REMOTE_CONTACTS) == FLAG_SEARCH_REMOTE_CONTACTS) {
				searchRemoteContacts(searchText);
			}
		}
    }
    
    /**
     * Searches the local database for contacts matching the specified search text.
     * @param searchText The contact search text
     */
    @SuppressWarnings("unchecked")
    private void searchLocalContacts(final String searchText) {
        final SdkOpCallbackImpl<Cursor> callback = new SdkOpCallbackImpl<Cursor>() {
            @Override
            public Cursor performSdkOperation(String sdkUserId, String... args) {
                // This runs inside the operation, off the UI thread, and reads the active user
                // context at that moment.
                SdkContext sdkContext = MainApplication.getActiveUserContext();
                return EldeNorOrm.messagingContactViewAccess().getCursorMatchingSearchText(sdkUserId,
                        sdkContext.getSelfUserId(), searchText);
            }

            @Override
            public void onPostExecute(Cursor cursor, Exception e) {
                onLocalSearch(cursor, e);
            }
        };

        // registerFor ties the operation to this activity, so the result is delivered through
        // onPostExecute.
        GetCursorOperation.execute(mSdkUserId, callback, null).registerFor(this);
    }
    
    /**
     * 
     * Searches the local database for contacts and/or groups matching the specified search text.
     * @param searchText The search text
     */
    @SuppressWarnings("unchecked")
    private void searchLocalContactsAndGroups(final String searchText) {
        final SdkOpCallbackImpl<Cursor> callback = new SdkOpCallbackImpl<Cursor>() {
            @Override
            public Cursor performSdkOperation(String sdkUserId, String... args) {
                SdkContext sdkContext = MainApplication.getActiveUserContext();
                Cursor groupCursor = EldeNorOrm.activeGroupViewAccess().getCursorBySelfMemberUserOid(sdkUserId,
                        searchText);
                Cursor contactCursor = EldeNorOrm.messagingContactViewAccess().getCursorMatchingSearchText(sdkUserId,
                        sdkContext.getSelfUserId(), searchText);
                // Group rows come before contact rows in the merged cursor.
                // handleLocalSearchResults tells the two kinds apart by whether a display_name
                // column is present.
                return new MergeCursor(new Cursor[] { groupCursor, contactCursor });
            }

            @Override
            public void onPostExecute(Cursor cursor, Exception e) {
                onLocalSearch(cursor, e);
            }
        };

        GetCursorOperation.execute(mSdkUserId, callback, null).registerFor(this);
    }

    /**
     * Searches the server for contacts that match the specified search text.
     * @param searchText The contact search text
     */
    public void searchRemoteContacts(String searchText) {
        final OperationCallback<List<ContactItem>> callback = new OperationCallback<List<ContactItem>>() {
            @Override
            public void onPreExecute() {
                showProgressDelayed("Searching for contacts...");
            }

            @Override
            public void onPostExecute(List<ContactItem> contactItems, Exception e) {
                hideProgress();
                // This runs before onRemoteSearch, so an error is reported even when the item list
                // is null.
                showException(e);
                onRemoteSearch(contactItems);
            }
        };

        SearchContactsOperation.execute(getApplicationContext(), searchText, callback).registerFor(this);
    }
    
    /**
     * Handles the local search callback. This builds a cursor for the result.
     * @param cursor The results cursor
     * @param e The exception, if any
     */
    private void onLocalSearch(Cursor cursor, Exception e) {
        // The cursor is closed in every case, including when an exception is thrown, because the
        // items are copied out of it first.
        try {
            showException(e);
            // Old results are cleared before new ones are added, so a search that fails or returns
            // nothing leaves an empty list rather than stale results.
            mFetchedLocalContacts.clear();
            setAdapter(null);

            if (cursor != null) {
                handleLocalSearchResults(cursor);
            }
        }
        finally {
            CursorUtils.safeClose(cursor);
        }
    }
    
    /**
     * Process the local contact search results.
     * @param cursor The results cursor
     */
    private void handleLocalSearchResults(Cursor cursor) {
        ArrayList<ContactItem> contacts = new ArrayList<ContactItem>();
        try {
			while (cursor.moveToNext()) {
				ContactItem item = new ContactItem();

				// A column index of -1 means the row came from the group view, since that cursor
				// has no display_name column.
				if (cursor.getColumnIndex("display_name") >= 0) {
					// Cursor with columns from active contacts view
					item.setContactId(AccessHelper.getContactId(cursor));
					item.setDisplayName(AccessHelper.getContactDisplayName(cursor));
					item.setContactUserId(AccessHelper.getContactUserId(cursor));
				}
				else {
					// Cursor with columns from the active/joined groups view
					item.setGroupId(AccessHelper.getGroupId(cursor));
					item.setDisplayName(AccessHelper.getGroupName(cursor));
				}

				if (!shouldFilterContact(item)) {
					contacts.add(item);
				}
			}
        }
        catch (FieldNotFoundException e) {
            Log.e(TAG, "Failed to process local search results", e);
            // On a field error the adapter stays null and mFetchedLocalContacts stays empty, so
            // even rows that parsed correctly are dropped.
            return;
        }

        // Keep local contacts, then create adapter for just the local search results.
        mFetchedLocalContacts.addAll(contacts);
        
        if ((mFlags & FLAG_SEARCH_LOCAL_THEN_REMOTE_CONTACTS) == FLAG_SEARCH_LOCAL_THEN_REMOTE_CONTACTS) {
        	// Append an empty item which, when selected, starts a remote search
            contacts.add(new ContactItem());
        }
        
        setAdapter(new ContactSearchListAdapter(getApplicationContext(), contacts, mAvatarBinder));
    }

    /**
     * Handles the remote search callback. If there are results, it adds them to all the fetched contacts.
     * @param contactItems The fetched contacts
     */
    private void onRemoteSearch(List<ContactItem> contactItems) {
        // An empty or null remote result leaves the local list, including its placeholder item, on
        // screen.
        if (CollectionUtils.isNotEmpty(contactItems)) {
            // Local results come first, then remote ones. The placeholder is not included, so the
            // remote search cannot be offered again from this list.
            List<ContactItem> adapterContacts = new ArrayList<ContactItem>(mFetchedLocalContacts);
            adapterContacts.addAll(contactItems);

            setAdapter(new ContactSearchListAdapter(getApplicationContext(), adapterContacts, mAvatarBinder));
        }
    }

    /**
     * Indicates if a contact returned from search should be filtered or not.
     * @param contactItem The contact returned from search
     * @return true to leave the contact out of the results
     */
    public boolean shouldFilterContact(ContactItem contactItem) {
        // Subclasses can override this to drop items. The base version keeps everything.
        return false;
    }
    
    /**
     * Sets the adapter. Implementers must have a ListView to display the contacts.
     * @param adapter the adapter to populate the ListView with
     */
    public abstract void setAdapter(ContactSearchListAdapter adapter);
}
