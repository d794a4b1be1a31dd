/*
 * Sets or clears the removed flag of one group member for the active user. The boolean from the
 * SDK is handed to the callback through the base class. The task is built and started through the
 * static execute factory, and no event is posted.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.exception.MaxGroupSizeException;
import co.eldenor.android.sdk.operation.GroupOperations;

/**
 * AsyncTask responsible for adding or removing a group member.
 */
public final class AddRemoveGroupMemberOperation extends BaseOperation<Boolean> {

  private static final String TAG = AddRemoveGroupMemberOperation.class.getName();

  private long mMemberId;
  private boolean mRemove;

  private AddRemoveGroupMemberOperation(MainApplication context, long memberId,
      boolean remove, OperationCallback callback) {
    super(context, callback);

    // Setup members
    mMemberId = memberId;
    mRemove = remove;
  }

  public static AddRemoveGroupMemberOperation execute(MainApplication context, long memberId,
      boolean remove, OperationCallback callback) {
    AddRemoveGroupMemberOperation task = new AddRemoveGroupMemberOperation(
        context, memberId, remove, callback);
    task.execute();
    return task;
  }

  @Override
  public Boolean doInBackground(String... params) {
    try {
      // Get current context
      SdkContext context = MainApplication.getActiveUserContext();

      // Update removed
      return GroupOperations.updateRemoved(context, mMemberId, mRemove);
    } catch (MaxGroupSizeException e) {
      // A group-size limit is stored for the callback without being logged, while any other
      // failure is logged as well.
      setException(e);
    } catch (Exception e) {
      Log.e(TAG, "Failed to add/remove group member", e);
      setException(e);
    }

    // Both failure paths return FALSE. The callback has to check the exception argument to tell a
    // failure apart from an update that reported false.
    return Boolean.FALSE;
  }

}
