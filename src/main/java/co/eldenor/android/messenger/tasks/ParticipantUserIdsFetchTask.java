/*
 * Collects the user ids of current members of a conversation, reading only the user_id and removed
 * columns. The parameters are the active user id String and the conversation id Long.
 */
package co.eldenor.android.messenger.tasks;

import android.util.Log;

import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.view.ConversationMemberView;
import co.eldenor.android.sdk.util.CollectionUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ParticipantUserIdsFetchTask
    extends StandardAsyncTask<Object, Void, Set<Long>> {

  private static final String TAG = ParticipantUserIdsFetchTask.class.getName();

  @Override
  public Set<Long> doInBackground(Object... params) {
    String activeUserId = (String) params[0];
    Long groupId = (Long) params[1];
    try {
      String[] columnsToInclude = {
          "user_id",
          "removed"
      };
      List<ConversationMemberView> members = EldeNorOrm.conversationMemberViewAccess()
          .getAllByConversationId(activeUserId, groupId, columnsToInclude);
      Set<Long> memberIds = new HashSet<>();
      if (CollectionUtils.isNotEmpty(members)) {
        for (ConversationMemberView member : members) {
          // Only a removed flag of exactly true excludes a member, and a null flag is kept. So
          // flags true, null and false keep two of the three ids.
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
      Log.d(TAG, "Failed to get conversation member user ids", e);
    }
    // Null means either that the lookup threw or that no current member exists, and callers cannot
    // tell these cases apart.
    return null;
  }
}
