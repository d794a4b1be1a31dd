/*
 * Grants or revokes the admin role of one group member for the active user. The SDK's boolean
 * result goes to the callback through the base class. The task is built and started through the
 * static execute factory, and no event is posted.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.operation.GroupOperations;

/**
 * AsyncTask responsible for changing a member role.
 */
public final class ChangeGroupMemberRoleOperation extends BaseOperation<Boolean> {

  private static final String TAG = ChangeGroupMemberRoleOperation.class.getName();

  private long mMemberId;
  private boolean mAdmin;

  private ChangeGroupMemberRoleOperation(MainApplication context, long memberId, boolean admin,
      OperationCallback callback) {
    super(context, callback);

    // Setup members
    mMemberId = memberId;
    mAdmin = admin;
  }

  public static ChangeGroupMemberRoleOperation execute(MainApplication context, long memberId,
      boolean admin, OperationCallback callback) {
    ChangeGroupMemberRoleOperation task = new ChangeGroupMemberRoleOperation(context, memberId,
        admin, callback);
    task.execute();
    return task;
  }

  @Override
  public Boolean doInBackground(String... params) {
    try {
      // Get current context
      SdkContext context = MainApplication.getActiveUserContext();

      // Update the group member
      return GroupOperations.updateAdmin(context, mMemberId, mAdmin);
    } catch (Exception e) {
      Log.e(TAG, "Failed to change role of group member", e);
      setException(e);
    }

    // A failure returns FALSE just like an update that reported false, so the callback must check
    // the exception argument to separate the two.
    return Boolean.FALSE;
  }
}
