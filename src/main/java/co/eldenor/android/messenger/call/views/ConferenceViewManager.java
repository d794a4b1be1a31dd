/*
 * Tracks which conference calls have been started and owns the single ConferenceView that shows
 * them, building that view from the active user's stored provider preference. startCall records a
 * conference id in a started list and launches UpdateCallComponentsTask, which is given this
 * manager. setCallPackageOnView wraps call data in a CallPackage, hands it to the view, puts the
 * other calls on hold and switches to the new one. Lookups delegate to the current view.
 * getCallPackage and getFirstHoldCallPackage read mConferenceView without a null check, so they
 * expect createConferenceView to have set it first.
 */
package co.eldenor.android.messenger.call.views;

import android.Manifest;
import android.content.Context;
import android.util.Log;
import android.view.View;

import co.eldenor.android.messenger.call.CallPackage;
import co.eldenor.android.messenger.call.ClientAccessComponent;
import co.eldenor.android.messenger.call.tasks.UpdateCallComponentsTask;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.permission.EldeNorPermissionHelper;
import co.eldenor.android.messenger.utils.ToastUtils;
import co.eldenor.android.sdk.calls.ClientAccessModule;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.event.RemoveCallProgressDialogEvent;
import co.eldenor.android.sdk.event.SdkEventBus;
import co.eldenor.android.sdk.model.api.ClientModel;
import co.eldenor.android.sdk.model.api.ConferenceCallModel;
import co.eldenor.android.sdk.model.api.ConferenceCallerModel;
import co.eldenor.android.sdk.model.api.ConversationModel;
import co.eldenor.android.sdk.prefs.SdkContextPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps and sets the current view to be used as conference view.
 */
public class ConferenceViewManager extends ClientAccessComponent {
    private static final String TAG = ConferenceViewManager.class.getSimpleName();
    /**
     * Conference ids for which startCall has already launched the update task; the hasCallStarted
     * check keeps each id in the list at most once.
     */
    private List<Long> mCallStartedList = new ArrayList<Long>();
    /**
     * Only replaced by createConferenceView when a new view is built successfully; a failed
     * rebuild leaves the previous reference in place.
     */
    private ConferenceView mConferenceView;
    /**
     * Registers this manager as the client access handler.
     */
    public ConferenceViewManager() {
        ClientAccessModule.setClientAccess(this);
    }

    /**
     * Synchronized so that two concurrent starts for the same id cannot both pass the
     * hasCallStarted check. A null id returns with no effect. Otherwise the permission toast and
     * the progress-dialog event happen on every call, even when the id was already started.
     */
    public synchronized void startCall(String callId, Long conferenceCallId, Long callerId, Boolean video) {
        if (callId == null || callerId == null || conferenceCallId == null) {
            return;
        }

        Log.d(TAG, "Starting call for call id = " + conferenceCallId + " and caller id = " + callerId);

        if (!hasCallStarted(conferenceCallId)) {
            // The task runs when there is no active call, or when the view has no package for this
            // conference yet. Because of short-circuiting, isNewCall, which reads the view without
            // a null check, is reached only after inActiveCall has found a view.
            if (!inActiveCall() || isNewCall(conferenceCallId)) {
                // The id is recorded before the task executes, so a repeated startCall for the
                // same id while the task is pending does not launch a second task.
                mCallStartedList.add(conferenceCallId);
                new UpdateCallComponentsTask(this, callId, conferenceCallId, callerId, video).execute();
            }
        }

        if (!EldeNorPermissionHelper.isPermissionEnabled(MainApplication.getAppContext(), Manifest.permission.READ_PHONE_STATE)) {
            ToastUtils.showShortToast(MainApplication.getAppContext(), "Check read phone state permission in settings");
        }

        SdkEventBus.getInstance().post(new RemoveCallProgressDialogEvent());
    }

    public boolean hasCallStarted(Long conferenceCallId) {
        return mCallStartedList.contains(conferenceCallId);
    }

    /**
     * The argument is a Long, so List.remove(Object) is chosen: it removes the matching id rather
     * than the element at an index, and returns false if the id is absent.
     */
    public boolean removeCallFromStartedList(Long conferenceCallId) {
        return mCallStartedList.remove(conferenceCallId);
    }

    public void removeAllFromStartedList() {
        mCallStartedList.clear();
    }

    public boolean hasAnyCallStarted() {
        return !mCallStartedList.isEmpty();
    }

    public void setCallPackageOnView(ConversationModel conversation, String callId,
                                     String currentCallId, ConferenceCallModel conferenceCall,
                                     ConferenceCallerModel caller, Boolean video) {
        // An existing package for this conference's local id makes the method a no-op, so a
        // repeated call does not attach a duplicate.
        if (getCallPackage(conferenceCall.getLocalId()) != null) {
            return;
        }

        CallPackage callPackage = new CallPackage(callId, conferenceCall, caller, conversation, video);
        ConferenceView conferenceView = getConferenceView();

        // Only EldeNorConferenceView receives the package; any other view type leaves the call
        // unattached.
        if (conferenceView instanceof EldeNorConferenceView) {
            conferenceView.addCallPackage(callPackage);
            final SdkContext sdkContext = MainApplication.getActiveUserContext();
            EldeNorConferenceView eldeNorConferenceView =(EldeNorConferenceView) conferenceView;
            // Calls other than this conference are put on hold before the view switches to the
            // current call for the active client.
            eldeNorConferenceView.putCallsOnHold(conferenceCall.getId(), true);
            eldeNorConferenceView.switchTo(currentCallId, sdkContext.getClientId(),
                    conferenceCall.getId(), false);
        }
    }

    public boolean isNewCall(Long conferenceCallId) {
        // True exactly when the view holds no package under this id; the view must already exist.
        return getCallPackage(conferenceCallId) == null ? true : false;
    }

    public ConferenceCallModel getCallModelForConversation(Long localId) {
        CallPackage callPackage = getCallPackageForConversation(localId);

        if (callPackage == null) {
            return null;
        }

        return callPackage.getConferenceCall();
    }

    /**
     * Returns null for a null id, when no view exists, or when the view has no package for that
     * conversation.
     */
    public CallPackage getCallPackageForConversation(Long localId) {
        CallPackage callPackage;

        if (localId == null) {
            return null;
        }

        ConferenceView conferenceView = getConferenceView();

        if (conferenceView != null) {
            callPackage = conferenceView.getCallPackageByConversation(localId);
            
            if (callPackage != null) {
                return callPackage;
            }
        }

        return null;
    }

    public CallPackage getCallPackage(Long callLocalId) {
        return mConferenceView.getCallPackage(callLocalId);
    }

    public CallPackage getFirstHoldCallPackage() {
        return mConferenceView.getFirstHoldCallPackage();
    }

    public ConferenceView getConferenceView() {
        return mConferenceView;
    }

    public ConferenceCallModel getCallModel(Long conferenceCallId) {
        // The package is looked up a second time to read its conference call, and null is returned
        // when either the view or the package is missing.
        if (mConferenceView != null && mConferenceView.getCallPackage(conferenceCallId) != null) {
            return  mConferenceView.getCallPackage(conferenceCallId).getConferenceCall();
        }

        return null;
    }

    /**
     * While the existing view is in an active call, the same view is reused. Otherwise it is
     * disposed and a new one is built. The method returns null when there is no active user
     * context or the provider is unsupported.
     */
    public View createConferenceView(Context context) {
        if (mConferenceView != null && mConferenceView.getConferenceView() != null) { //conference is already created
            if (mConferenceView.inActiveCall()) {
                return mConferenceView.getConferenceView(); //the same view is returned if conference is active
            } else {
                disposeConferenceView(); //or cleaned up
            }
        }

        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (sdkContext != null) {
            ConferenceView conferenceView = createConferenceViewForProvider(
                context, SdkContextPrefs.getInstance().getProviderPref(sdkContext.getUserId())
            );

            if (conferenceView == null) { //unsupported provider
                return null;
            }

            mConferenceView = conferenceView;
            return conferenceView.getConferenceView();
        }

        return null;
    }

    public boolean inActiveCall() {
        return mConferenceView != null && mConferenceView.inActiveCall();
    }

    public boolean isCallerInAcceptedOrCreatedState() {
        return mConferenceView != null && mConferenceView.isCallerInAcceptedOrCreatedState();
    }

    private void disposeConferenceView() {
        if (mConferenceView != null) {
            mConferenceView.disposeView();
        }
    }

    private ConferenceView createConferenceViewForProvider(Context context, String provider) {
        // JINGLE and COLIBRI both produce an EldeNorConferenceView; an unrecognised provider
        // string or any other provider yields null.
        ClientModel.Provider prov = ClientModel.Provider.getAsProvider(provider);

        if (prov != null) {
            switch (prov) {
                case JINGLE:
                case COLIBRI:
                    return new EldeNorConferenceView(context, this);
                default:
                    break;
            }
        }

        return null;
    }
}
