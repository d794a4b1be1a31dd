/*
 * Asks the local store whether a user is an admin of a group. The parameters are, in order, the
 * active user id String, the group id Long and the user id Long.
 */
package co.eldenor.android.messenger.tasks;

import android.util.Log;

import co.eldenor.android.sdk.dao.EldeNorOrm;

public class GroupAdminFetchTask
    extends StandardAsyncTask<Object, Void, Boolean> {

  private static final String TAG = GroupAdminFetchTask.class.getName();

  @Override
  public Boolean doInBackground(Object... params) {
    String activeUserId = (String) params[0];
    Long groupId = (Long) params[1];
    Long userId = (Long) params[2];
    try {
      return EldeNorOrm.groupMemberModelAccess().isUserAdmin(activeUserId, groupId, userId);
    } catch (Exception e) {
      Log.d(TAG, "Failed to get group admin status", e);
    }
    // Null, as distinct from false, means the lookup threw.
    return null;
  }
}
