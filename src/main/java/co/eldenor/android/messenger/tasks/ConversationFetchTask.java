/*
 * Reads one active conversation view by id for the active user off the main thread, then posts a
 * ConversationFetchEvent holding the view (or null) and any caught exception.
 */
package co.eldenor.android.messenger.tasks;

import co.eldenor.android.messenger.event.ConversationFetchEvent;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.view.ActiveConversationView;

public class ConversationFetchTask
    extends StandardAsyncTask<Long, Void, ActiveConversationView> {

  private Exception mException;

  @Override
  public ActiveConversationView doInBackground(Long... params) {
    Long conversationId = params[0];
    try {
      // If there is no active user context, getUserId throws, and that exception is reported
      // through the event like any lookup failure.
      String activeUserId = MainApplication.getActiveUserContext().getUserId();
      return EldeNorOrm.activeConversationViewAccess().get(activeUserId, conversationId);
    } catch (Exception e) {
      mException = e;
    }
    return null;
  }

  @Override
  public void onPostExecute(ActiveConversationView group) {
    MainApplication.getAppContext().postEvent(new ConversationFetchEvent(group, mException));
  }
}
