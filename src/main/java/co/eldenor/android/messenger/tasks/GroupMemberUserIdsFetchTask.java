/*
 * Collects the user ids of current members of a group, reading only the user_id and removed
 * columns. The parameters are the active user id String and the group id Long.
 */
package co.eldenor.android.messenger.tasks;

import android.util.Log;

import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.view.GroupMemberView;
import co.eldenor.android.sdk.util.CollectionUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GroupMemberUserIdsFetchTask
    extends StandardAsyncTask<Object, Void, Set<Long>> {

  private static final String TAG = GroupMemberUserIdsFetchTask.class.getName();

  @Override
  public Set<Long> doInBackground(Object... params) {
    String activeUserId = (String) params[0];
    Long groupId = (Long) params[1];
    try {
      String[] columnsToInclude = {
          "user_id",
          "removed"
      };
      List<GroupMemberView> members = EldeNorOrm.groupMemberViewAccess().getAllByGroupId(
          activeUserId, groupId, columnsToInclude);
      Set<Long> memberIds = new HashSet<>();
      if (CollectionUtils.isNotEmpty(members)) {
        for (GroupMemberView member : members) {
          // A null removed flag counts as not removed. Members flagged true, null and false give a
          // set holding the last two ids.
          if (!Boolean.TRUE.equals(member.getRemoved())) {
            memberIds.add(member.getUserId());
          }
        }
      }
      // Don't return an empty set from this method
      return !memberIds.isEmpty()
             ? memberIds
             : null;
    } catch (Exception e) {
      Log.d(TAG, "Failed to get group member user ids", e);
    }
    // Null here means either that the lookup threw or that no current member was found.
    return null;
  }
}
