/*
 * Grants or revokes the moderator role of one conversation member for the active user. The SDK's
 * boolean result goes to the callback through the base class. The task is built and started
 * through the static execute factory, which returns the running task, and no event is posted.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.operation.ConversationOperations;

/**
 * AsyncTask responsible for changing a member role.
 */
public final class ChangeConversationMemberRoleOperation extends BaseOperation<Boolean> {

  private static final String TAG = ChangeConversationMemberRoleOperation.class.getName();

  private long mMemberId;
  private boolean mModerator;

  private ChangeConversationMemberRoleOperation(MainApplication context, long memberId,
      boolean moderator, OperationCallback callback) {
    super(context, callback);

    // Setup members
    mMemberId = memberId;
    mModerator = moderator;
  }

  public static ChangeConversationMemberRoleOperation execute(MainApplication context,
      long memberId, boolean moderator, OperationCallback callback) {
    ChangeConversationMemberRoleOperation task = new ChangeConversationMemberRoleOperation(
        context, memberId, moderator, callback);
    task.execute();
    return task;
  }

  @Override
  public Boolean doInBackground(String... params) {
    try {
      // Get current context
      SdkContext context = MainApplication.getActiveUserContext();

      // Update the member
      return ConversationOperations
          .updateModerator(context, mMemberId, mModerator);
    } catch (Exception e) {
      Log.e(TAG, "Failed to change role of conversation member", e);
      setException(e);
    }

    // A failure returns FALSE, the same value as an update that reported false. The callback's
    // exception argument is the only way to tell the two cases apart.
    return Boolean.FALSE;
  }

}
