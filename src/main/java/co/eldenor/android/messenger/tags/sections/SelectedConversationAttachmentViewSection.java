/*
 * Narrows the attachment list to one conversation and one flag column. Everything except getLoader
 * comes from SelectedAttachmentViewSection, and the loader is built from the conversation id and
 * column given at construction.
 */
package co.eldenor.android.messenger.tags.sections;

import android.content.Context;

import androidx.loader.content.CursorLoader;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.view.SelectedAttachmentViewAccess;

public class SelectedConversationAttachmentViewSection extends SelectedAttachmentViewSection {

    /**
     * These are separate copies of the context and user context, because the parent keeps its
     * fields private; the user context is read again from MainApplication.
     */
    private Context mContext;
    private SdkContext mSdkContext;
    private Long mConversationId;
    private String mFlagColumn;

    public SelectedConversationAttachmentViewSection(SelectedAttachmentViewAccess dataAccess, Context context,
        Long conversationId, String flagColumn) {
        super(dataAccess, context);
        mContext = context;
        mSdkContext = MainApplication.getActiveUserContext();
        mConversationId = conversationId;
        mFlagColumn = flagColumn;
    }

    @Override
    public CursorLoader getLoader() {
       return EldeNorOrm.messageAttachmentViewAccess().getLoaderForConversationAttachmentsByColValue(
               mContext, mSdkContext.getUserId(), mFlagColumn, mConversationId);
    }
}
