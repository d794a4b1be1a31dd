/*
 * Creates a tag from a tag group for one item, identified by item type and id, through
 * TagOperations.create under the active user context read when the work runs. The result is always
 * null. Exceptions are logged and recorded with setException. The constructor is public and does
 * not start the operation, so the caller must call execute.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.model.api.TagGroupModel;
import co.eldenor.android.sdk.operation.TagOperations;

public final class CreateTagOperation extends BaseOperation<Void>
{
    /***********************************************************************************************
     * Private Variables
     **********************************************************************************************/

    private static final String TAG = CreateTagOperation.class.getName();

    /**
     * These fields are set only in the constructor and passed unchanged to TagOperations.create.
     */
    private TagGroupModel mTagGroupModel;
    private String mItemType;
    private Long mItemId;

    /***********************************************************************************************
     * Constructor / Execute Method
     **********************************************************************************************/

    public CreateTagOperation(final MainApplication application,
                                  final TagGroupModel tagGroupModel,
                                  final String itemType,
                                  final                Long itemId,
                                  final OperationCallback callback)
    {
        super(application, callback);
        mTagGroupModel = tagGroupModel;
        mItemType = itemType;
        mItemId = itemId;
    }

    /*********************************************************************************************
     * Operation Methods
     *********************************************************************************************/
    @Override
    public Void doInBackground(String... params)
    {
        try
        {
            final SdkContext sdkContext = MainApplication.getActiveUserContext();
            // With no active user context the operation does nothing and records no exception, so
            // its outcome looks the same as a success.
            if(sdkContext != null)
            {
                TagOperations.create(sdkContext, mTagGroupModel, mItemType, mItemId);
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "Failed to create tag", e);
            setException(e);
        }

        return null;
    }
}
