/*
 * Sets or clears the removed flag of one conversation member for the active user. The boolean from
 * the SDK is handed to the callback through the base class. The task is built and started through
 * the static execute factory, and no event is posted.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.operation.ConversationOperations;

/**
 * AsyncTask responsible for adding or removing a conversation member.
 */
public final class AddRemoveConversationMemberOperation extends BaseOperation<Boolean> {

  private static final String TAG = AddRemoveConversationMemberOperation.class.getName();

  private long mMemberId;
  private boolean mRemove;

  private AddRemoveConversationMemberOperation(MainApplication context, long memberId,
      boolean remove, OperationCallback callback) {
    super(context, callback);

    // Setup members
    mMemberId = memberId;
    // A remove value of true marks the member removed; false restores the member, the same way the
    // add-to-conversation task restores members.
    mRemove = remove;
  }

  public static AddRemoveConversationMemberOperation execute(MainApplication context, long memberId,
      boolean remove, OperationCallback callback) {
    AddRemoveConversationMemberOperation task = new AddRemoveConversationMemberOperation(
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
      return ConversationOperations.updateRemoved(context, mMemberId, mRemove);
    } catch (Exception e) {
      Log.e(TAG, "Failed to add/remove conversation member", e);
      setException(e);
    }

    // A failure also yields FALSE. Callers need the exception argument to tell a failed update
    // apart from an update that simply reported false.
    return Boolean.FALSE;
  }

}
