/*
 * Reuses SelectedMessageViewSection but replaces its query. getLoader asks the conversation
 * message view access for messages in one conversation, filtered through the flag column given at
 * construction, for the active user captured when the section is built.
 */
package co.eldenor.android.messenger.tags.sections;

import android.content.Context;

import androidx.loader.content.CursorLoader;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.tags.fragments.TagsFilteredResultFragment;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.view.SelectedMessageViewAccess;

public class SelectedConversationMessagesViewSection extends SelectedMessageViewSection {

    private Context mContext;
    private SdkContext mSdkContext;
    private Long mConversationId;
    private String mFlagColumn;

    public SelectedConversationMessagesViewSection(SelectedMessageViewAccess dataAccess, Context context,
        Long conversationId, String flagColumn, TagsFilteredResultFragment fragment) {
        // The parent takes the fragment before the context, in a different order from this
        // constructor.
        super(dataAccess, fragment, context);
        mContext = context;
        mSdkContext = MainApplication.getActiveUserContext();
        mConversationId = conversationId;
        mFlagColumn = flagColumn;
    }

    @Override
    public CursorLoader getLoader() {
       return EldeNorOrm.conversationMessageViewAccess().getCursorLoaderByConversationAndStarredOrPinned(mContext,
               mSdkContext.getUserId(), mConversationId, mFlagColumn);
    }
}
