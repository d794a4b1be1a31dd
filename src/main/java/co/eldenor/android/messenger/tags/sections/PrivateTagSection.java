/*
 * Supplies the "Private Tags" list section. The base class binds rows and handles taps and
 * deletes, while this subclass only picks the title and a loader over the active user's private
 * tags, filtered by the current search text.
 */
package co.eldenor.android.messenger.tags.sections;

import android.content.Context;

import androidx.loader.content.CursorLoader;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.tags.ResultFragment;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.api.TagGroupAccess;

public class PrivateTagSection extends SearchTagsViewSection {

    private Context mContext;

    public PrivateTagSection(Context context, TagGroupAccess tagGroupAccess, ResultFragment fragment) {
        super(tagGroupAccess, context, fragment);
        mContext = context;
    }

    @Override
    public String getTitle() {
        return "Private Tags";
    }

    @Override
    public CursorLoader getLoader() {
        // With no active user the section gets a null loader instead of a query.
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        return sdkContext != null ? getDataAccess().getAllPrivateTags(mContext, sdkContext.getUserId(), mSearchText) : null;
    }
}
