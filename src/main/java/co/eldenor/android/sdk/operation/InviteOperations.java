/*
 * Creates and updates contact invites in the signed-in user's local database and syncs each change
 * as a one-invite change set through saveAndSync. create validates the recipient and the request
 * text, builds the invite with an owner link and a display name, stores it, and then syncs it.
 */
package co.eldenor.android.sdk.operation;

import android.util.Log;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.InviteModel;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.client.api.ApiContact;
import co.eldenor.client.api.ApiSyncChangeSet;

import java.util.Collections;

public class InviteOperations extends BaseOperations {
    private static final String TAG = InviteOperations.class.getCanonicalName();

    /**
     * Validation runs before anything is written, so a rejected invite leaves no local record.
     */
    public static InviteModel create(SdkContext sdkContext, ApiContact recipientContact, String request) {
        validate(sdkContext, recipientContact, request);

        InviteModel invite = generateInvite(sdkContext, recipientContact, request);
        invite = EldeNorOrm.inviteModelAccess().create(sdkContext.getUserId(), invite, false, true);

        ApiSyncChangeSet changeSet = new ApiSyncChangeSet();
        changeSet.setInvites(Collections.singletonList(EldeNorOrm.inviteModelAccess().toParent(invite)));
        saveAndSync(sdkContext, changeSet);

        return invite;
    }

    /**
     * Stores the given model as it is. If no rows change it returns false and does not sync.
     */
    public static boolean update(SdkContext sdkContext, InviteModel update) {
        ArgUtils.notNull(sdkContext, "sdkContext");
        ArgUtils.notNull(update, "invite");

        int updated = EldeNorOrm.inviteModelAccess().update(sdkContext.getUserId(), update, false);
        if (updated < 1) {
            Log.v(TAG, "No rows changed while updating record");
            return false;
        }

        ApiSyncChangeSet changeSet = new ApiSyncChangeSet();
        changeSet.setInvites(EldeNorOrm.inviteModelAccess().toParent(Collections.singletonList(update)));
        saveAndSync(sdkContext, changeSet);

        return true;
    }

    /**
     * Rejects a null context, contact or contact user, and a blank request. It also rejects
     * contacts already flagged as messaging contacts or as approved.
     */
    private static void validate(SdkContext sdkContext, ApiContact recipientContact, String request) {
        ArgUtils.notNull(sdkContext, "sdkContext");
        ArgUtils.notNull(recipientContact, "contact");
        ArgUtils.notNull(recipientContact.getUser(), "contact.user");
        ArgUtils.notBlank(request, "request");
        ArgUtils.check(!Boolean.TRUE.equals(recipientContact.getMessagingContact()), "Contact already exists");
        ArgUtils.check(!Boolean.TRUE.equals(recipientContact.getApproved()), "Contact is auto-approved");
    }

    /**
     * The owner is a link to the signed-in user and the recipient is the contact's user.
     */
    private static InviteModel generateInvite(SdkContext sdkContext, ApiContact recipientContact, String request) {
        InviteModel invite = new InviteModel();
        invite.setOwner(getUserAccess().getUserLink(sdkContext));
        invite.setRecipient(recipientContact.getUser());
        invite.setRequest(request);

        String firstName = recipientContact.getUser().getFirstName();
        String lastName = recipientContact.getUser().getLastName();

        // The name is "first last" when both parts are non-blank, and just the first name when the
        // last name is blank. When the first name is blank no name is set, even if a last name
        // exists.
        if (!StringUtils.isBlank(firstName)) {
            if (!StringUtils.isBlank(lastName)) {
                firstName += " " + lastName;
            }
            invite.setName(firstName);
        }

        return invite;
    }

}
