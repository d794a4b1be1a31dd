/*
 * Lists the shared tags that match the current search text. It reuses the tag search section's
 * binding and changes only the query and the header title.
 */
package co.eldenor.android.messenger.tags.sections;

import android.content.Context;

import androidx.loader.content.CursorLoader;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.tags.ResultFragment;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.api.TagGroupAccess;

public class SharedTagSection extends SearchTagsViewSection {
    private Context mContext;

    public SharedTagSection(Context context, TagGroupAccess dataAccess, ResultFragment fragment) {
        super(dataAccess, context, fragment);
        mContext = context;
    }

    @Override
    public CursorLoader getLoader() {
        // Reads the active user at each load rather than once at construction. With no active user
        // it returns null instead of a loader.
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (sdkContext != null) {
            // mSearchText is inherited from the parent section and filters the shared tags by the
            // current search.
            return getDataAccess().getAllSharedTags(mContext, sdkContext.getUserId(), mSearchText);
        } else {
            return null;
        }
    }

    @Override
    public String getTitle() {
        return "Shared Tags";
    }
}
