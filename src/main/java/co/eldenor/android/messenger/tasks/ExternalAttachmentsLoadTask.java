/*
 * Turns an incoming Intent into a list of attachment sources for the active user and posts an
 * AttachmentsLoadEvent with the sources and any caught exception. The list and the exception are
 * kept in fields because onPostExecute builds the event from them rather than from its parameter.
 */
package co.eldenor.android.messenger.tasks;

import android.content.Intent;
import android.util.Log;

import co.eldenor.android.messenger.event.AttachmentsLoadEvent;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.attachment.AttachmentSource;
import co.eldenor.android.sdk.attachment.AttachmentSourceFactory;
import co.eldenor.android.sdk.util.CollectionUtils;

import java.util.List;

public class ExternalAttachmentsLoadTask
    extends StandardAsyncTask<Intent, Void, List<AttachmentSource>> {

  private static final String TAG = ExternalAttachmentsLoadTask.class.getName();

  private List<AttachmentSource> mAttachmentSources;
  private Exception mException;

  @Override
  public List<AttachmentSource> doInBackground(Intent... intents) {
    Intent intent = intents[0];
    if (MainApplication.getActiveUserContext() == null) {
      Log.w(TAG, "Unable to complete external attachments load task: active user context is null");
      // Returning early leaves both fields null, so the event carries no sources and no error.
      return null;
    } else if (intent == null) {
      Log.w(TAG, "Unable to complete external attachments load task: intent is null");
      return null;
    }
    try {
      AttachmentSourceFactory attachmentSourceFactory = new AttachmentSourceFactory();
      mAttachmentSources = attachmentSourceFactory.create(intent);
      if (CollectionUtils.isNotEmpty(mAttachmentSources)) {
        return mAttachmentSources;
      } else {
        // The empty list stays in mAttachmentSources, so the event carries it even though the
        // result is null.
        Log.w(TAG, "No attachments to load");
      }
    } catch (Exception e) {
      mException = e;
      Log.e(TAG, "Failed to load external attachments cursor", e);
    }
    return null;
  }

  @Override
  public void onPostExecute(List<AttachmentSource> list) {
    // Uses the field, not list, so the null outcome and the empty-list outcome still reach
    // listeners as different values.
    MainApplication.getAppContext().getEventBus().post(new AttachmentsLoadEvent(
        mAttachmentSources, mException));
  }

}
