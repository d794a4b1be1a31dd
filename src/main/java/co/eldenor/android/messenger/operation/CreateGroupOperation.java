/*
 * Creates a named group from contact chips in a background operation, using the active user
 * context read when the work runs. Every chip must be a ContactChipDetails; the chip ids are
 * resolved to stored contacts in a single getAllIn call and passed to GroupOperations.create. The
 * callback's onPostCreate receives the new group's local id, and onPostExecute queues a
 * GroupCreateEvent with that id, or -1, and any recorded exception.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.contact.chip.ChipDetails;
import co.eldenor.android.messenger.contact.chip.ContactChipDetails;
import co.eldenor.android.messenger.event.GroupCreateEvent;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.CreateOperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.android.sdk.model.api.GroupModel;
import co.eldenor.android.sdk.operation.GroupOperations;

import java.util.ArrayList;
import java.util.List;

public final class CreateGroupOperation extends BaseOperation<GroupModel>
{
    /***********************************************************************************************
     * Private Variables
     **********************************************************************************************/

    private static final String TAG = CreateGroupOperation.class.getName();

    private final String mName;
    private final List<ChipDetails> mMembers;

    /***********************************************************************************************
     * Constructor / Execute Method
     **********************************************************************************************/

    private CreateGroupOperation(final String name, final List<ChipDetails> members,
                                 final CreateOperationCallback callback)
    {
        // The base operation receives the application context from MainApplication rather than one
        // supplied by the caller.
        super(MainApplication.getAppContext(), callback);
        mName = name;
        mMembers = members;
    }

    /**
     * The constructor is private, so this factory is the only entry point; it starts the operation
     * and returns it.
     */
    public static CreateGroupOperation execute(final String name, final List<ChipDetails> members,
                                               final CreateOperationCallback callback)
    {
        CreateGroupOperation operation = new CreateGroupOperation(name, members, callback);
        operation.execute();
        return operation;
    }

    /***********************************************************************************************
     * Operation Methods
     **********************************************************************************************/

    @Override
    public GroupModel doInBackground(String... params)
    {
        final SdkContext sdkContext = MainApplication.getActiveUserContext();

        try
        {
            // Throwing here sends a missing context through the same catch as every other failure,
            // so it is recorded as the operation's exception.
            if(sdkContext == null)
            {
                throw new RuntimeException("Active user context is null");
            }

            final List<Long> contactIds = new ArrayList<Long>(mMembers.size());
            for(final ChipDetails chip : mMembers)
            {
                // A single non-contact chip, such as a group, fails the whole operation before
                // anything is created.
                if(!(chip instanceof ContactChipDetails))
                {
                    throw new IllegalArgumentException("Invalid ChipDetails type encountered");
                }

                contactIds.add(chip.getId());
            }
            final List<ContactModel> contacts =
                    EldeNorOrm.contactModelAccess().getAllIn(sdkContext.getUserId(),
                            contactIds, true);

            final GroupModel createdGroup = GroupOperations.create(sdkContext, mName, contacts);

            ((CreateOperationCallback) getCallback()).onPostCreate(createdGroup.getLocalId());

            // The callback's onPostCreate has already been given the new group's local id before
            // this return.
            return createdGroup;
        }
        catch(Exception e)
        {
            Log.e(TAG, "Failed to create group", e);
            setException(e);
        }

        return null;
    }

    @Override
    public void onPostExecute(final GroupModel created)
    {
        // -1 stands for "no group" when creation failed and the result is null.
        final long createdId = (created != null) ? created.getLocalId() : -1L;
        setEventToPost(new GroupCreateEvent(createdId, getException()));

        super.onPostExecute(created);
    }
}
