/*
 * Keeps the signed-in user's contacts in the local database in step with the messaging server.
 * init works from a raw connection: it pulls the user's contacts, stamps each with the owner link
 * and saves them. It then makes sure a self contact exists, creating it on the server if needed,
 * and returns its local id. search queries the server and does not store its results. create and
 * update write locally and then push a change set through saveAndSync. A server call failing with
 * NotAuthorizedException refreshes the connection and retries once; a second failure propagates.
 */
package co.eldenor.android.sdk.operation;

import android.util.Log;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.android.sdk.model.api.UserModel;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.client.api.ApiContact;
import co.eldenor.client.api.ApiEntityLink;
import co.eldenor.client.api.ApiSyncChangeSet;
import co.eldenor.client.api.ApiUser;
import co.eldenor.client.api.EldeNor;
import co.eldenor.client.api.MessagingOperations;

import java.util.Collections;
import java.util.List;

import org.springframework.social.NotAuthorizedException;
import org.springframework.social.connect.Connection;

public class ContactOperations extends BaseOperations
{
    private static final String TAG = ContactOperations.class.getName();

    public static Long init(Connection<EldeNor> connection, ApiUser user)
    {
        ArgUtils.notNull(user, "user");

        String userOid = user.getId();
        BaseApiEntityAccess<UserModel, ApiUser> userAccess = getUserAccess();
        // localId maps the server user to its local row id, and getLink builds a link from that. A
        // null link means the user is not in the local database, so init stops here.
        ApiEntityLink<ApiUser> userLink = userAccess.getLink(userOid, userAccess.localId(userOid, user));
        if (null == userLink)
        {
            throw new IllegalArgumentException("Failed to locate user record in local database");
        }

        MessagingOperations messagingOperations = getMessagingOperations(connection);

        List<ApiContact> actualContacts;
        try
        {
            actualContacts = messagingOperations.listUserContacts(user.getId(), null);
        }
        catch (NotAuthorizedException authException)
        {
            Log.v(TAG, "Not authorized exception encountered, refreshing and trying operation again...");
            // The connection is refreshed once before the single retry. If the retry also fails,
            // its exception leaves init.
            connection.refresh();

            actualContacts = messagingOperations.listUserContacts(user.getId(), null);
        }

        // A null list only skips the save; the self-contact check below still runs.
        if (actualContacts != null)
        {
            for (ApiContact c : actualContacts)
            {
                // Each fetched contact gets the local owner link before it is converted to a local
                // model and saved under the user's server id.
                c.setOwner(userLink);
            }

            getContactAccess().save(userOid, getContactAccess().fromParent(actualContacts));
        }

        // This runs after the save above, so a self contact among the fetched contacts can be
        // found here.
        ApiContact selfContact = getContactAccess().getSelfContact(userOid, user);
        if (null == selfContact)
        {
            Log.d(TAG, "Self contact record not found on server, creating a new one");
            ApiContact newContactRecord = new ApiContact();
            ApiUser contactUser = new ApiUser();
            contactUser.setId(user.getId());
            newContactRecord.setUser(contactUser);

            // If createUserContact returns null, the setOwner call below throws.
            ApiContact contact = null;
            try
            {
                contact = messagingOperations.createUserContact(userOid, newContactRecord);
            }
            catch (NotAuthorizedException authException)
            {
                Log.v(TAG, "Not authorized exception encountered, refreshing and trying operation again...");
                connection.refresh();

                contact = messagingOperations.createUserContact(userOid, newContactRecord);
            }

            contact.setOwner(userLink);
            // The new server record is stored locally with its owner link so that its local id can
            // be read next.
            selfContact = getContactAccess().create(userOid, getContactAccess().fromParent(contact), false, true);
        }

        Long selfContactId = getContactAccess().localId(userOid, selfContact);
        ArgUtils.check(selfContactId != null, "Failed to create self contact");
        return selfContactId;
    }


    public static List<ContactModel> search(SdkContext sdk, String query)
    {
        // A blank query returns an empty list without any server call.
        if (StringUtils.isBlank(query))
        {
            return Collections.emptyList();
        }

        query = query.trim();
        MessagingOperations messagingOperations = getMessagingOperations(sdk.getConnection());

        List<ApiContact> contacts = null;
        try
        {
            contacts = messagingOperations.searchUserContacts(sdk.getUserId(), query);
        }
        catch (NotAuthorizedException authException)
        {
            Log.v(TAG, "Not authorized exception encountered, refreshing and trying operation again...");
            sdk.getConnection().refresh();

            contacts = messagingOperations.searchUserContacts(sdk.getUserId(), query);
        }

        // A null result, even after a retry, is reported as an unreachable server rather than as
        // an empty result.
        if (null == contacts)
        {
            throw new RuntimeException("Unable to reach server");
        }

        // Results are converted to local models but not saved.
        return EldeNorOrm.contactModelAccess().fromParent(contacts);
    }

    public static ContactModel create(SdkContext sdk, ApiContact apiContact)
    {
        ArgUtils.notNull(apiContact, "contact");

        BaseApiEntityAccess<ContactModel, ApiContact> contactAccess = getContactAccess();
        ContactModel contactModel = null;
        // A contact that already has a server id must exist locally. In that case it is upgraded
        // in place to a messaging contact instead of a new row being created.
        if (!StringUtils.isBlank(apiContact.getId()))
        {
            ContactModel existingContact = contactAccess.get(sdk.getUserId(), apiContact.getId());

            if (existingContact == null)
            {
                throw new RuntimeException("Local record not found for recreation of existing messaging contact");
            }

            // If it is already a messaging contact, the stored record is returned and nothing is
            // synced.
            if (Boolean.TRUE.equals(existingContact.getMessagingContact()))
            {
                Log.w(TAG, "Ignoring request to recreate existing messaging contact record");
                return existingContact;
            }

            if (apiContact.getId() != null)
            {
                // The update model carries only id, ref and the messaging flag. A failed update is
                // only logged, and this partial model is still synced below.
                contactModel = new ContactModel();
                contactModel.setId(existingContact.getId());
                contactModel.setRef(existingContact.getRef());
                contactModel.setMessagingContact(true);

                if (contactAccess.update(sdk.getUserId(), contactModel, false) < 1)
                {
                    Log.w(TAG, "Failed to recreate existing contact record as a messaging contact");
                }
            }
        }

        // contactModel is still null only when the incoming contact has no server id. A new local
        // contact is then built from the contact's user.
        if (contactModel == null)
        {
            ArgUtils.notNull(apiContact.getUser(), "contact.user");
            ContactModel newContact = generateContact(sdk, apiContact.getUser());
            contactModel = contactAccess.create(sdk.getUserId(), newContact, true, true);
            if (contactModel == null)
            {
                throw new RuntimeException("Failed to create new contact record in local database");
            }
        }

        ApiSyncChangeSet changeSet = new ApiSyncChangeSet();
        changeSet.addOrReplaceContact(contactModel);
        saveAndSync(sdk, changeSet);

        return contactModel;
    }

    public static boolean update(SdkContext sdk, ContactModel contactModel)
    {
        ArgUtils.notNull(contactModel, "contact");

        BaseApiEntityAccess<ContactModel, ApiContact> contactAccess = getContactAccess();
        // When the local update changes no rows, nothing is synced and the caller gets false.
        if (contactAccess.update(sdk.getUserId(), contactModel, false) < 1)
        {
            Log.v(TAG, "No rows changed while updating contact record");
            return false;
        }

        ApiSyncChangeSet changeSet = new ApiSyncChangeSet();
        changeSet.setContacts(contactAccess.toParent(Collections.singletonList(contactModel)));
        saveAndSync(sdk, changeSet);

        return true;
    }

    private static ContactModel generateContact(SdkContext sdk, ApiUser contactUser)
    {
        ContactModel contactModel = new ContactModel();
        // The owner is the session user's link.
        contactModel.setOwner(getUserAccess().getUserLink(sdk));
        contactModel.setUser(contactUser);
        // First and last name are joined by a space. A null part becomes the text "null", so a
        // first name Ana with no last name gives "Ana null".
        contactModel.setDisplayName(contactUser.getFirstName() + " " + contactUser.getLastName());
        contactModel.setMessagingContact(true);

        return contactModel;
    }
}
