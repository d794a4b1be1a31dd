/*
 * Shows the active user's groups as a searchable list, loaded as a cursor through LoaderManager
 * and drawn by GroupCursorAdapter. If its arguments carry a conversation ID, it lists only that
 * conversation's groups and skips the new-group button, item clicks and the context menu.
 * Otherwise it lists the user's active groups, opens a group profile on click, creates groups
 * through NewGroupActivity, and leaves groups from the context menu. Leave requests go out on the
 * app's event bus as GroupLeaveEvent and come back to onGroupLeave, which runs
 * LeaveGroupOperation. After a group is created, the next finished load opens that group's
 * profile.
 */
package co.eldenor.android.messenger.groups;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.common.component.BasicSearchBar;
import co.eldenor.android.messenger.common.fragment.BaseFragment;
import co.eldenor.android.messenger.event.GroupLeaveEvent;
import co.eldenor.android.messenger.exception.FieldNotFoundException;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.LeaveGroupOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.utils.AccessHelper;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;

import co.eldenor.android.messenger.R;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.squareup.otto.Subscribe;

public class GroupListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = GroupListFragment.class.getName();

    /**
     * Argument key read in processArguments. Its presence switches the fragment into
     * conversation-filtered mode.
     */
    public static final String EXTRA_CONVERSATION_ID = "conversation_id";
    public static final String EXTRA_GROUP_ID = "group_id";

    private static final int MENU_ITEM_LEAVE = 1;

    @BindView(R.id.search_bar) BasicSearchBar mSearchBar;
    @BindView(co.eldenor.messenger.R.id.list_view) ListView mListView;
    @BindView(co.eldenor.messenger.R.id.new_group_button) FloatingActionButton mNewGroupFab;

    private GroupCursorAdapter mAdapter;

    /**
     * -1 means no conversation filter. This choice decides which loader is built and whether the
     * button, click listener and context menu are set up.
     */
    private long mConversationId = -1;
    /**
     * ID of a freshly created group to open once the next load finishes. Any value of 0 or less
     * means nothing is pending.
     */
    private long mNavigateToGroup = -1;
    /**
     * Current search query, passed to the loader as a filter. The field outlives pause and resume,
     * so setupSearchBar can put the text back into the bar.
     */
    private String mSearchText;

    @Subscribe
    public void onGroupLeave(final GroupLeaveEvent event) {
        LeaveGroupOperation.execute(MainApplication.getAppContext(), event.getMemberId(), new OperationCallback() {
            @Override
            public void onPreExecute() {}
            @Override
            public void onPostExecute(Object result, Exception exception) {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }).registerFor(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(co.eldenor.messenger.R.layout.fragment_groups, container, false);
        ButterKnife.bind(this, view);

        setHasOptionsMenu(false);
        processArguments();
        setupAdapter();
        setupListeners();
        setupSearchBar();
        registerOnEventBus();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshContent(this, false);
        setupSearchBar();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mSearchBar != null) {
            mSearchBar.setOnSearchTextChangedListener(null);
        }

        saveScrollPosition(mListView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The leave item is offered only in unfiltered mode. That matches setupListeners, which
        // registers the list for a context menu only in that mode.
        if (mConversationId == -1) {
            menu.add(0, MENU_ITEM_LEAVE, 1, getResources().getString(co.eldenor.messenger.R.string.action_leave_group));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

        if (mAdapter == null) {
            Log.w(TAG, "Failed to process context item click - adapter not ready");
            return super.onContextItemSelected(item);
        }

        Cursor cursor = (Cursor) mAdapter.getItem(info.position);
        if (cursor == null) {
            Log.w(TAG, "Failed to process context item click - unable to fetch cursor");
            return super.onContextItemSelected(item);
        }

        long groupId, memberId;

        try {
            groupId = AccessHelper.getGroupId(cursor);
            memberId = AccessHelper.getGroupSelfMemberId(cursor);
        } catch (FieldNotFoundException e) {
            Log.w(TAG, "Failed to process context item click", e);
            return super.onContextItemSelected(item);
        }

        switch (item.getItemId()) {
            case MENU_ITEM_LEAVE:
                // Posted on the event bus rather than run here; onGroupLeave performs the actual
                // leave.
                MainApplication.getAppContext().postEvent(new GroupLeaveEvent(groupId, memberId));
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 112 is the request code createGroup uses to start NewGroupActivity.
        if (requestCode == 112) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.hasExtra("new_group_id")) {
                    mNavigateToGroup = data.getLongExtra("new_group_id", -1);
                }
                // With no usable new group ID (for example, an extra of -1), the list just
                // reloads. With an ID such as 42, mNavigateToGroup becomes 42 and onLoadFinished
                // later opens group 42's profile.
                if (mNavigateToGroup <= 0) {
                    refreshContent(this, false);
                }
            }
        }
    }

    /**
     * Needs mNewGroupFab bound already. A missing argument bundle or key leaves mConversationId at
     * -1, which is unfiltered mode.
     */
    private void processArguments() {
        Bundle args = getArguments();
        if (args != null) {
            mConversationId = args.getLong(EXTRA_CONVERSATION_ID, -1);
            if (mConversationId != -1) {
                mNewGroupFab.setVisibility(View.GONE);
            }
        }
    }

    private void setupListeners() {
        // All item interaction is wired only when no conversation filter is set.
        if (mConversationId == -1) {
            mNewGroupFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SdkContext context = MainApplication.getActiveUserContext();

                    if (context == null) {
                        Log.w(TAG, "Active user context is null");
                    }
                    else {
                        createGroup(context.getUserId());
                    }
                }
            });

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Reads from the adapter's current cursor after moving it to the clicked row.
                    // A bad field or position is logged and the click is ignored.
                    Cursor cursor = ((GroupCursorAdapter) mListView.getAdapter()).getCursor();
                    cursor.moveToPosition(position);

                    try {
                        long groupId = AccessHelper.getGroupId(cursor);
                        long memberId = AccessHelper.getGroupSelfMemberId(cursor);
                        navigateToGroupProfile(groupId, memberId);
                    } catch (FieldNotFoundException e) {
                        Log.e(TAG, "Failed to get group id", e);
                    } catch (CursorIndexOutOfBoundsException e) {
                        Log.e(TAG, "Cursor index invalid", e);
                    }
                }
            });

            registerForContextMenu(mListView);
        }
    }

    /**
     * Runs from both onCreateView and onResume. Each text change stores the query and reloads, so
     * the loader built in onCreateLoader sees the new filter.
     */
    private void setupSearchBar() {
        mSearchBar.setHint(getContext().getResources().getString(co.eldenor.messenger.R.string.search_by_group_name));
        mSearchBar.setText(mSearchText);
        mSearchBar.setOnSearchTextChangedListener(new BasicSearchBar.OnSearchTextChangedListener() {
            @Override
            public void onSearchTextChanged(String query) {
                mSearchText = query;
                refreshContent(GroupListFragment.this, true);
            }
        });
    }

    /**
     * Does nothing when the fragment is detached. The user ID goes to NewGroupActivity as the
     * "sdk_user_id" extra.
     */
    private void createGroup(String userId) {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), NewGroupActivity.class);
            intent.putExtra("sdk_user_id", userId);

            activity.startActivityForResult(intent, 112);
        }
    }

    /**
     * memberId can be -1 when it comes from findMemberId and the group was not found in the
     * cursor.
     */
    private void navigateToGroupProfile(long groupId, long memberId) {
        GroupProfileFragment fragment = new GroupProfileFragment();
        fragment.setGroupId(groupId);
        fragment.setMemberId(memberId);
        launchFragment(fragment, "Group Profile");
    }

    private void setupAdapter() {
        // The adapter starts with no cursor; onLoadFinished supplies one. It uses the application
        // context rather than the activity.
        mAdapter = new GroupCursorAdapter(MainApplication.getAppContext(), null, 0, null);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        SdkContext sdkContext = MainApplication.getActiveUserContext();

        if (sdkContext == null) {
            Log.w(TAG, "onCreateLoader called with null sdkContext");
            return null;
        }

        if (mConversationId != -1) {
            return EldeNorOrm.conversationGroupViewAccess().getCursorLoaderByConversationId(getActivity(), sdkContext.getUserId(), mConversationId, mSearchText);
        }
        else {
            return EldeNorOrm.activeGroupViewAccess().getCursorLoaderBySelfMemberUserOid(getActivity(), sdkContext.getUserId(), mSearchText);
        }
    }

    @Override
    public void onLoadFinished(@NonNull androidx.loader.content.Loader<Cursor> loader, Cursor data) {
        if (mAdapter == null) {
            return;
        }

        mAdapter.swapCursor(data);

        if (data == null) {
            return;
        }

        mListView.setVisibility((data.getCount() == 0) ? View.GONE : View.VISIBLE);

        if (mListView.getCount() > 0 && mNavigateToGroup <= 0) {
            restoreScrollPosition(mListView);
        }

        if (mNavigateToGroup > 0) {
            long memberId = findMemberId(data, mNavigateToGroup);
            navigateToGroupProfile(mNavigateToGroup, memberId);
            mNavigateToGroup = -1;
        }
    }

    @Override
    public void onLoaderReset(@NonNull androidx.loader.content.Loader<Cursor> loader) {
        if (mAdapter == null) {
            return;
        }
        mAdapter.swapCursor(null);
    }

    /**
     * Scans every row linearly for a matching group ID and returns that row's self member ID. If
     * the cursor is null, no row matches, or a read fails, it returns -1. The finally block puts
     * the cursor back on its original row either way. For example, with rows holding groups 5 and
     * 42, searching for 42 returns the second row's member ID.
     */
    private long findMemberId(Cursor cursor, long groupId) {
        if (cursor == null) {
            return -1;
        }
        int position = cursor.getPosition();
        try {
            if (cursor.moveToFirst()) {
                do {
                    long id = AccessHelper.getGroupId(cursor);
                    if (groupId == id) {
                        return AccessHelper.getGroupSelfMemberId(cursor);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to find group member id", e);
        } finally {
            // restore the cursor to the row it was on before the scan
            cursor.moveToPosition(position);
        }
        return -1;
    }
}
