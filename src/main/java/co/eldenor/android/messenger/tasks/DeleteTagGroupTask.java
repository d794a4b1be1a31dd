/*
 * Deletes the tag groups whose ids were given to the constructor, for the active user, on a worker
 * thread. Each id is read into a model and that model is passed to deleteTagGroup. With no active
 * user nothing is deleted.
 */
package co.eldenor.android.messenger.tasks;

import android.os.AsyncTask;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.TagGroupModel;
import co.eldenor.android.sdk.model.api.TagGroupModel$$OrmAccessor;

public class DeleteTagGroupTask extends AsyncTask<Void, Void, Void> {

  private long[] mTagGroupIds;

  public DeleteTagGroupTask(long[] tagGroupIds) {
    mTagGroupIds = tagGroupIds;
  }

  @Override
  public Void doInBackground(Void... voids) {

    SdkContext sdkContext = MainApplication.getActiveUserContext();
    if (sdkContext != null) {
      // Each long is boxed to Long for the get call.
      for(Long id : mTagGroupIds) {
        TagGroupModel$$OrmAccessor access = EldeNorOrm.tagGroupModelAccess();
        TagGroupModel model = access.get(sdkContext.getUserId(), id);
        access.deleteTagGroup(sdkContext.getUserId(), model);
      }
    }
    return null;
  }
}
