package co.eldenor.android.messenger.call.views;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.eldenor.android.messenger.call.CallPackage;
import co.eldenor.android.messenger.call.ConferenceCallItem;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseEntityAccess;
import co.eldenor.android.sdk.event.CallEndedEvent;
import co.eldenor.android.sdk.model.api.ConferenceCallModel;
import co.eldenor.client.api.ApiConferenceCaller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ConferenceView implements ConferenceCallItem {

    private static final String TAG = "ConferenceView";

    /**
     * Keyed by the conference call's local id; a second package for the same call replaces the
     * first. Iterating values still needs external locking when other threads change the map.
     */
    private Map<Long, CallPackage> mCallPackageMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Adds call package to the mCallPackageMap
     *
     * @param callPackage - call package to add
     */
    public void addCallPackage(@NonNull CallPackage callPackage) {
        mCallPackageMap.put(callPackage.getConferenceCall().getLocalId(), callPackage);
    }

    /**
     * Removes call package from the mCallPackageMap
     *
     * @param conferenceCallLocalId - local id of the conference call to remove
     */
    public void removeCallPackage(@NonNull Long conferenceCallLocalId) {
        mCallPackageMap.remove(conferenceCallLocalId);
    }

    /**
     * Clears all call packages from the mCallPackageMap
     */
    public void clearCallPackageMap() {
        mCallPackageMap.clear();
        // Clearing always notifies that all callers are done, even if the map was already empty.
        allCallerFinished();
    }


    /**
     * @return - true if there is an active call on the conference view
     */
    public boolean inActiveCall() {
        if (mCallPackageMap.isEmpty()) {
            return false;
        }

        for (CallPackage callPackage : mCallPackageMap.values()) {
            // Only a caller status of exactly "joined" counts as an active call.
            if ("joined".equals(callPackage.getConferenceCaller().getStatus())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return - true if we are in CREATED or ACCEPTED statuses
     */
    public boolean isCallerInAcceptedOrCreatedState() {
        if (mCallPackageMap.isEmpty()) {
            return false;
        }

        for (CallPackage callPackage : mCallPackageMap.values()) {
            ApiConferenceCaller callerModel = callPackage.getConferenceCaller();
            if ("accepted".equals(callerModel.getStatus()) ||
                    "created".equals(callerModel.getStatus())) {
                return true;
            }

        }
        return false;
    }

    /**
     * @return - The mCallPackageMap
     */
    public Map<Long, CallPackage> getCallPackageMap() {
        return mCallPackageMap;
    }

    /**
     * Returns the first call package that is on hold
     *
     * @return - first call package that is on hold
     */
    public CallPackage getFirstHoldCallPackage() {
        for (CallPackage cp : mCallPackageMap.values()) {
            if (cp.isOnHold()) {
                return cp;
            }
        }
        return null;
    }

    /**
     * Gets first call package from the map
     * Notice synchronized map does not guarantee order
     * Mainly we just want a random call when there is only one call
     */
    public CallPackage getFirstCallPackage() {
        // With several calls, which one comes back is not defined.
        return mCallPackageMap.isEmpty() ? null : (CallPackage) mCallPackageMap.values().toArray()[0];
    }

    /**
     * Returns the call package from local call id
     *
     * @param callLocalId - the given call local id
     * @return - the call package
     */
    @Nullable
    public CallPackage getCallPackage(@Nullable Long callLocalId) {
        if (mCallPackageMap.isEmpty()) {
            return null;
        }

        return mCallPackageMap.get(callLocalId);
    }

    /**
     * Returns the call package from callId
     *
     * @param callId - the call id
     * @return - the call package
     */
    @Nullable
    public CallPackage getCallPackage(@Nullable String callId) {
        if (mCallPackageMap.isEmpty() || callId == null) {
            return null;
        }

        // Linear scan by the call's remote id; returns the first match when ids repeat.
        for (CallPackage cp : mCallPackageMap.values()) {
            if (callId.equals(cp.getConferenceCall().getId())) {
                return cp;
            }
        }

        return null;
    }

    /**
     * Returns the call package from the conference caller id
     *
     * @param packageId - the given conference caller id
     * @return - the call package
     */
    @Nullable
    public CallPackage getCallPackageByCaller(@Nullable String packageId) {
        if (mCallPackageMap.isEmpty() || packageId == null) {
            return null;
        }

        for (CallPackage cp : mCallPackageMap.values()) {
            if (cp.getConferenceCaller() != null && packageId.equals(cp.getConferenceCaller().getId())) {
                return cp;
            }
        }

        return null;
    }

    /**
     * Returns the call package tied to a conversation id
     *
     * @param conversationId - the given conversation local id
     * @return - the call package
     */
    @Nullable
    public CallPackage getCallPackageByConversation(@Nullable Long conversationId) {
        if (mCallPackageMap.isEmpty()) {
            return null;
        }

        BaseEntityAccess convoAccess = EldeNorOrm.conversationModelAccess();
        Long conversationIdFromRef;

        for (CallPackage cp : mCallPackageMap.values()) {
            // Resolves each call's conversation ref to a local id; a ref with no local id gives
            // null and never matches.
            conversationIdFromRef = convoAccess.localIdFromRef(cp.getConferenceCall().getConversation().getRef());
            if (conversationIdFromRef != null && conversationIdFromRef.equals(conversationId)) {
                return cp;
            }
        }

        return null;
    }

    /**
     * Conference ended in the calls view
     *
     * @param callId - the given callId
     * @return - the local call id
     */
    public Long onConferenceEnded(String callId) {
        // With no calls or no id, an ended event with no message or id is still posted so
        // listeners reset.
        if (mCallPackageMap.isEmpty() || callId == null) {
            SdkContext.getEventBus().post(new CallEndedEvent(null, null));
            return null;
        }

        CallPackage callPackage = getCallPackage(callId);
        // An unknown call id posts no event.
        if (callPackage == null) {
            return null;
        }

        ConferenceCallModel conferenceCall = callPackage.getConferenceCall();
        String message = "Call ended";
        // Only a call status of "failed" changes the message; any other status reads "Call ended".
        if ("failed".equals(conferenceCall.getStatus())) {
            message = "Call failed";
        }

        SdkContext.getEventBus().post(new CallEndedEvent(message, conferenceCall.getLocalId()));

        return conferenceCall.getLocalId();
    }

    /**
     * Returns all call packages whose caller joined but is not yet marked as joined
     *
     * @return - list of call packages
     */
    public List<CallPackage> getNewCallerJoinedPackages() {
        List<CallPackage> packages = new ArrayList<>();

        for (CallPackage callPackage : mCallPackageMap.values()) {
            // A package is returned until it is marked as joined, so callers must mark it to avoid
            // handling it twice.
            if (callPackage.isCallerJoined() && !callPackage.isMarkedAsJoined()) {
                packages.add(callPackage);
            }
        }

        return packages;
    }

    /**
     * Called when all callers have finished, does nothing by default
     */
    public void allCallerFinished() { }

    /**
     * Called when a caller has finished, does nothing by default
     *
     * @param conversationId - id of the finished call
     */
    public void callerFinished(Long conversationId) { }
}
