/*
 * Builds one cursor of the active user's groups followed by contacts matching a filter text. It
 * posts that cursor in a ContactsFetchEvent together with the filter text and any caught
 * exception. The filter is kept in a field because onPostExecute needs it to build the event.
 */
package co.eldenor.android.messenger.tasks;

import android.database.Cursor;
import android.database.MergeCursor;
import android.util.Log;

import co.eldenor.android.messenger.event.ContactsFetchEvent;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;

public class GroupAndContactsFetchTask
    extends StandardAsyncTask<String, Void, Cursor> {

  private static final String TAG = GroupAndContactsFetchTask.class.getName();

  private String mFilterText;
  private Exception mException;

  @Override
  public Cursor doInBackground(String... params) {
    mFilterText = params[0];
    SdkContext sdkContext = MainApplication.getActiveUserContext();
    if (sdkContext == null) {
      Log.w(TAG, "Unable to complete group-and-contacts fetch task: active user context is null");
      // mFilterText is already set at this point, so the event still names the filter even when
      // there is no cursor.
      return null;
    }
    try {

      // A null filter is passed here, so mFilterText does not narrow the group rows.
      Cursor groupCursor = EldeNorOrm.activeGroupViewAccess().getCursorBySelfMemberUserOid(
          sdkContext.getUserId(), null);

      Cursor contactCursor = EldeNorOrm.messagingContactViewAccess().getCursorMatchingSearchText(
          sdkContext.getUserId(), sdkContext.getSelfUserId(), mFilterText);

      // MergeCursor yields every group row first and then every contact row, so readers see groups
      // at the top.
      return new MergeCursor(new Cursor[]{groupCursor, contactCursor});
    } catch (Exception e) {
      mException = e;
      Log.e(TAG, "Failed to fetch merged group-and-contacts cursor", e);
    }
    return null;
  }

  @Override
  public void onPostExecute(Cursor cursor) {
    MainApplication.getAppContext().getEventBus().post(new ContactsFetchEvent(
        mFilterText, cursor, mException));
  }
}
