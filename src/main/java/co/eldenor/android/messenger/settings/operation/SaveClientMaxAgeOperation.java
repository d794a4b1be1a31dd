/*
 * Runs a background operation that stores a new maximum message age for the current client through
 * the SDK's client operations, and yields the Boolean that call returns as the operation's result.
 */
package co.eldenor.android.messenger.settings.operation;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.BaseOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.operation.ClientOperations;

public class SaveClientMaxAgeOperation extends BaseOperation<Boolean> {
    private SdkContext mSdkContext;
    private Long mNewMaxAge;

    public SaveClientMaxAgeOperation(MainApplication context, SdkContext sdkContext, Long newMaxAge,
                                     OperationCallback callback) {
        super(context, callback);
        this.mSdkContext = sdkContext;
        this.mNewMaxAge = newMaxAge;
    }

    @Override
    public Boolean doInBackground(String... params) {
        // Any params passed to the operation are ignored; the age always comes from the
        // constructor.
        return ClientOperations.updateClientMaxAge(mSdkContext, mNewMaxAge);
    }


}
