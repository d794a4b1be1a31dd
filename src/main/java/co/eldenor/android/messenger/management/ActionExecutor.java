/*
 * Runs the management actions that the SDK reports as pending and records how each one ended.
 * executeActions walks every pending action that carries a user id, and executeAction dispatches
 * it by name to a logout, lock, unlock or wipe handler. Each handler answers with a status string
 * of "executed" or "failed". Every action that got a status is copied into a fresh unsynced model,
 * the batch is saved, and a device sync starts when the save reports changes. The logout and wipe
 * handlers also start operations whose callbacks send the given activity to the welcome screen.
 */
package co.eldenor.android.messenger.management;

import android.content.Intent;
import android.util.Log;

import co.eldenor.android.messenger.common.activity.AbstractAsyncActivity;
import co.eldenor.android.messenger.event.ClientUnlockEvent;
import co.eldenor.android.messenger.launch.WelcomeActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.BaseOperation;
import co.eldenor.android.messenger.operation.DeviceSyncOperation;
import co.eldenor.android.messenger.operation.UserLogoutOperation;
import co.eldenor.android.messenger.operation.WipeDataOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.passcode.AppLockManager;
import co.eldenor.android.messenger.passcode.PasscodeUnlockActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.ManagementActionModel;
import co.eldenor.android.sdk.operation.ManagementOperations;
import co.eldenor.android.sdk.operation.PasscodeOperations;
import co.eldenor.android.sdk.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public final class ActionExecutor {

  private static final String TAG = ActionExecutor.class.getName();


  private ActionExecutor() {
    // Do nothing
  }


  /**
   * Returns the count reported by the save, or zero when no action produced a status. Actions
   * lacking a user or user id are skipped and get no record.
   */
  public static int executeActions(final AbstractAsyncActivity context) {
    final List<ManagementActionModel> actions = ManagementOperations.getPendingActions();
    final List<ManagementActionModel> updatedActions = new ArrayList<>();
    if (CollectionUtils.isNotEmpty(actions)) {
      for (final ManagementActionModel action : actions) {
        if (action != null && action.getUser() != null && action.getUser().getId() != null) {
          final ManagementActionModel updatedAction = executeAction(
              action.getUser().getId(), context, action);
          if (updatedAction != null) {
            updatedActions.add(updatedAction);
          }
        }
      }
    }
    final int changes;
    // Saving is skipped for an empty batch. For example, a list holding only unsupported action
    // names yields zero changes and no device sync.
    if (CollectionUtils.isEmpty(updatedActions)) {
      changes = 0;
    } else {
      changes = EldeNorOrm.managementActionModelAccess().save(
          "base", updatedActions, true);
    }
    // A device sync follows only when the save reports at least one change.
    if (changes > 0) {
      Log.d(TAG, "Management action execution resulted in " + changes + " change(s)");
      DeviceSyncOperation.execute(MainApplication.getAppContext(), null);
    }
    return changes;
  }


  /**
   * Returns null for an unrecognized action name, so no status is recorded for it. Any exception
   * thrown by a handler becomes a "failed" status instead of escaping to executeActions.
   */
  private static ManagementActionModel executeAction(final String sdkUserId,
      final AbstractAsyncActivity context, final ManagementActionModel action) {
    Log.d(TAG, "Attempting to execute action " + action.getName());
    String updatedStatus = null;
    try {
      // Logout user
      if ("logout_user".equals(action.getName())) {
        updatedStatus = executeLogoutUser(sdkUserId, context);
      // Lock client
      } else if ("lock_client".equals(action.getName())) {
        updatedStatus = executeLockClient(sdkUserId, context);
      // Unlock client
      } else if ("unlock_client".equals(action.getName())) {
        updatedStatus = executeUnlockClient(sdkUserId, context);
      // Wipe user data
      } else if ("wipeout_data".equals(action.getName())) {
        updatedStatus = executeWipeUser(sdkUserId, context, false);
      // Wipe keys and user data
      } else if ("wipeout_keys".equals(action.getName())) {
        updatedStatus = executeWipeUser(sdkUserId, context, true);
      // Log if we receive a request to do something we couldn't recognize
      } else {
        Log.w(TAG, "Received instruction to execute unsupported action: " + action.getName());
      }
    } catch (final Exception e) {
      Log.e(TAG, "Failed to execute action", e);
      updatedStatus = "failed";
    }
    if (updatedStatus == null) {
      return null;
    } else {
      // Only the identity data and the new status are carried into a fresh model, and the unsynced
      // flag is set to false on it.
      final ManagementActionModel updatedAction = new ManagementActionModel();
      updatedAction.copyIdentityData(action);
      updatedAction.setStatus(updatedStatus);
      updatedAction.setSynced(Boolean.FALSE);
      return updatedAction;
    }
  }


  private static String executeLogoutUser(final String sdkUserId,
      final AbstractAsyncActivity context) {
    // With no SDK context for this user there is nothing to log out, so the action is still
    // reported as executed.
    final SdkContext sdkContext = SdkContext.getInstance(sdkUserId);
    if (sdkContext == null) {
      return "executed";
    }
    final OperationCallback callback = new OperationCallback() {
      @Override
      public void onPreExecute() {
        if (context != null) {
          context.showProgress("Logging out...");
        }
      }
      @Override
      public void onPostExecute(final Object result, final Exception e) {
        // Runs whatever result or exception the logout hands back: it marks a logout as pending
        // and, when an activity is present, sends it to the welcome screen.
        MainApplication.setLogoutPending(true);
        if (context != null) {
          context.hideProgress();
          launchWelcomeActivity(context);
        }
      }
    };
    final BaseOperation operation = UserLogoutOperation.execute(
        MainApplication.getAppContext(), sdkContext, 3,
        callback);
    if (context != null) {
      operation.registerFor(context);
    }
    // The returned status does not depend on the result later passed to the callback.
    return "executed";
  }


  private static String executeLockClient(final String sdkUserId,
      final AbstractAsyncActivity context) {
    // Locking needs an activity to launch the lock screen from and a passcode for the user.
    // Without either, the action fails.
    if (context == null || !PasscodeOperations.isPasscodeEnabled(sdkUserId)) {
      return "failed";
    }
    // If the client is already locked, just update the action to being executed
    if (isClientLocked()) {
      return "executed";
    }
    // Lock the client
    final AppLockManager lockManager = AppLockManager.getInstance(sdkUserId);
    // When the app lock feature is off nothing is locked, but the action is still reported as
    // executed.
    if (lockManager.isAppLockFeatureEnabled()) {
      lockManager.getCurrentAppLock().forcePasswordLock();
      lockManager.getCurrentAppLock().launchAppLockActivity(context);
    }
    return "executed";
  }


  private static String executeUnlockClient(final String sdkUserId,
      final AbstractAsyncActivity context) {
    if (context == null) {
      return "failed";
    }
    // If client is locked and passcode is enabled for the user, unlock the client
    if (PasscodeOperations.isPasscodeEnabled(sdkUserId) && isClientLocked()) {
      // The unlock is not done here; it is requested through the event bus and left to whatever
      // subscribes to ClientUnlockEvent.
      SdkContext.getEventBus().post(new ClientUnlockEvent());
    }
    return "executed";
  }


  private static String executeWipeUser(final String sdkUserId,
      final AbstractAsyncActivity context, final boolean removeKeys) {
    // removeKeys tells the two wipe actions apart: "wipeout_data" passes false and "wipeout_keys"
    // passes true.
    final OperationCallback callback = new OperationCallback() {
      @Override
      public void onPreExecute() {
        // Progress is shown only when the wiped user is the active one, so wiping any other user
        // shows no progress.
        if (context != null && SdkContext.isSdkUserIdMatch(
            MainApplication.getActiveUserContext(), sdkUserId)) {
          context.showProgress("Wiping out user data...");
        }
      }
      @Override
      public void onPostExecute(final Object result, final Exception e) {
        // On failure the exception is shown and the logout path is skipped.
        if (e != null) {
          if (context != null) {
            context.showException(e);
          }
          return;
        }
        final SdkContext activeUserContext = MainApplication.getActiveUserContext();
        // If a different user is active, the wipe leaves that session alone. With no active user,
        // or with the same user, a logout is marked pending and the activity goes to the welcome
        // screen.
        if (activeUserContext != null
            && !SdkContext.isSdkUserIdMatch(activeUserContext.getUserId(), sdkUserId)) {
          return;
        }
        MainApplication.setLogoutPending(true);
        if (context != null) {
          context.hideProgress();
          launchWelcomeActivity(context);
        }
      }
    };
    final BaseOperation operation = WipeDataOperation.execute(MainApplication.getAppContext(),
        sdkUserId, removeKeys, callback);
    if (context != null) {
      operation.registerFor(context);
    }
    return "executed";
  }


  /**
   * Treats the client as locked while the passcode lock screen is resumed or while an unlock is
   * still pending.
   */
  private static boolean isClientLocked() {
    return PasscodeUnlockActivity.isLockScreenResumed() || MainApplication.isUnlockPending();
  }


  private static void launchWelcomeActivity(final AbstractAsyncActivity context) {
    final Intent intent = new Intent(MainApplication.getAppContext(), WelcomeActivity.class);
    // These flags clear the existing task so the welcome screen starts as its only activity, and
    // the calling activity is finished as well.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    context.startActivity(intent);
    context.finish();
  }

}
