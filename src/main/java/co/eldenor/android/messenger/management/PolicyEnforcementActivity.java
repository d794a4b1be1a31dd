/*
 * Screen that walks the user through the policies still to be enforced. It shows a policy list
 * fragment and recomputes whether every policy is enforced, and which policy or group comes next,
 * on creation, on new intents and on policy statement updates. Its menu action is labelled "next"
 * or "done" to match. Choosing the action enforces the next ungrouped policy or group, or closes
 * the screen when nothing is left. Pressing back closes the screen once all policies are enforced
 * and otherwise offers to log the active user out.
 */
package co.eldenor.android.messenger.management;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import co.eldenor.android.messenger.common.activity.AbstractLoggedInActivity;
import co.eldenor.android.messenger.common.activity.AbstractReturningActivity;
import co.eldenor.android.messenger.event.PolicyEnforcedEvent;
import co.eldenor.android.messenger.launch.WelcomeActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.BaseOperation;
import co.eldenor.android.messenger.operation.DeviceSyncOperation;
import co.eldenor.android.messenger.operation.UserLogoutOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.event.PolicyStatementUpdated;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.messenger.R;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.Map;

public class PolicyEnforcementActivity extends AbstractReturningActivity {

  private PolicyListFragment mPolicyListFragment;
  /**
   * Holds either a policy id in first or a group name in second, never both. It is null when all
   * policies are enforced or when no next policy or group could be picked.
   */
  private Pair<Long, String> mNextPolicyToEnforce;
  private boolean mAllPoliciesEnforced;
  private String mSdkUserId;
  /**
   * Set by each state update so that the next onResume refreshes the list and starts a device sync
   * once.
   */
  private boolean mRequireRefresh;


  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(-1);
    setupActionBar(1);
    processIntent(getIntent());
  }


  @Override
  public void onNewIntent(final Intent intent) {
    super.onNewIntent(intent);
    processIntent(intent);
  }


  /**
   * Process a received intent, setting up fragments if necessary and updating UI.
   * @param intent The intent to process
   */
  private void processIntent(final Intent intent) {
    if (intent == null) {
      return;
    }
    mSdkUserId = getUserId(intent);
    // Clearing the activity's intent means getIntent no longer returns the one just handled.
    setIntent(null);
    // The fragment is created once and added only when not already attached, so a new intent
    // reuses the existing list.
    if (mPolicyListFragment == null) {
      mPolicyListFragment = PolicyListFragment.newInstance(true, true);
    }
    if (!mPolicyListFragment.isAdded()) {
      addFragment(mPolicyListFragment, "Policies");
    }
    updateState();
  }


  /**
   * A null intent falls back to the active user's id, or to null when no user is active. Otherwise
   * the id comes from the "sdk_user_id" extra.
   */
  private String getUserId(final Intent intent) {
    if (intent == null) {
      final SdkContext sdkContext = MainApplication.getActiveUserContext();
      return sdkContext == null ? null : sdkContext.getUserId();
    } else {
      return intent.getStringExtra("sdk_user_id");
    }
  }


  /**
   * Update state to reflect current policy state and update UI.
   */
  private void updateState() {
    mRequireRefresh = true;
    mAllPoliciesEnforced = PolicyEnforcementUtils.areAllPoliciesEnforced();
    mNextPolicyToEnforce = mAllPoliciesEnforced ? null : determineNextPolicyToEnforce();
    // Invalidating the menu makes onPrepareOptionsMenu relabel the action for the new state.
    invalidateOptionsMenu();
  }


  @Override
  public void onResume() {
    super.onResume();
    // The refresh and sync run once per state update, not on every resume, because the flag is
    // cleared here.
    if (mRequireRefresh && mPolicyListFragment != null) {
      mPolicyListFragment.refresh();
      mRequireRefresh = false;
      DeviceSyncOperation.execute(MainApplication.getAppContext(), null).registerFor(this);
    }
    // With no active user context, the SDK is loaded again.
    if (MainApplication.getActiveUserContext() == null) {
      MainApplication.loadSdk();
    }
  }


  @Override
  public void onDestroy() {
    mPolicyListFragment = null;
    super.onDestroy();
  }


  @Subscribe
  public void onPolicyEnforced(final PolicyEnforcedEvent event) {
    if (mPolicyListFragment != null) {
      mPolicyListFragment.refresh();
    }
  }


  @Subscribe
  public void onPolicyStatementUpdated(final PolicyStatementUpdated event) {
    // A changed policy statement recomputes the enforcement state, the next policy and the menu
    // label.
    updateState();
  }


  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.policies, menu);
    return super.onCreateOptionsMenu(menu);
  }


  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    final MenuItem enforceNextPolicyAction = menu.findItem(R.id.action_enforce_next_policy);
    if (enforceNextPolicyAction != null) {
      enforceNextPolicyAction.setTitle(
          getString(mAllPoliciesEnforced ? R.string.done : R.string.next));
    }
    return true;
  }


  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Handle item selection
    if (item.getItemId() == R.id.action_enforce_next_policy) {
      // A failure is logged and reported to Crashlytics, and the state is then recomputed so the
      // menu matches the current policies.
      try {
        enforceNextPolicy();
      } catch (final Exception e) {
        Log.e(AbstractLoggedInActivity.TAG, "Failed to enforce policy", e);
        FirebaseCrashlytics.getInstance().recordException(e);
        updateState();
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }


  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // Back is consumed in both cases, so the default back handling never runs here.
      if (PolicyEnforcementUtils.areAllPoliciesEnforced()) {
        finish();
      } else {
        new AlertDialog.Builder(this)
            .setTitle("Log out")
            .setMessage("Are you sure you want to log out?")
            .setNegativeButton(R.string.no, null)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog, final int which) {
                logoutActiveUser();
                dialog.dismiss();
              }
            })
            .show();
      }
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }


  /**
   * Ungrouped policies sit under the empty key and come first: {"": [7, 9], "A": [3]} gives (7,
   * null). With no ungrouped policies, the first non-empty group name in key order wins: {"A":
   * [3]} gives (null, "A"). With no groups, or only an empty ungrouped list, the result is null.
   */
  private Pair<Long, String> determineNextPolicyToEnforce() {
    final Map<String, List<Long>> groups = PolicyEnforcementUtils.groupedPolicies(mSdkUserId);
    final List<Long> ungroupedPolicies = groups.get("");
    final String groupName;
    final Long policyId;
    if (CollectionUtils.isNotEmpty(ungroupedPolicies)) {
      groupName = null;
      policyId = ungroupedPolicies.get(0);
    } else if (!groups.keySet().isEmpty()) {
      policyId = null;
      String nonEmptyGroupName = null;
      for (final Object key : groups.keySet().toArray()) {
        if (!"".equals(key)) {
          nonEmptyGroupName = (String) key;
          break;
        }
      }
      groupName = nonEmptyGroupName;
    } else {
      policyId = null;
      groupName = null;
    }
    return (policyId == null && groupName == null) ? null : new Pair<>(policyId, groupName);
  }


  /**
   * With no next policy the screen closes. A group is handed to enforcePolicyGroup as a whole. For
   * a single policy, a false result from enforcePolicy triggers a recomputed state.
   */
  private void enforceNextPolicy() {
    if (mNextPolicyToEnforce == null) {
      finish();
    } else if (mNextPolicyToEnforce.second != null) {
      PolicyEnforcementUtils.enforcePolicyGroup(this, mNextPolicyToEnforce.second);
    } else if (!PolicyEnforcementUtils.enforcePolicy(this, mNextPolicyToEnforce.first)) {
      updateState();
    }
  }


  /**
   * Logs out the active user and, on success, goes to the welcome screen only when no active user
   * remains afterwards. An error is shown instead of navigating.
   */
  private void logoutActiveUser() {
    final SdkContext sdkContext = MainApplication.getActiveUserContext();
    final OperationCallback callback = new OperationCallback() {
      @Override
      public void onPreExecute() {
        showProgressDelayed("Logging out...");
      }
      @Override
      public void onPostExecute(final Object result, final Exception e) {
        hideProgress();
        if (e != null) {
          showException(e);
        } else if (MainApplication.getActiveUserContext() == null) {
          final Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
              Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
          startActivity(intent);
          finish();
        }
      }
    };
    final BaseOperation logoutOperation = UserLogoutOperation.execute(
        MainApplication.getAppContext(), sdkContext, 1,
        callback);
    logoutOperation.registerFor(this);
  }


  @Override
  public boolean manageFragmentBackStack() {
    return true;
  }

}
