/*
 * Shows the policies that apply to the active user and client in a list, titled for either
 * non-compliance or general information depending on a creation argument. Rows come from a cursor
 * loader that reads the policy table with the same user and client scope as the enforcement
 * helpers, but with no status filter. The loader's cursor feeds one adapter that outlives view
 * recreation. A PolicyStatementsViolated event on the event bus re-initialises the loader, and an
 * optional one-time refresh runs on first resume.
 */
package co.eldenor.android.messenger.management;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.common.fragment.BaseFragment;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.event.PolicyStatementsViolated;
import co.eldenor.messenger.R;

import com.squareup.otto.Subscribe;

public class PolicyListFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = PolicyListFragment.class.getName();

    /**
     * Argument keys read back in onCreate; both default to false when arguments are absent.
     */
    private static final String EXTRA_ENFORCEMENT_MODE = "enforcement_mode";
    private static final String EXTRA_REFRESH_ON_LAUNCH = "refresh_on_launch";

    @BindView(R.id.list_view)
    ListView mListView;

    @BindView(R.id.text_title)
    TextView mTitleView;

    private PolicyCursorAdapter mAdapter;
    private boolean mEnforcementMode;
    private boolean mRequireRefresh;

    /**
     * Runs once the fragment is registered in onCreateView. The loader is only initialised while a
     * user is active, because onCreateLoader cannot build a query without one.
     */
    @Subscribe
    public void onPoliciesViolation(PolicyStatementsViolated violated) {
        hideProgress();

        if (MainApplication.getActiveUserContext() != null) {
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            mEnforcementMode = arguments.getBoolean(EXTRA_ENFORCEMENT_MODE);
            mRequireRefresh = arguments.getBoolean(EXTRA_REFRESH_ON_LAUNCH);
        }
    }

    @Override
    public void onResumeFragment() {
        super.onResumeFragment();
        // The flag is cleared after the first refresh, so later resumes do not refresh again.
        if (mRequireRefresh) {
            refresh();
            mRequireRefresh = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupAdapter();

        if (MainApplication.getActiveUserContext() != null) {
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Views must be bound before the title is set, because mTitleView is filled in by
        // ButterKnife.bind.
        View view = inflater.inflate(R.layout.fragment_policies, container,
                false);
        ButterKnife.bind(this, view);

        registerOnEventBus();

        if (mEnforcementMode) {
            mTitleView.setText(getString(R.string.policy_noncompliance));
        } else {
            mTitleView.setText(getString(R.string.affected_by_policies));
        }

        return view;
    }

    public void refresh() {
        // The old cursor is detached before refreshing so the list does not keep showing stale
        // rows.
        if (mAdapter != null) {
            mAdapter.swapCursor(null);
        }
        refreshContent(this, true);
    }

    private void setupAdapter() {

        // The adapter is created once, with no cursor, and reattached to each new ListView.
        if (this.mAdapter == null) {
            this.mAdapter = new PolicyCursorAdapter(getActivity(), null);
        }

        mListView.setAdapter(this.mAdapter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns null when no user is active; the callers in this class check this before
        // initLoader, so this path is only a guard.
        SdkContext sdkContext = MainApplication.getActiveUserContext();

        if (sdkContext == null) {
            Log.w(TAG, "onCreateLoader called with null sdkContext");
            return null;
        }

        String userId = sdkContext.getUserId();
        String clientId = sdkContext.getClientId();

        return EldeNorOrm.policyStatementModelAccess()
                .getCursorLoader(getActivity(), "base", null, "overridden != 1 AND supported = 1 AND (user_oid IS NULL OR user_oid = ?) AND " +
                        "(client_oid IS NULL OR client_oid = ?)", new String[]{userId, clientId}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (this.mAdapter != null) {
            this.mAdapter.swapCursor(data);
        }
    }

    /**
     * The loader is about to release its cursor, so the adapter must stop referencing it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (this.mAdapter != null) {
            this.mAdapter.swapCursor(null);
        }
    }

    /**
     * Arguments go into a Bundle so they survive fragment re-creation and are read back in
     * onCreate.
     */
    public static PolicyListFragment newInstance(boolean enforcementMode, boolean refreshOnLaunch) {

        Bundle args = new Bundle();
        args.putBoolean(EXTRA_ENFORCEMENT_MODE, enforcementMode);
        args.putBoolean(EXTRA_REFRESH_ON_LAUNCH, refreshOnLaunch);

        PolicyListFragment fragment = new PolicyListFragment();

        fragment.setArguments(args);

        return fragment;
    }
}
