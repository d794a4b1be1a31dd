package co.eldenor.android.messenger.contact;

import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.android.sdk.model.api.GroupModel;

/**
 * List item for a contact or group found by a local or remote search.
 */
public class ContactItem {

    /* ContactId/ContactUserId come from the contact list, Contact from a remote search result. */
    private ContactModel mContact;
    /**
     * A value of -1 means not set. A contact id of 0 marks a remote result that is not yet in the
     * contact list. Ids above 0 are local records.
     */
    private long mContactId = -1L;
    private long mContactUserId = -1L;
    private String mDisplayName;
    /**
     * A group id of -1 means the item is not a group, and selectContact only treats ids above 0 as
     * groups.
     */
    private long mGroupId = -1L;
    private GroupModel mGroup;
    
    /**
     * @return the remote addressable contact model returned from search 
     */
    public ContactModel getContact() {
        return mContact;
    }

    /**
     * @param contact an EldeNor model encapsulating the contact returned from search
     */
    public void setContact(ContactModel contact) {
        mContact = contact;
    }

    /**
     * @return the local user's contact in the contact list with that address 
     */
    public long getContactId() {
        return mContactId;
    }

    /**
     * @param contactId the local id of the user's contact with the search result address
     */
    public void setContactId(long contactId) {
        mContactId = contactId;
    }

    public long getContactUserId() {
        return mContactUserId;
    }

    public void setContactUserId(long contactUserId) {
        mContactUserId = contactUserId;
    }

    public String getDisplayName() {
        return mDisplayName; 
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }
    
    public long getGroupId() {
        return mGroupId;
    }

    public void setGroupId(long groupId) {
        mGroupId = groupId;
    }

    public GroupModel getGroup() {
        return mGroup;
    }

    public void setGroup(GroupModel group) {
        mGroup = group;
    }
}
