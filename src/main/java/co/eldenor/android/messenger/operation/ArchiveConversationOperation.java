/*
 * Archives or unarchives a conversation for the active user by setting the hidden flag on the
 * given member record. The SDK's boolean result goes to the callback through the base class. The
 * task is built and started through the static execute factory, and no event is posted.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.operation.ConversationOperations;

/**
 * AsyncTask responsible for archiving or unarchiving a conversation.
 */
public final class ArchiveConversationOperation extends BaseOperation<Boolean> {

  private static final String TAG = ArchiveConversationOperation.class.getName();

  private final long mMemberId;
  private boolean mArchive;

  private ArchiveConversationOperation(MainApplication context, long memberId, boolean archive,
      OperationCallback callback) {
    super(context, callback);

    // Setup members
    mMemberId = memberId;
    mArchive = archive;
  }

  public static ArchiveConversationOperation execute(MainApplication context,
      long memberId, boolean archive, OperationCallback callback) {
    ArchiveConversationOperation task = new ArchiveConversationOperation(context,
        memberId, archive, callback);
    task.execute();
    return task;
  }

  @Override
  public Boolean doInBackground(String... params) {
    try {
      // Get current context
      SdkContext context = MainApplication.getActiveUserContext();

      // Archiving corresponds to the hidden flag: archive true sets the member hidden, false
      // clears it.
      return ConversationOperations.updateHidden(context,
          mMemberId, mArchive);
    } catch (Exception e) {
      Log.e(TAG, "Failed to toggle conversation archive status", e);
      setException(e);
    }

    // On failure the result is FALSE and the stored exception is what separates this case from an
    // update that reported false.
    return Boolean.FALSE;
  }
}
