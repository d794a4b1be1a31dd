/*
 * Adds a contact to a conversation for the active user, or restores a member that is already
 * present but flagged as removed. The static execute factory builds and starts the task. The base
 * class passes the returned member and any stored exception to the callback. No event is posted.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.model.api.ConversationMemberModel;
import co.eldenor.android.sdk.operation.ConversationOperations;

/**
 * AsyncTask responsible for adding a contact to a conversation.
 */
public final class AddContactToConversationOperation
    extends BaseOperation<ConversationMemberModel> {

  private static final String TAG = AddContactToConversationOperation.class.getName();

  private final long mConversationId;
  private final long mContactId;

  private AddContactToConversationOperation(MainApplication context, long conversationId,
      long contactId, OperationCallback callback) {
    super(context, callback);

    // Setup members
    mContactId = contactId;
    mConversationId = conversationId;
  }

  public static AddContactToConversationOperation execute(MainApplication context,
      long conversationId, long contactId, OperationCallback callback) {
    AddContactToConversationOperation task = new AddContactToConversationOperation(
        context, conversationId, contactId, callback);
    task.execute();
    return task;
  }

  @Override
  public ConversationMemberModel doInBackground(String... params) {
    try {
      // Get current context
      SdkContext context = MainApplication.getActiveUserContext();
      // With no active user the task returns null without recording an exception, so the callback
      // gets neither a member nor an error.
      if (context == null) {
        return null;
      }

      // Attempt to add contact to conversation or update removed flag
      ConversationMemberModel newMember = ConversationOperations
          .addMember(context, mConversationId, mContactId);

      // Check if conversation member was not created previously
      if (newMember != null) {
        Boolean addMember = Boolean.FALSE;
        // Only an explicit Boolean.FALSE counts as an active member; a removed flag of TRUE or
        // null takes the update path. For example, a member returned with removed TRUE is set to
        // false in storage, then on the model, and returned. If updateRemoved reports false, the
        // task ends with null and no exception.
        if (addMember.equals(newMember.getRemoved())) {
          return newMember;
        } else {
          // Set the member as not removed
          if (ConversationOperations
              .updateRemoved(context, newMember.getLocalId(), false)) {
            newMember.setRemoved(addMember);
            return newMember;
          }
        }
      }
    } catch (Exception e) {
      // Any failure from the lookup or the update is logged and stored for the callback, and the
      // result falls through to null.
      Log.e(TAG, "Failed to add conversation member", e);
      setException(e);
    }

    return null;
  }

}
