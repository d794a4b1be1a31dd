/*
 * Turns call packages into in-call notifications. For each package that holds a conference call,
 * createCallBundle packs the user id and the local ids of the call, caller and conversation into a
 * Bundle. The notify worker from WorkerFactory then handles that bundle. Nothing is handed over
 * when no user context is active.
 */
package co.eldenor.android.messenger.call;

import android.os.Bundle;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.util.BundleUtils;
import co.eldenor.android.sdk.worker.WorkerFactory;

import java.util.List;

public class ConferenceNotificationHelper {
    public static void showInCallNotification(List<CallPackage> packages) {
        for (CallPackage cp : packages) {
            if (cp.getConferenceCall() != null) {
                Bundle bundle = createCallBundle(cp);

                SdkContext sdkContext = MainApplication.getActiveUserContext();
                if (sdkContext != null) {
                    BundleUtils.insertSdkUserId(bundle, sdkContext.getUserId());
                    WorkerFactory.getInstance().createNotifyWorker().handleInCallNotification(bundle);
                }
            }
        }
    }

    /**
     * Each extra is added only when its source is non-null, so readers must treat the user,
     * conference user, caller and conversation extras as optional. The call id is present whenever
     * showInCallNotification calls this, because it checks the call first.
     */
    private static Bundle createCallBundle(CallPackage cp) {
        Bundle bundle = new Bundle();
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (sdkContext != null) {
            bundle.putString("sdk_user_id", sdkContext.getUserId());
        }

        if (cp.getConferenceUserId() != null) {
            bundle.putString("EXTRAS_CONFERENCE_USER_ID", cp.getConferenceUserId());
        }

        if (cp.getConferenceCall() != null) {
            bundle.putLong("EXTRAS_CALL_ID", cp.getConferenceCall().getLocalId());
        }

        if (cp.getConferenceCaller() != null) {
            bundle.putLong("EXTRAS_CALLER_ID", cp.getConferenceCaller().getLocalId());
        }

        if (cp.getConversation() != null) {
            bundle.putString("EXTRAS_CONVERSATION_NAME", cp.getConversation().getSubject());
            bundle.putLong("EXTRAS_CONVERSATION_ID", cp.getConversation().getLocalId());
        }

        return bundle;
    }
}
