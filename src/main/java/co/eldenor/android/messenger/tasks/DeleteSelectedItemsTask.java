/*
 * Deletes, through TagOperations, every tag that links the selected items to the given tag groups
 * for one user. The item ids and the tag column come in through the constructor and the tag group
 * ids through execute. All matching tags are gathered before any is deleted.
 */
package co.eldenor.android.messenger.tasks;

import android.os.AsyncTask;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.api.TagAccess;
import co.eldenor.android.sdk.model.api.TagModel;
import co.eldenor.android.sdk.operation.TagOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DeleteSelectedItemsTask extends AsyncTask<long[], Void, Void> {

  private List<Long> mItemsToBeDeleted;

  private SdkContext mSdkContext;
  private String mTagCol;

  public DeleteSelectedItemsTask(Set<Long> itemsToBeDeleted, SdkContext sdkContext, String tagCol) {
    // Copied into a new list, so later changes to the caller's set do not change what is deleted.
    mItemsToBeDeleted = new ArrayList<>(itemsToBeDeleted);
    mSdkContext = sdkContext;
    mTagCol = tagCol;
  }

  @Override
  public Void doInBackground(long[]... tagGroupIds) {

      List<TagModel> tagModels = new ArrayList<>();
      TagAccess  tagAccess = EldeNorOrm.tagModelAccess();
      //Loop through selected items , find their tags and delete them
      for(long messageId : mItemsToBeDeleted) {
          // Only the first array passed to execute is read, so execute must be given at least one.
          // For example, 2 items and groups {5, 7} make four lookups.
          for (long tagGroupId : tagGroupIds[0]) {
            List<TagModel> messageModels = tagAccess.getByColAndItemIdAndTagGroupId(mSdkContext.getUserId(),
                          mTagCol, messageId, tagGroupId);
              tagModels.addAll(messageModels);
          }
      }
      deleteTagsAndTagGroups(mSdkContext, tagModels);
      return null;
    }

  private void deleteTagsAndTagGroups(SdkContext sdkContext, List<TagModel> models) {
    for (TagModel model : models) {
      TagOperations.delete(sdkContext, model);
    }
  }
}
