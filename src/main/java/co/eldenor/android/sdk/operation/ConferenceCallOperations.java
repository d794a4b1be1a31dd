/*
 * Manages conference call records in the local store and pushes them to the server through change
 * sets. A call is created locally with status "created", links to its starter and conversation,
 * and is not sent anywhere until one of the sync methods runs. Each sync wraps the models in an
 * ApiSyncChangeSet and hands it to saveAndSync from BaseOperations. The single-call sync treats
 * that method's Long result as a call transaction id and announces it on the SDK event bus.
 * Finishing a call and deleting calls are separate steps that callers invoke explicitly.
 */
package co.eldenor.android.sdk.operation;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.event.CallTransactionCreatedEvent;
import co.eldenor.android.sdk.event.SdkEventBus;
import co.eldenor.android.sdk.model.api.ConferenceCallModel;
import co.eldenor.client.api.ApiConferenceCall;
import co.eldenor.client.api.ApiSyncChangeSet;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

// ==============================================
// ConferenceCall Operations
// ==============================================

/**
 * Encapsulates all operations related to the {@link ConferenceCallModel} object.
 */
public class ConferenceCallOperations extends BaseOperations {

    /**
     * Create a ConferenceCall locally.
     *
     * @param sdkContext
     * @param startedBy
     * @return The conference call model.
     */
    public static ConferenceCallModel createConferenceCall(final SdkContext sdkContext, final String callProvider,
                                                           final Long startedBy, final Long conversationId) {
        // The starter and conversation are given as local ids and resolved to entity links for
        // this user. The record is only written locally; nothing reaches the server until sync is
        // called with the returned model.
        final BaseApiEntityAccess<ConferenceCallModel, ApiConferenceCall> access = EldeNorOrm.conferenceCallModelAccess();

        final ConferenceCallModel conferenceCallModel = new ConferenceCallModel();
        conferenceCallModel.setProvider(callProvider);
        conferenceCallModel.setStartedBy(EldeNorOrm.conferenceUserModelAccess().getLink(sdkContext.getUserId(), startedBy));
        conferenceCallModel.setStatus("created");
        conferenceCallModel.setConversation(EldeNorOrm.conversationModelAccess().getLink(sdkContext.getUserId(), conversationId));

        return access.create(sdkContext.getUserId(), conferenceCallModel, true, true);
    }

    /**
     * Sync the conference call immediately.
     *
     * @param sdkContext
     * @param conferenceCallModel The conference call model.
     * @param save                Whether to save the record before syncing.
     * @return The persisted conference call model.
     */
    public static ConferenceCallModel sync(final SdkContext sdkContext, final ConferenceCallModel conferenceCallModel,
                                           final boolean save) {
        final BaseApiEntityAccess<ConferenceCallModel, ApiConferenceCall> access = EldeNorOrm.conferenceCallModelAccess();

        // When save is false, the model is assumed to be already stored; the change set is built
        // from it as it is.
        if (save) access.save(sdkContext.getUserId(), conferenceCallModel);

        final ApiSyncChangeSet changeSet = new ApiSyncChangeSet();
        changeSet.setConferenceCalls(Collections.singletonList(access.toParent(conferenceCallModel)));

        // A missing server id marks a call the server has never seen. For example, a model just
        // returned by createConferenceCall with getId() null is sent as "conference_call_created";
        // once it has an id, the same call is sent as "conference_call_updated".
        if (conferenceCallModel.getId() == null) {
            changeSet.setEventType("conference_call_created");
        } else {
            changeSet.setEventType("conference_call_updated");
        }

        final Long callTransactionId = saveAndSync(sdkContext, changeSet);
        // The transaction event is posted only for a creation, and only when saveAndSync returned
        // a non-null id. Updates never post it.
        if (changeSet.getEventType().equals("conference_call_created") && callTransactionId != null) {
            SdkEventBus.getInstance().post(new CallTransactionCreatedEvent(callTransactionId));
        }

        return conferenceCallModel;
    }

    /**
     * Sync a list of conference calls immediately.
     *
     * @param sdkContext
     * @param listCalls           List of conference call models to sync and save.
     * @param save                Whether to save the record before syncing.
     */
    public static void sync(final SdkContext sdkContext, final List<ConferenceCallModel> listCalls, final boolean save) {
        final BaseApiEntityAccess<ConferenceCallModel, ApiConferenceCall> access = EldeNorOrm.conferenceCallModelAccess();

        // All calls in the batch go out under "conference_call_updated", even ones without a
        // server id, and no transaction event is posted for them.
        if (save) access.save(sdkContext.getUserId(), listCalls);

        final ApiSyncChangeSet changeSet = new ApiSyncChangeSet();
        changeSet.setConferenceCalls(access.toParent(listCalls));
        changeSet.setEventType("conference_call_updated");

        saveAndSync(sdkContext, changeSet);
    }

    /**
     * Mark call as finished, update status and date, and sync immediately.
     */
    public static void markCallAsFinishedAndSync(final SdkContext sdkContext, ConferenceCallModel conferenceCallModel) {

        final BaseApiEntityAccess<ConferenceCallModel, ApiConferenceCall> access = EldeNorOrm.conferenceCallModelAccess();

        // Calls without a server id are skipped completely: nothing is saved locally and nothing
        // is synced.
        if (conferenceCallModel.getId() != null) {
            final Date currentDate = Calendar.getInstance().getTime();

            // The server receives a partial model carrying only id, ref, finishedAt and status,
            // while the full model is saved locally. Both share one timestamp. No event type is
            // set on this change set.
            final ConferenceCallModel updatedConferenceCall = new ConferenceCallModel();
            updatedConferenceCall.setId(conferenceCallModel.getId());
            updatedConferenceCall.setRef(conferenceCallModel.getRef());

            updatedConferenceCall.setFinishedAt(currentDate);
            updatedConferenceCall.setStatus("finished");

            conferenceCallModel.setFinishedAt(currentDate);
            conferenceCallModel.setStatus("finished");
            access.save(sdkContext.getUserId(), conferenceCallModel);

            final ApiSyncChangeSet changeSet = new ApiSyncChangeSet();
            changeSet.setConferenceCalls(Collections.singletonList(access.toParent(updatedConferenceCall)));

            saveAndSync(sdkContext, changeSet);
        }
    }


    /**
     * Delete the given calls locally.
     *
     * @param activeConferenceCalls List of active conference calls.
     */
    public static void deleteCalls(SdkContext sdkContext, List<ConferenceCallModel> activeConferenceCalls) {
        final BaseApiEntityAccess<ConferenceCallModel, ApiConferenceCall> access = EldeNorOrm.conferenceCallModelAccess();
        // Removal is local only; no change set is sent. The list must be non-null, and an empty
        // list does nothing.
        for (ConferenceCallModel call : activeConferenceCalls) {
            access.delete(sdkContext.getUserId(), call);
        }
    }


}
