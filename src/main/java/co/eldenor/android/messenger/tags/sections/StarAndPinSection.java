/*
 * Lists the star and pin tags of the active user. It reuses the tag search section's binding and
 * changes only the query and the header title.
 */
package co.eldenor.android.messenger.tags.sections;

import android.content.Context;

import androidx.loader.content.CursorLoader;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.tags.ResultFragment;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.api.TagGroupAccess;

public class StarAndPinSection extends SearchTagsViewSection {
    private Context mContext;

    public StarAndPinSection(Context context, TagGroupAccess dataAccess, ResultFragment fragment) {
        super(dataAccess, context, fragment);
        mContext = context;
    }

    @Override
    public CursorLoader getLoader() {
        // Reads the active user at each load. With no active user it returns null instead of a
        // loader.
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (sdkContext != null) {
            // Unlike the shared tags section, no search text is passed, so this list is not
            // filtered by the search.
            return getDataAccess().getStarAndPinTags(mContext, sdkContext.getUserId());
        } else {
            return null;
        }
    }

    @Override
    public String getTitle() {
        return "Star and Pin";
    }
}
