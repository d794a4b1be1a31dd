/*
 * Adds a contact to a group for the active user, or restores a member that is already present but
 * flagged as removed. The static execute factory builds and starts the task. The base class passes
 * the returned member and any stored exception to the callback. No event is posted.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.exception.MaxGroupSizeException;
import co.eldenor.android.sdk.model.api.GroupMemberModel;
import co.eldenor.android.sdk.operation.GroupOperations;

/**
 * AsyncTask responsible for adding a contact to a group.
 */
public final class AddContactToGroupOperation extends BaseOperation<GroupMemberModel> {

  private static final String TAG = AddContactToGroupOperation.class.getName();

  private final long mGroupId;
  private final long mContactId;

  private AddContactToGroupOperation(MainApplication context, long groupId, long contactId,
      OperationCallback callback) {
    super(context, callback);

    // Setup members
    mContactId = contactId;
    mGroupId = groupId;
  }

  public static AddContactToGroupOperation execute(MainApplication context, long groupId,
      long contactId, OperationCallback callback) {
    AddContactToGroupOperation task = new AddContactToGroupOperation(
        context, groupId, contactId, callback);
    task.execute();
    return task;
  }

  @Override
  public GroupMemberModel doInBackground(String... params) {
    try {
      // Get current context
      SdkContext context = MainApplication.getActiveUserContext();
      // With no active user the task returns null and records no exception, so the callback gets
      // neither a member nor an error.
      if (context == null) {
        return null;
      }

      // Attempt to add contact to group or update removed flag
      GroupMemberModel newMember = GroupOperations
          .addMember(context, mGroupId, mContactId);

      // Check if group member was not created previously
      if (newMember != null) {
        Boolean addMember = Boolean.FALSE;
        // Only an explicit Boolean.FALSE skips the update; TRUE or null leads to updateRemoved
        // with false. If that update reports false, the task returns null with no exception, so
        // the member is not returned.
        if (addMember.equals(newMember.getRemoved())) {
          return newMember;
        } else {
          // Set the member as not removed
          if (GroupOperations.updateRemoved(context, newMember.getLocalId(),
              addMember)) {
            newMember.setRemoved(addMember);
            return newMember;
          }
        }
      }
    } catch (MaxGroupSizeException e) {
      // A group-size limit is stored for the callback without being logged. Every other failure is
      // both logged and stored.
      setException(e);
    } catch (Exception e) {
      Log.e(TAG, "Failed to add group member", e);
      setException(e);
    }

    return null;
  }

}
