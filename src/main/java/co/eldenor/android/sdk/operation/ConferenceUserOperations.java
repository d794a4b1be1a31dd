/*
 * Creates conference user records and syncs them to the server. createConferenceUser builds a
 * model with the given provider, a link to the user and status "created", and stores it through
 * the access object. The sync overloads convert one or many models to API form, tag the change set
 * with an event type and pass it to saveAndSync. Both overloads return the same model objects they
 * were given.
 */
package co.eldenor.android.sdk.operation;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.model.api.ConferenceUserModel;
import co.eldenor.client.api.ApiConferenceUser;
import co.eldenor.client.api.ApiSyncChangeSet;

import java.util.Collections;
import java.util.List;

public class ConferenceUserOperations extends BaseOperations
{
    public static ConferenceUserModel createConferenceUser(SdkContext sdk, String provider, Long userId)
    {
        ConferenceUserModel apiConferenceUser = new ConferenceUserModel();
        apiConferenceUser.setProvider(provider);
        // The link is resolved locally from the session user id and the target user's local id.
        // The record is linked, not copied.
        apiConferenceUser.setUser(EldeNorOrm.userModelAccess().getLink(sdk.getUserId(), userId));
        apiConferenceUser.setStatus("created");

        // The stored record returned by create is handed back, not the model built above.
        return EldeNorOrm.conferenceUserModelAccess().create(sdk.getUserId(), apiConferenceUser, true, true);
    }

    public static ConferenceUserModel sync(SdkContext sdk, ConferenceUserModel conferenceUserModel)
    {
        BaseApiEntityAccess<ConferenceUserModel, ApiConferenceUser> conferenceUserAccess = EldeNorOrm.conferenceUserModelAccess();

        ApiSyncChangeSet changeSet = new ApiSyncChangeSet();
        changeSet.setConferenceUsers(Collections.singletonList(conferenceUserAccess.toParent(conferenceUserModel)));
        // A model without an id has not been stored yet, so the server gets a creation event. Any
        // model that has an id gets an update event.
        if (conferenceUserModel.getId() == null)
        {
            changeSet.setEventType("conference_user_created");
        }
        else
        {
            changeSet.setEventType("conference_user_update");
        }
        saveAndSync(sdk, changeSet);

        return conferenceUserModel;
    }

    public static List<ConferenceUserModel> sync(SdkContext sdk, List<ConferenceUserModel> conferenceUserModelList, boolean updateLastModifiedTime)
    {
        BaseApiEntityAccess<ConferenceUserModel, ApiConferenceUser> conferenceUserAccess = EldeNorOrm.conferenceUserModelAccess();

        // Models are saved locally first only when the flag is set. Otherwise they are sent
        // exactly as passed in.
        if (updateLastModifiedTime)
        {
            conferenceUserAccess.save(sdk.getUserId(), conferenceUserModelList);
        }

        ApiSyncChangeSet changeSet = new ApiSyncChangeSet();
        changeSet.setConferenceUsers(conferenceUserAccess.toParent(conferenceUserModelList));
        changeSet.setEventType("conference_user_update");
        saveAndSync(sdk, changeSet);

        return conferenceUserModelList;
    }
}
