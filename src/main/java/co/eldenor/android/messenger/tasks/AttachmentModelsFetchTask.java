/*
 * Loads one message attachment for the active user on a worker thread and reports it on the main
 * thread through an AttachmentModelsFetchEvent. doInBackground keeps the requested id and any
 * caught exception in fields, so onPostExecute can put them in the event beside the result list.
 */
package co.eldenor.android.messenger.tasks;

import android.util.Log;

import co.eldenor.android.messenger.event.AttachmentModelsFetchEvent;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.MessageAttachmentModel;

import java.util.Collections;
import java.util.List;

public class AttachmentModelsFetchTask
    extends StandardAsyncTask<Long, Void, List<MessageAttachmentModel>> {

  private static final String TAG = AttachmentModelsFetchTask.class.getName();

  private Long mAttachmentId;
  private Exception mException;

  @Override
  public List<MessageAttachmentModel> doInBackground(Long... params) {
    // Saved before the lookup, so the event carries the requested id even when the context is
    // missing or the lookup fails.
    mAttachmentId = params[0];
    try {
      SdkContext sdkContext = MainApplication.getActiveUserContext();
      if (sdkContext == null) {
        Log.w(TAG, "Active user context is null, unable to fetch attachment models");
        return null;
      }
      MessageAttachmentModel localAttachment =
          EldeNorOrm.messageAttachmentModelAccess().get(sdkContext.getUserId(), mAttachmentId);
      // The list always has exactly one element here, whatever the lookup returned.
      return Collections.singletonList(localAttachment);
    } catch (Exception e) {
      // The result stays null, and the exception reaches listeners through the event instead of
      // being rethrown.
      mException = e;
    }
    return null;
  }

  @Override
  public void onPostExecute(List<MessageAttachmentModel> attachmentModels) {
    MainApplication.getAppContext().postEvent(
        new AttachmentModelsFetchEvent(mAttachmentId, attachmentModels, mException));
  }
}
