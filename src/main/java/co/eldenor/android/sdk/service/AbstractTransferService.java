package co.eldenor.android.sdk.service;

import android.content.Intent;
import android.util.Log;

import co.eldenor.android.sdk.attachment.TransferInfo;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.event.SdkEventBus;
import co.eldenor.android.sdk.event.UserLogout;
import co.eldenor.android.sdk.util.BundleUtils;
import co.eldenor.android.sdk.util.NetworkUtils;
import co.eldenor.client.api.Transferrable;

import com.squareup.otto.Subscribe;

import org.springframework.social.InvalidAuthorizationException;

/**
 * Transfer loop for one work intent: items are pulled through getNext until none remain, the sync
 * is cancelled or the device goes offline.
 */
public abstract class AbstractTransferService<E extends Transferrable> extends BaseSdkService {

    public static final int MAX_TRANSFER_ATTEMPTS = 10;

    /**
     * The tag names AvatarTransferService whatever the subclass, so log lines from other
     * subclasses carry that name.
     */
    private static final String TAG = AvatarTransferService.class.getSimpleName();

    /**
     * Set by a logout event or an authorization failure; it stops the loop before the next item is
     * handled and is never cleared in this class.
     */
    protected boolean mCancelSync;

    /**
     * Service SdkContext object, which is set at the beginning of service execution
     */
    private SdkContext mSdkContext;

    @Subscribe
    public void onUserLogout(final UserLogout event) {
        Log.d(TAG, "Log user out");
        mCancelSync = true;
    }

    /**
     * This overrides the base onHandleWork completely, so no account wipe permit is taken here and
     * onHandleServiceWork is never called.
     */
    @Override
    public void onHandleWork(final Intent intent) {
        // Only continue if an intent was provided
        if (intent == null) {
            return;
        }

        // Register with the SdkEventBus
        SdkEventBus.getInstance().register(this);

        final SdkContext sdkContext = BundleUtils.extractSdkContext(intent.getExtras());
        // Kept in a field so scheduleMoreWork, which takes no arguments, can read the context; it
        // stays null when the intent has no usable context.
        mSdkContext = sdkContext;
        if (sdkContext != null) {
            try {
                processTransfers(sdkContext);

                // Schedule this service to run again if there is more content to transfer
                scheduleMoreWork();
            } catch (Exception ex) {
                Log.e(this.getClass().getSimpleName(), "Exception caught during transfer", ex);
            }
        }

        // Unregister from the SdkEventBus
        SdkEventBus.getInstance().unregister(this);
    }

    @Override
    public void onHandleServiceWork(Intent intent, SdkContext context) {
        // Do Nothing - work is handled in onHandleWork
    }

    public SdkContext getSdkContext() {
        return mSdkContext;
    }

    private void processTransfers(SdkContext sdkContext) {
        // If there is no connectivity then exit
        if (!NetworkUtils.isOnline(getApplicationContext())) {
            return;
        }

        // Perform any pre processing actions
        onPreTransfer(sdkContext);

        // Rows whose last attempt failed stay selectable until getNext stops returning them, so
        // the loop ends on a null item, on cancellation or on lost connectivity.
        do {
            final E transferItem = getNext(sdkContext);

            // Return when there are no more items to process or this sync was cancelled
            if (transferItem == null || mCancelSync) {
                return;
            }

            // Determine the transfer type to process this item
            final TransferInfo.TransferType transferType = getTransferType(sdkContext,
                    transferItem);

            // Now transfer the content for this item
            try {
                if (transferType == TransferInfo.TransferType.DOWNLOAD) {
                    downloadContent(sdkContext, transferItem);
                } else if (transferType == TransferInfo.TransferType.UPLOAD) {
                    uploadContent(sdkContext, transferItem);
                }
            } catch (Exception ex) {
                Log.e(this.getClass().getSimpleName(), "Exception encountered during entity " +
                        "transfer", ex);

                // A failure is finalized here as well as inside the subclass, so if
                // downloadContent or uploadContent throws after finalizing, the failure count goes
                // up twice.
                finalizeTransfer(sdkContext, transferItem, transferType, FinalizeType.FAILURE);

                // If the exception resulted from an invalid authorization then cancel the sync
                if (ex instanceof InvalidAuthorizationException) {
                    // Retrying with the same credentials cannot succeed, so an authorization
                    // failure stops every remaining item.
                    mCancelSync = true;
                }
            }

            // Continue only while connectivity is available
        } while (NetworkUtils.isOnline(getApplicationContext()));
    }

    /**
     * Provides an opportunity to take any actions or determine any state prior to processing any
     * content
     */
    public void onPreTransfer(SdkContext sdkContext) {}

    /**
     * Retrieves the transfer type of this object
     */
    public abstract TransferInfo.TransferType getTransferType(SdkContext sdkContext, E transfer);

    /**
     * Attempts to fetch the next model object which is currently unprocessed and valid.
     */
    public abstract E getNext(SdkContext sdkContext);

    /**
     * Performs the download for the current transfer object
     *
     * @return {@code true} if the download was successful, {@code false} if it was not
     */
    public abstract boolean downloadContent(SdkContext sdkContext, E transfer);

    /**
     * Performs the upload for the current transfer object
     *
     * @return {@code true} if the upload was successful, {@code false} if it was not
     */
    public abstract boolean uploadContent(SdkContext sdkContext, E transfer);

    /**
     * Performs PostUpdate or PostDownload depending on the provided {@code finalizeType}. This is
     * responsible for any cleanup, encryption/decryption, and event posting on the transfer
     * result
     *
     * @param transferType      {@link TransferInfo.TransferType#DOWNLOAD} or
     *                          {@link TransferInfo.TransferType#UPLOAD} providing a hint as to
     *                          which operation has taken place.
     */
    public abstract void finalizeTransfer(SdkContext sdkContext, E transfer,
                                                 final TransferInfo.TransferType transferType,
                                                 final FinalizeType finalizeType);

    /**
     * Determines if there are any more transfers to be processed
     *
     * @return {@code true} if there are more transfers to be completed, {@code false} if there are
     *         none
     */
    public abstract boolean isThereNextFile(SdkContext sdkContext);

    /**
     * Defines the type of post completion action to perform
     */
    public enum FinalizeType {
        /**
         * Indicates the transfer was successful
         */
        SUCCESS,

        /**
         * Indicates the transfer was not successful
         */
        FAILURE,

        /**
         * Indicates the decryption for the provided transfer was unsuccessful
         */
        DECRYPT_FAILURE
    }
}
