/*
 * Holds one batch of synchronization data: a string event type, an optional profile user and many
 * lists of entity objects that Jackson maps to and from JSON. Batches are combined by append (or
 * merge, which only forwards to it), which keeps the last non-null profile and concatenates each
 * list onto this instance's lists. isEmpty reports whether anything beyond the event type is
 * present. collectEntities, refsToEntities and copyFromRef walk the lists in a fixed field order;
 * the lookup and addOrReplace methods scan a single list linearly by id. Lists stay null until set
 * or appended to with content, and the NON_NULL rule then keeps them out of the JSON.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * With NON_NULL, Jackson leaves out any field that is null when it writes JSON. An empty list is
 * not null, so it is still written as an empty array. A list that was never set and never received
 * a non-empty append stays null and is absent from the output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApiSyncChangeSet extends ApiEntity {

    /**
     * Fixed version identifier that Java serialization compares when it reads an instance back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The only field that append, isEmpty, collectEntities, refsToEntities and copyFromRef never
     * read or write. It changes only through setEventType or when Jackson reads the JSON key
     * event_type, so a merged batch keeps its own event type.
     */
    @JsonProperty("event_type")
    private String eventType;

    /**
     * Fields with no JsonProperty annotation use their Java name as the JSON key, so this list
     * reads and writes the key auditors.
     */
    private List<ApiAuditor> auditors;
    private List<ApiAvatar> avatars;

    private List<ApiClient> clients;
    /**
     * Multi-word lists carry snake_case JSON names through JsonProperty, while their getters and
     * setters use camelCase names.
     */
    @JsonProperty("contact_emails")
    private List<ApiContactEmail> contactEmails;
    @JsonProperty("contact_phones")
    private List<ApiContactPhone> contactPhones;
    private List<ApiContact> contacts;
    private List<ApiConversation> conversations;
    @JsonProperty("conversation_groups")
    private List<ApiConversationGroup> conversationGroups;
    @JsonProperty("conversation_members")
    private List<ApiConversationMember> conversationMembers;

    private List<ApiDevice> devices;
    private List<ApiGroup> groups;
    @JsonProperty("group_members")
    private List<ApiGroupMember> groupMembers;
    /**
     * The annotation gives the same name the field already has, so the JSON key stays invites.
     */
    @JsonProperty("invites")
    private List<ApiInvite> invites;
    private List<ApiKey> keys;

    @JsonProperty("management_actions")
    private List<ApiManagementAction> managementActions;
    private List<ApiMessage> messages;
    @JsonProperty("message_attachments")
    private List<ApiMessageAttachment> messageAttachments;
    @JsonProperty("message_ciphers")
    private List<ApiMessageCipher> messageCiphers;
    @JsonProperty("message_recipients")
    private List<ApiMessageRecipient> messageRecipients;
    @JsonProperty("message_mentions")
    private List<ApiMessageMention> messageMentions;
    /**
     * Read and written under the JSON key organizations, because it has no annotation.
     */
    private List<ApiOrganization> organizations;
    @JsonProperty("org_units")
    private List<ApiOrgUnit> orgUnits;
    @JsonProperty("org_groups")
    private List<ApiOrgGroup> orgGroups;
    @JsonProperty("org_persons")
    private List<ApiOrgPerson> orgPersons;
    @JsonProperty("org_audit_assignments")
    private List<ApiOrgAuditAssignment> orgAuditAssignments;
    @JsonProperty("org_enrollments")
    private List<ApiOrgEnrollment> orgEnrollments;

    @JsonProperty("policy_statements")
    private List<ApiPolicyStatement> policyStatements;

    @JsonProperty("signup_configs")
    private List<ApiSignupConfig> signupConfigs;
    private List<ApiTag> tags;
    private List<ApiUser> users;

    @JsonProperty("conference_callers")
    private List<ApiConferenceCaller> conferenceCallers;
    @JsonProperty("conference_calls")
    private List<ApiConferenceCall> conferenceCalls;
    @JsonProperty("conference_users")
    private List<ApiConferenceUser> conferenceUsers;

    /**
     * The settings and user-agent lists below follow the same snake_case mapping and go through
     * append, isEmpty, collectEntities, refsToEntities and copyFromRef like the entity lists
     * above.
     */
    @JsonProperty("ws_settings")
    private List<ApiWSSettings> wsSettings;
    @JsonProperty("turn_settings")
    private List<ApiTurnSettings> turnSettings;
    @JsonProperty("xmpp_user_agent_defaults")
    private List<ApiXmppUserAgentDefaults> xmppUserAgentDefaults;
    @JsonProperty("xmpp_user_agent_credentials")
    private List<ApiXmppUserAgentCredentials> xmppUserAgentCredentials;
    @JsonProperty("sip_user_agent_defaults")
    private List<ApiSipUserAgentDefaults> sipUserAgentDefaults;
    @JsonProperty("sip_user_agent_credentials")
    private List<ApiSipUserAgentCredentials> sipUserAgentCredentials;

    /**
     * Last field in every fixed-order walk in this class. It is also the field whose check in
     * isEmpty returns the result directly.
     */
    @JsonProperty("provider_access")
    private List<ApiProviderAccess> providerAccess;

    /**
     * A single user rather than a list. append replaces it instead of concatenating. isEmpty and
     * collectEntities read it, but refsToEntities does not index it and copyFromRef passes no list
     * for it.
     */
    private ApiUser profile;

    /**
     * Every field starts null, so a new instance reports isEmpty() as true and serializes with no
     * list fields at all.
     */
    public ApiSyncChangeSet() {
        super();
    }

    /**
     * Returns exactly what setEventType or Jackson stored, which may be null.
     */
    public String getEventType() {
        return eventType;
    }

    /**
     * Stores the type as given. No other method in this class reads it.
     */
    public void setEventType(String type) {
        this.eventType = type;
    }

    /**
     * Null until a profile is set, read from JSON or copied in by append.
     */
    public ApiUser getProfile() {
        return profile;
    }

    /**
     * Passing null clears the profile. append never clears it, because it copies only a non-null
     * profile.
     */
    public void setProfile(ApiUser profile) {
        this.profile = profile;
    }

    /**
     * Returns the live list, not a copy. Changes the caller makes to it are changes to this change
     * set.
     */
    public List<ApiAvatar> getAvatars() {
        return avatars;
    }

    /**
     * Stores the list reference as given. Later appendAvatars calls add into this same list
     * object, so the caller's list grows with them.
     */
    public void setAvatars(List<ApiAvatar> avatars) {
        this.avatars = avatars;
    }

    /**
     * Like every list getter here, this returns null when nothing was set or appended.
     */
    public List<ApiAuditor> getAuditors() {
        return auditors;
    }

    public void setAuditors(List<ApiAuditor> auditors) {
        this.auditors = auditors;
    }

    public List<ApiClient> getClients() {
        return clients;
    }

    /**
     * Passing null clears the list. The next non-empty append then starts a fresh ArrayList.
     */
    public void setClients(List<ApiClient> clients) {
        this.clients = clients;
    }

    public List<ApiContact> getContacts() {
        return contacts;
    }

    public void setContacts(List<ApiContact> contacts) {
        this.contacts = contacts;
    }

    public List<ApiContactEmail> getContactEmails() {
        return contactEmails;
    }

    /**
     * The parameter is named emails but fills contactEmails, the field behind the JSON key
     * contact_emails.
     */
    public void setContactEmails(List<ApiContactEmail> emails) {
        this.contactEmails = emails;
    }

    public List<ApiContactPhone> getContactPhones() {
        return contactPhones;
    }

    /**
     * Fills contactPhones, which is written under the JSON key contact_phones.
     */
    public void setContactPhones(List<ApiContactPhone> phones) {
        this.contactPhones = phones;
    }

    public List<ApiConversation> getConversations() {
        return conversations;
    }

    public void setConversations(List<ApiConversation> conversations) {
        this.conversations = conversations;
    }

    public List<ApiConversationGroup> getConversationGroups() {
        return conversationGroups;
    }

    public void setConversationGroups(List<ApiConversationGroup> conversationGroups) {
        this.conversationGroups = conversationGroups;
    }

    public List<ApiConversationMember> getConversationMembers() {
        return conversationMembers;
    }

    public void setConversationMembers(List<ApiConversationMember> conversationMembers) {
        this.conversationMembers = conversationMembers;
    }

    /**
     * findDeviceById and findClientsByDeviceId read this same list, so a list stored here is what
     * those lookups scan.
     */
    public List<ApiDevice> getDevices() {
        return devices;
    }

    /**
     * addOrReplaceDevice removes from and adds to whatever list is stored here.
     */
    public void setDevices(List<ApiDevice> devices) {
        this.devices = devices;
    }

    public List<ApiGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<ApiGroup> groups) {
        this.groups = groups;
    }

    public List<ApiGroupMember> getGroupMembers() {
        return groupMembers;
    }

    public void setGroupMembers(List<ApiGroupMember> groupMembers) {
        this.groupMembers = groupMembers;
    }

    public List<ApiInvite> getInvites() {
        return invites;
    }

    public void setInvites(List<ApiInvite> invites) {
        this.invites = invites;
    }

    public List<ApiKey> getKeys() {
        return keys;
    }

    public void setKeys(List<ApiKey> keys) {
        this.keys = keys;
    }

    public List<ApiManagementAction> getManagementActions() {
        return managementActions;
    }

    public void setManagementActions(List<ApiManagementAction> managementActions) {
        this.managementActions = managementActions;
    }

    /**
     * Returns the list that findMessageById scans and addOrReplaceMessage edits.
     */
    public List<ApiMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<ApiMessage> messages) {
        this.messages = messages;
    }

    public List<ApiMessageAttachment> getMessageAttachments() {
        return messageAttachments;
    }

    public void setMessageAttachments(List<ApiMessageAttachment> messageAttachments) {
        this.messageAttachments = messageAttachments;
    }

    public List<ApiMessageCipher> getMessageCiphers() {
        return messageCiphers;
    }

    public void setMessageCiphers(List<ApiMessageCipher> messageCiphers) {
        this.messageCiphers = messageCiphers;
    }

    public List<ApiMessageRecipient> getMessageRecipients() {
        return messageRecipients;
    }

    public void setMessageRecipients(List<ApiMessageRecipient> messageRecipients) {
        this.messageRecipients = messageRecipients;
    }

    public List<ApiMessageMention> getMessageMentions() {
        return messageMentions;
    }

    public void setMessageMentions(List<ApiMessageMention> messageMentions) {
        this.messageMentions = messageMentions;
    }

    public List<ApiOrganization> getOrganizations() {
        return organizations;
    }

    public void setOrganizations(List<ApiOrganization> organizations) {
        this.organizations = organizations;
    }

    public List<ApiOrgUnit> getOrgUnits() {
        return orgUnits;
    }

    public void setOrgUnits(List<ApiOrgUnit> orgUnits) {
        this.orgUnits = orgUnits;
    }

    /**
     * The getter and setter for signupConfigs sit out of field order, but each is a plain
     * pass-through like the rest.
     */
    public List<ApiSignupConfig> getSignupConfigs() {
        return signupConfigs;
    }

    public void setSignupConfigs(List<ApiSignupConfig> signupConfigs) {
        this.signupConfigs = signupConfigs;
    }

    public List<ApiOrgGroup> getOrgGroups() {
        return orgGroups;
    }

    public void setOrgGroups(List<ApiOrgGroup> orgGroups) {
        this.orgGroups = orgGroups;
    }

    public List<ApiOrgPerson> getOrgPersons() {
        return orgPersons;
    }

    public void setOrgPersons(List<ApiOrgPerson> orgPersons) {
        this.orgPersons = orgPersons;
    }

    public List<ApiOrgAuditAssignment> getOrgAuditAssignments() {
        return orgAuditAssignments;
    }

    public void setOrgAuditAssignments(List<ApiOrgAuditAssignment> orgAuditAssignments) {
        this.orgAuditAssignments = orgAuditAssignments;
    }

    public List<ApiOrgEnrollment> getOrgEnrollments() {
        return orgEnrollments;
    }

    public void setOrgEnrollments(List<ApiOrgEnrollment> orgEnrollments) {
        this.orgEnrollments = orgEnrollments;
    }

    public List<ApiPolicyStatement> getPolicyStatements() {
        return policyStatements;
    }

    public void setPolicyStatements(List<ApiPolicyStatement> policyStatements) {
        this.policyStatements = policyStatements;
    }

    public List<ApiTag> getTags() {
        return tags;
    }

    public void setTags(List<ApiTag> tags) {
        this.tags = tags;
    }

    /**
     * Holds the users that findUserById checks before it falls back to contact users.
     */
    public List<ApiUser> getUsers() {
        return users;
    }

    public void setUsers(List<ApiUser> users) {
        this.users = users;
    }

    /**
     * Returns the field through this, which is the same as the unqualified reads in the other
     * getters.
     */
    public List<ApiConferenceCaller> getConferenceCallers() {
        return this.conferenceCallers;
    }

    public void setConferenceCallers(List<ApiConferenceCaller> conferenceCallers) {
        this.conferenceCallers = conferenceCallers;
    }

    public List<ApiConferenceCall> getConferenceCalls() {
        return this.conferenceCalls;
    }

    public void setConferenceCalls(List<ApiConferenceCall> conferenceCalls) {
        this.conferenceCalls = conferenceCalls;
    }

    public List<ApiConferenceUser> getConferenceUsers() {
        return this.conferenceUsers;
    }

    public void setConferenceUsers(List<ApiConferenceUser> conferenceUsers) {
        this.conferenceUsers = conferenceUsers;
    }

    /**
     * The getter is named getWsSettings, while the append method spells the type prefix as
     * appendWSSettings.
     */
    public List<ApiWSSettings> getWsSettings() {
        return wsSettings;
    }

    public void setWsSettings(List<ApiWSSettings> wsSettings) {
        this.wsSettings = wsSettings;
    }

    public List<ApiTurnSettings> getTurnSettings() {
        return turnSettings;
    }

    public void setTurnSettings(List<ApiTurnSettings> turnSettings) {
        this.turnSettings = turnSettings;
    }

    public List<ApiXmppUserAgentDefaults> getXmppUserAgentDefaults() {
        return xmppUserAgentDefaults;
    }

    public void setXmppUserAgentDefaults(List<ApiXmppUserAgentDefaults> xmppUserAgentDefaults) {
        this.xmppUserAgentDefaults = xmppUserAgentDefaults;
    }

    public List<ApiXmppUserAgentCredentials> getXmppUserAgentCredentials() {
        return xmppUserAgentCredentials;
    }

    public void setXmppUserAgentCredentials(List<ApiXmppUserAgentCredentials> xmppUserAgentCredentials) {
        this.xmppUserAgentCredentials = xmppUserAgentCredentials;
    }

    public List<ApiSipUserAgentDefaults> getSipUserAgentDefaults() {
        return sipUserAgentDefaults;
    }

    public void setSipUserAgentDefaults(List<ApiSipUserAgentDefaults> sipUserAgentDefaults) {
        this.sipUserAgentDefaults = sipUserAgentDefaults;
    }

    public List<ApiSipUserAgentCredentials> getSipUserAgentCredentials() {
        return sipUserAgentCredentials;
    }

    public void setSipUserAgentCredentials(List<ApiSipUserAgentCredentials> sipUserAgentCredentials) {
        this.sipUserAgentCredentials = sipUserAgentCredentials;
    }

    public List<ApiProviderAccess> getProviderAccess() {
        return providerAccess;
    }

    /**
     * Stores the reference as given, as every other list setter does.
     */
    public void setProviderAccess(List<ApiProviderAccess> providerAccess) {
        this.providerAccess = providerAccess;
    }

    /**
     * Concatenates the given avatars onto this change set's list and returns the resulting list. A
     * null or empty argument changes nothing, so a null field stays null. For example, with a
     * field of [a] and input [b, c], the field becomes [a, b, c]. With a null field and input [b],
     * a new list [b] is created. With input null, the field and the return value stay as they
     * were, possibly null. Duplicates are not filtered.
     */
    public List<ApiAvatar> appendAvatars(List<ApiAvatar> avatars) {
        if (avatars != null && !avatars.isEmpty()) {
            // The list is created only when there is something to add. That keeps an absent list
            // null, so NON_NULL still omits it from JSON and nothing is written as an empty array.
            if (this.avatars == null) {
                this.avatars = new ArrayList<ApiAvatar>();
            }
            // addAll copies the element references into this list. The items themselves are shared
            // with the caller's list, not cloned.
            this.avatars.addAll(avatars);
        }
        // The return goes through the getter, so it may be null when the argument was null or
        // empty and no list existed before.
        return this.getAvatars();
    }

    /**
     * Same pattern as appendAvatars: skip on null or empty input, create the list lazily, then add
     * to the end in the argument's order.
     */
    public List<ApiAuditor> appendAuditors(List<ApiAuditor> auditors) {
        if (auditors != null && !auditors.isEmpty()) {
            if (this.auditors == null) {
                this.auditors = new ArrayList<ApiAuditor>();
            }
            this.auditors.addAll(auditors);
        }
        return this.getAuditors();
    }

    /**
     * Clients appended here are what findClientById and findClientsByDeviceId will see. The same
     * id can appear more than once after repeated appends, and the lookup returns the first.
     */
    public List<ApiClient> appendClients(List<ApiClient> clients) {
        if (clients != null && !clients.isEmpty()) {
            if (this.clients == null) {
                this.clients = new ArrayList<ApiClient>();
            }
            this.clients.addAll(clients);
        }
        return this.getClients();
    }

    /**
     * Appending contacts does not deduplicate by id. Only addOrReplaceContact replaces an existing
     * contact with the same id.
     */
    public List<ApiContact> appendContacts(List<ApiContact> contacts) {
        if (contacts != null && !contacts.isEmpty()) {
            if (this.contacts == null) {
                this.contacts = new ArrayList<ApiContact>();
            }
            this.contacts.addAll(contacts);
        }
        return this.getContacts();
    }

    /**
     * Adds to contactEmails even though the parameter is named emails.
     */
    public List<ApiContactEmail> appendContactEmails(List<ApiContactEmail> emails) {
        if (emails != null && !emails.isEmpty()) {
            if (this.contactEmails == null) {
                this.contactEmails = new ArrayList<ApiContactEmail>();
            }
            this.contactEmails.addAll(emails);
        }
        return this.getContactEmails();
    }

    /**
     * Adds to contactPhones. Null or empty input leaves the field untouched.
     */
    public List<ApiContactPhone> appendContactPhones(List<ApiContactPhone> phones) {
        if (phones != null && !phones.isEmpty()) {
            if (this.contactPhones == null) {
                this.contactPhones = new ArrayList<ApiContactPhone>();
            }
            this.contactPhones.addAll(phones);
        }
        return this.getContactPhones();
    }

    /**
     * Conversations are only concatenated here. addOrReplaceConversation is the path that keeps
     * ids unique.
     */
    public List<ApiConversation> appendConversations(List<ApiConversation> conversations) {
        if (conversations != null && !conversations.isEmpty()) {
            if (this.conversations == null) {
                this.conversations = new ArrayList<ApiConversation>();
            }
            this.conversations.addAll(conversations);
        }
        return this.getConversations();
    }

    public List<ApiConversationGroup> appendConversationGroups(List<ApiConversationGroup> conversationGroups) {
        if (conversationGroups != null && !conversationGroups.isEmpty()) {
            if (this.conversationGroups == null) {
                this.conversationGroups = new ArrayList<ApiConversationGroup>();
            }
            this.conversationGroups.addAll(conversationGroups);
        }
        return this.getConversationGroups();
    }

    public List<ApiConversationMember> appendConversationMembers(List<ApiConversationMember> conversationMembers) {
        if (conversationMembers != null && !conversationMembers.isEmpty()) {
            if (this.conversationMembers == null) {
                this.conversationMembers = new ArrayList<ApiConversationMember>();
            }
            this.conversationMembers.addAll(conversationMembers);
        }
        return this.getConversationMembers();
    }

    /**
     * Existing devices keep their positions, and new ones follow in the argument's order.
     */
    public List<ApiDevice> appendDevices(List<ApiDevice> devices) {
        if (devices != null && !devices.isEmpty()) {
            if (this.devices == null) {
                this.devices = new ArrayList<ApiDevice>();
            }
            this.devices.addAll(devices);
        }
        return this.getDevices();
    }

    public List<ApiGroup> appendGroups(List<ApiGroup> groups) {
        if (groups != null && !groups.isEmpty()) {
            if (this.groups == null) {
                this.groups = new ArrayList<ApiGroup>();
            }
            this.groups.addAll(groups);
        }
        return this.getGroups();
    }

    public List<ApiGroupMember> appendGroupMembers(List<ApiGroupMember> groupMembers) {
        if (groupMembers != null && !groupMembers.isEmpty()) {
            if (this.groupMembers == null) {
                this.groupMembers = new ArrayList<ApiGroupMember>();
            }
            this.groupMembers.addAll(groupMembers);
        }
        return this.getGroupMembers();
    }

    public List<ApiInvite> appendInvites(List<ApiInvite> invites) {
        if (invites != null && !invites.isEmpty()) {
            if (this.invites == null) {
                this.invites = new ArrayList<ApiInvite>();
            }
            this.invites.addAll(invites);
        }
        return this.getInvites();
    }

    /**
     * Same lazy-create-and-concatenate rule. The argument list itself is not stored, only its
     * elements.
     */
    public List<ApiKey> appendKeys(List<ApiKey> keys) {
        if (keys != null && !keys.isEmpty()) {
            if (this.keys == null) {
                this.keys = new ArrayList<ApiKey>();
            }
            this.keys.addAll(keys);
        }
        return this.getKeys();
    }

    public List<ApiManagementAction> appendManagementActions(List<ApiManagementAction> managementActions) {
        if (managementActions != null && !managementActions.isEmpty()) {
            if (this.managementActions == null) {
                this.managementActions = new ArrayList<ApiManagementAction>();
            }
            this.managementActions.addAll(managementActions);
        }
        return this.getManagementActions();
    }


    /**
     * Messages appended repeatedly with the same id all stay in the list. findMessageById returns
     * the earliest of them.
     */
    public List<ApiMessage> appendMessages(List<ApiMessage> messages) {
        if (messages != null && !messages.isEmpty()) {
            if (this.messages == null) {
                this.messages = new ArrayList<ApiMessage>();
            }
            this.messages.addAll(messages);
        }
        return this.getMessages();
    }

    /**
     * The parameter is named attachments but the target is messageAttachments.
     */
    public List<ApiMessageAttachment> appendMessageAttachments(List<ApiMessageAttachment> attachments) {
        if (attachments != null && !attachments.isEmpty()) {
            if (this.messageAttachments == null) {
                this.messageAttachments = new ArrayList<ApiMessageAttachment>();
            }
            this.messageAttachments.addAll(attachments);
        }
        return this.getMessageAttachments();
    }

    /**
     * Adds to messageCiphers, read and written as message_ciphers.
     */
    public List<ApiMessageCipher> appendMessageCiphers(List<ApiMessageCipher> ciphers) {
        if (ciphers != null && !ciphers.isEmpty()) {
            if (this.messageCiphers == null) {
                this.messageCiphers = new ArrayList<ApiMessageCipher>();
            }
            this.messageCiphers.addAll(ciphers);
        }
        return this.getMessageCiphers();
    }

    /**
     * Adds to messageRecipients. append calls this before the mention, cipher and attachment
     * appends, but each field is independent, so the call order does not change any list.
     */
    public List<ApiMessageRecipient> appendMessageRecipients(List<ApiMessageRecipient> recipients) {
        if (recipients != null && !recipients.isEmpty()) {
            if (this.messageRecipients == null) {
                this.messageRecipients = new ArrayList<ApiMessageRecipient>();
            }
            this.messageRecipients.addAll(recipients);
        }
        return this.getMessageRecipients();
    }

    /**
     * Adds to messageMentions, read and written as message_mentions.
     */
    public List<ApiMessageMention> appendMessageMentions(List<ApiMessageMention> mentions) {
        if (mentions != null && !mentions.isEmpty()) {
            if (this.messageMentions == null) {
                this.messageMentions = new ArrayList<ApiMessageMention>();
            }
            this.messageMentions.addAll(mentions);
        }
        return this.getMessageMentions();
    }

    public List<ApiOrganization> appendOrganizations(List<ApiOrganization> organizations) {
        if (organizations != null && !organizations.isEmpty()) {
            if (this.organizations == null) {
                this.organizations = new ArrayList<ApiOrganization>();
            }
            this.organizations.addAll(organizations);
        }
        return this.getOrganizations();
    }

    public List<ApiOrgUnit> appendOrgUnits(List<ApiOrgUnit> orgUnits) {
        if (orgUnits != null && !orgUnits.isEmpty()) {
            if (this.orgUnits == null) {
                this.orgUnits = new ArrayList<ApiOrgUnit>();
            }
            this.orgUnits.addAll(orgUnits);
        }
        return this.getOrgUnits();
    }

    public List<ApiOrgGroup> appendOrgGroups(List<ApiOrgGroup> orgGroups) {
        if (orgGroups != null && !orgGroups.isEmpty()) {
            if (this.orgGroups == null) {
                this.orgGroups = new ArrayList<ApiOrgGroup>();
            }
            this.orgGroups.addAll(orgGroups);
        }
        return this.getOrgGroups();
    }

    public List<ApiOrgPerson> appendOrgPersons(List<ApiOrgPerson> orgPersons) {
        if (orgPersons != null && !orgPersons.isEmpty()) {
            if (this.orgPersons == null) {
                this.orgPersons = new ArrayList<ApiOrgPerson>();
            }
            this.orgPersons.addAll(orgPersons);
        }
        return this.getOrgPersons();
    }

    /**
     * The append methods for org enrollments and audit assignments appear in the opposite order to
     * their fields. Each touches only its own list.
     */
    public List<ApiOrgEnrollment> appendOrgEnrollments(List<ApiOrgEnrollment> orgEnrollments) {
        if (orgEnrollments != null && !orgEnrollments.isEmpty()) {
            if (this.orgEnrollments == null) {
                this.orgEnrollments = new ArrayList<ApiOrgEnrollment>();
            }
            this.orgEnrollments.addAll(orgEnrollments);
        }
        return this.getOrgEnrollments();
    }

    public List<ApiOrgAuditAssignment> appendOrgAuditAssignments(List<ApiOrgAuditAssignment> orgAuditAssignments) {
        if (orgAuditAssignments != null && !orgAuditAssignments.isEmpty()) {
            if (this.orgAuditAssignments == null) {
                this.orgAuditAssignments = new ArrayList<ApiOrgAuditAssignment>();
            }
            this.orgAuditAssignments.addAll(orgAuditAssignments);
        }
        return this.getOrgAuditAssignments();
    }

    public List<ApiPolicyStatement> appendPolicyStatements(List<ApiPolicyStatement> policyStatements) {
        if (policyStatements != null && !policyStatements.isEmpty()) {
            if (this.policyStatements == null) {
                this.policyStatements = new ArrayList<ApiPolicyStatement>();
            }
            this.policyStatements.addAll(policyStatements);
        }
        return this.getPolicyStatements();
    }

    public List<ApiSignupConfig> appendSignupConfigs(List<ApiSignupConfig> signupConfigs) {
        if (signupConfigs != null && !signupConfigs.isEmpty()) {
            if (this.signupConfigs == null) {
                this.signupConfigs = new ArrayList<ApiSignupConfig>();
            }
            this.signupConfigs.addAll(signupConfigs);
        }
        return this.getSignupConfigs();
    }

    public List<ApiTag> appendTags(List<ApiTag> tags) {
        if (tags != null && !tags.isEmpty()) {
            if (this.tags == null) {
                this.tags = new ArrayList<ApiTag>();
            }
            this.tags.addAll(tags);
        }
        return this.getTags();
    }

    public List<ApiUser> appendUsers(List<ApiUser> users) {
        if (users != null && !users.isEmpty()) {
            if (this.users == null) {
                this.users = new ArrayList<ApiUser>();
            }
            this.users.addAll(users);
        }
        return this.getUsers();
    }

    /**
     * The diamond operator infers the same element type as the explicitly typed lists in the
     * neighbouring methods.
     */
    public List<ApiConferenceCaller> appendConferenceCallers(List<ApiConferenceCaller> conferenceCallers) {
        if (conferenceCallers != null && !conferenceCallers.isEmpty()) {
            if (this.conferenceCallers == null) {
                this.conferenceCallers = new ArrayList<>();
            }
            this.conferenceCallers.addAll(conferenceCallers);
        }
        return this.getConferenceCallers();
    }

    public List<ApiConferenceCall> appendConferenceCalls(List<ApiConferenceCall> conferenceCalls) {
        if (conferenceCalls != null && !conferenceCalls.isEmpty()) {
            if (this.conferenceCalls == null) {
                this.conferenceCalls = new ArrayList<>();
            }
            this.conferenceCalls.addAll(conferenceCalls);
        }
        return this.getConferenceCalls();
    }

    public List<ApiConferenceUser> appendConferenceUsers(List<ApiConferenceUser> conferenceUsers) {
        if (conferenceUsers != null && !conferenceUsers.isEmpty()) {
            if (this.conferenceUsers == null) {
                this.conferenceUsers = new ArrayList<>();
            }
            this.conferenceUsers.addAll(conferenceUsers);
        }
        return this.getConferenceUsers();
    }

    /**
     * Note the WS capitalization. append(ApiSyncChangeSet) calls it by this name while reading the
     * source through getWsSettings.
     */
    public List<ApiWSSettings> appendWSSettings(List<ApiWSSettings> wsSettings) {
        if (wsSettings != null && !wsSettings.isEmpty()) {
            if (this.wsSettings == null) {
                this.wsSettings = new ArrayList<ApiWSSettings>();
            }
            this.wsSettings.addAll(wsSettings);
        }
        return this.getWsSettings();
    }

    public List<ApiTurnSettings> appendTurnSettings(List<ApiTurnSettings> turnSettings) {
        if (turnSettings != null && !turnSettings.isEmpty()) {
            if (this.turnSettings == null) {
                this.turnSettings = new ArrayList<ApiTurnSettings>();
            }
            this.turnSettings.addAll(turnSettings);
        }
        return this.getTurnSettings();
    }

    public List<ApiXmppUserAgentDefaults> appendXmppUserAgentDefaults(List<ApiXmppUserAgentDefaults> xmppUserAgentDefaults) {
        if (xmppUserAgentDefaults != null && !xmppUserAgentDefaults.isEmpty()) {
            if (this.xmppUserAgentDefaults == null) {
                this.xmppUserAgentDefaults = new ArrayList<ApiXmppUserAgentDefaults>();
            }
            this.xmppUserAgentDefaults.addAll(xmppUserAgentDefaults);
        }
        return this.getXmppUserAgentDefaults();
    }

    public List<ApiXmppUserAgentCredentials> appendXmppUserAgentCredentials(List<ApiXmppUserAgentCredentials> xmppUserAgentCredentials) {
        if (xmppUserAgentCredentials != null && !xmppUserAgentCredentials.isEmpty()) {
            if (this.xmppUserAgentCredentials == null) {
                this.xmppUserAgentCredentials = new ArrayList<ApiXmppUserAgentCredentials>();
            }
            this.xmppUserAgentCredentials.addAll(xmppUserAgentCredentials);
        }
        return this.getXmppUserAgentCredentials();
    }

    public List<ApiSipUserAgentDefaults> appendSipUserAgentDefaults(List<ApiSipUserAgentDefaults> sipUserAgentDefaults) {
        if (sipUserAgentDefaults != null && !sipUserAgentDefaults.isEmpty()) {
            if (this.sipUserAgentDefaults == null) {
                this.sipUserAgentDefaults = new ArrayList<ApiSipUserAgentDefaults>();
            }
            this.sipUserAgentDefaults.addAll(sipUserAgentDefaults);
        }
        return this.getSipUserAgentDefaults();
    }

    public List<ApiSipUserAgentCredentials> appendSipUserAgentCredentials(List<ApiSipUserAgentCredentials> sipUserAgentCredentials) {
        if (sipUserAgentCredentials != null && !sipUserAgentCredentials.isEmpty()) {
            if (this.sipUserAgentCredentials == null) {
                this.sipUserAgentCredentials = new ArrayList<ApiSipUserAgentCredentials>();
            }
            this.sipUserAgentCredentials.addAll(sipUserAgentCredentials);
        }
        return this.getSipUserAgentCredentials();
    }

    /**
     * Last per-field append. append calls it at the end of its sequence.
     */
    public List<ApiProviderAccess> appendProviderAccess(List<ApiProviderAccess> providerAccess) {
        if (providerAccess != null && !providerAccess.isEmpty()) {
            if (this.providerAccess == null) {
                this.providerAccess = new ArrayList<ApiProviderAccess>();
            }
            this.providerAccess.addAll(providerAccess);
        }
        return this.getProviderAccess();
    }

    /**
     * Merges another change set into this one. A non-null profile from the argument replaces this
     * one, and every list from the argument is concatenated after this instance's list through the
     * matching append method. The event type is not copied. For example, if this holds users [u1]
     * and no profile, and the argument holds users [u2] and profile p, the result holds users [u1,
     * u2] and profile p. The argument is only read, but its element objects become shared between
     * both change sets.
     */
    public void append(ApiSyncChangeSet changeSet) {
        // A null argument is a no-op, so callers can fold in optional batches without checking
        // first.
        if (changeSet == null)
            return;

        // The last non-null profile wins. An argument without a profile leaves the current one in
        // place rather than clearing it.
        if (changeSet.getProfile() != null)
            this.profile = changeSet.getProfile();

        // Each call skips lists that are null or empty in the argument, so absent fields in the
        // incoming batch never create empty lists here.
        this.appendAuditors(changeSet.getAuditors());
        this.appendAvatars(changeSet.getAvatars());
        this.appendClients(changeSet.getClients());
        this.appendContacts(changeSet.getContacts());
        this.appendContactEmails(changeSet.getContactEmails());
        this.appendContactPhones(changeSet.getContactPhones());
        this.appendConversations(changeSet.getConversations());
        this.appendConversationGroups(changeSet.getConversationGroups());
        this.appendConversationMembers(changeSet.getConversationMembers());
        this.appendDevices(changeSet.getDevices());
        this.appendGroups(changeSet.getGroups());
        this.appendGroupMembers(changeSet.getGroupMembers());
        this.appendInvites(changeSet.getInvites());
        this.appendKeys(changeSet.getKeys());
        this.appendManagementActions(changeSet.getManagementActions());
        // Messages are appended before their recipients, mentions, ciphers and attachments. Since
        // each call writes a separate field, reordering these lines would not change the outcome.
        this.appendMessages(changeSet.getMessages());
        this.appendMessageRecipients(changeSet.getMessageRecipients());
        this.appendMessageMentions(changeSet.getMessageMentions());
        this.appendMessageCiphers(changeSet.getMessageCiphers());
        this.appendMessageAttachments(changeSet.getMessageAttachments());
        this.appendOrganizations(changeSet.getOrganizations());
        this.appendOrgUnits(changeSet.getOrgUnits());
        this.appendOrgGroups(changeSet.getOrgGroups());
        this.appendOrgPersons(changeSet.getOrgPersons());
        this.appendOrgAuditAssignments(changeSet.getOrgAuditAssignments());
        this.appendOrgEnrollments(changeSet.getOrgEnrollments());
        this.appendPolicyStatements(changeSet.getPolicyStatements());
        this.appendSignupConfigs(changeSet.getSignupConfigs());
        this.appendTags(changeSet.getTags());
        this.appendUsers(changeSet.getUsers());
        this.appendConferenceCallers(changeSet.getConferenceCallers());
        this.appendConferenceCalls(changeSet.getConferenceCalls());
        this.appendConferenceUsers(changeSet.getConferenceUsers());
        this.appendWSSettings(changeSet.getWsSettings());
        this.appendTurnSettings(changeSet.getTurnSettings());
        this.appendXmppUserAgentDefaults(changeSet.getXmppUserAgentDefaults());
        this.appendXmppUserAgentCredentials(changeSet.getXmppUserAgentCredentials());
        this.appendSipUserAgentDefaults(changeSet.getSipUserAgentDefaults());
        this.appendSipUserAgentCredentials(changeSet.getSipUserAgentCredentials());
        this.appendProviderAccess(changeSet.getProviderAccess());
    }

    /**
     * JsonIgnore stops Jackson from treating this boolean isX method as a property named empty,
     * which would otherwise be written into the JSON.
     */
    @JsonIgnore
    public boolean isEmpty() {
        // True only when there is no profile and every list is null or has no elements. The event
        // type is not checked, so a change set with only an event type still counts as empty.
        // Checks return false at the first content found, in a different order from the field
        // declarations, which does not affect the result.
        if (this.profile != null)
            return false;

        // A list that exists but holds no elements counts the same as a null list.
        if (this.avatars != null && !this.avatars.isEmpty())
            return false;

        if (this.auditors != null && !this.auditors.isEmpty())
            return false;

        if (this.clients != null && !this.clients.isEmpty())
            return false;

        if (this.contacts != null && !this.contacts.isEmpty())
            return false;

        if (this.contactEmails != null && !this.contactEmails.isEmpty())
            return false;

        if (this.contactPhones != null && !this.contactPhones.isEmpty())
            return false;

        if (this.conversations != null && !this.conversations.isEmpty())
            return false;

        if (this.conversationGroups != null && !this.conversationGroups.isEmpty())
            return false;

        if (this.conversationMembers != null && !this.conversationMembers.isEmpty())
            return false;

        if (this.devices != null && !this.devices.isEmpty())
            return false;

        if (this.groups != null && !this.groups.isEmpty())
            return false;

        if (this.groupMembers != null && !this.groupMembers.isEmpty())
            return false;

        if (this.invites != null && !this.invites.isEmpty())
            return false;

        if (this.keys != null && !this.keys.isEmpty())
            return false;

        if (this.managementActions != null && !this.managementActions.isEmpty())
            return false;

        if (this.messages != null && !this.messages.isEmpty())
            return false;

        if (this.messageAttachments != null && !this.messageAttachments.isEmpty())
            return false;

        if (this.messageCiphers != null && !this.messageCiphers.isEmpty())
            return false;

        if (this.messageRecipients != null && !this.messageRecipients.isEmpty())
            return false;

        if (this.messageMentions != null && !this.messageMentions.isEmpty())
            return false;

        if (this.organizations != null && !this.organizations.isEmpty())
            return false;

        if (this.orgUnits != null && !this.orgUnits.isEmpty())
            return false;

        if (this.orgGroups != null && !this.orgGroups.isEmpty())
            return false;

        if (this.orgPersons != null && !this.orgPersons.isEmpty())
            return false;

        if (this.orgAuditAssignments != null && !this.orgAuditAssignments.isEmpty())
            return false;

        if (this.orgEnrollments != null && !this.orgEnrollments.isEmpty())
            return false;

        if (this.policyStatements != null && !this.policyStatements.isEmpty())
            return false;

        if (this.signupConfigs != null && !this.signupConfigs.isEmpty())
            return false;

        if (this.tags != null && !this.tags.isEmpty())
            return false;

        // From here on the checks use braces, but the rule is unchanged: any non-empty list makes
        // the whole change set non-empty.
        if (this.users != null && !this.users.isEmpty()) {
            return false;
        }

        if (this.conferenceCallers != null && !this.conferenceCallers.isEmpty()) {
            return false;
        }

        if (this.conferenceCalls != null && !this.conferenceCalls.isEmpty()) {
            return false;
        }

        if (this.conferenceUsers != null && !this.conferenceUsers.isEmpty()) {
            return false;
        }

        if (this.wsSettings != null && !this.wsSettings.isEmpty()) {
            return false;
        }

        if (this.turnSettings != null && !this.turnSettings.isEmpty()) {
            return false;
        }

        if (this.xmppUserAgentDefaults != null && !this.xmppUserAgentDefaults.isEmpty()) {
            return false;
        }

        if (this.xmppUserAgentCredentials != null && !this.xmppUserAgentCredentials.isEmpty()) {
            return false;
        }

        if (this.sipUserAgentDefaults != null && !this.sipUserAgentDefaults.isEmpty()) {
            return false;
        }

        if (this.sipUserAgentCredentials != null && !this.sipUserAgentCredentials.isEmpty()) {
            return false;
        }

        // The last list is checked by returning the empty test directly, so the method returns
        // true only if every earlier check fell through.
        return this.providerAccess == null || this.providerAccess.isEmpty();
    }

    /**
     * Adds this change set's parts to the caller's list, in a fixed order: first whatever the
     * superclass collects, then the profile through the single-entity helper, then each list in
     * field order. The caller owns the list, and this method only adds to it. How the helpers
     * treat null values or nested entities is decided in ApiEntity.
     */
    @Override
    public void collectEntities(List<ApiEntity> entities) {
        // The superclass runs first, so its entities come before the profile and list entries in
        // the result.
        super.collectEntities(entities);
        // The profile is a single object, so it goes through collectEntity rather than the list
        // helper.
        ApiEntity.collectEntity(entities, profile);
        ApiEntity.collectEntities(entities, avatars);
        ApiEntity.collectEntities(entities, auditors);
        ApiEntity.collectEntities(entities, clients);
        ApiEntity.collectEntities(entities, contacts);
        ApiEntity.collectEntities(entities, contactEmails);
        ApiEntity.collectEntities(entities, contactPhones);
        ApiEntity.collectEntities(entities, conversations);
        ApiEntity.collectEntities(entities, conversationGroups);
        ApiEntity.collectEntities(entities, conversationMembers);
        ApiEntity.collectEntities(entities, devices);
        ApiEntity.collectEntities(entities, groups);
        ApiEntity.collectEntities(entities, groupMembers);
        ApiEntity.collectEntities(entities, invites);
        ApiEntity.collectEntities(entities, keys);
        ApiEntity.collectEntities(entities, managementActions);
        ApiEntity.collectEntities(entities, messages);
        ApiEntity.collectEntities(entities, messageAttachments);
        ApiEntity.collectEntities(entities, messageCiphers);
        ApiEntity.collectEntities(entities, messageRecipients);
        ApiEntity.collectEntities(entities, messageMentions);
        ApiEntity.collectEntities(entities, organizations);
        ApiEntity.collectEntities(entities, orgUnits);
        ApiEntity.collectEntities(entities, orgGroups);
        ApiEntity.collectEntities(entities, orgPersons);
        ApiEntity.collectEntities(entities, orgAuditAssignments);
        ApiEntity.collectEntities(entities, orgEnrollments);
        ApiEntity.collectEntities(entities, policyStatements);
        ApiEntity.collectEntities(entities, signupConfigs);
        ApiEntity.collectEntities(entities, tags);
        ApiEntity.collectEntities(entities, users);
        ApiEntity.collectEntities(entities, conferenceCallers);
        ApiEntity.collectEntities(entities, conferenceCalls);
        ApiEntity.collectEntities(entities, conferenceUsers);
        ApiEntity.collectEntities(entities, wsSettings);
        ApiEntity.collectEntities(entities, turnSettings);
        ApiEntity.collectEntities(entities, xmppUserAgentDefaults);
        ApiEntity.collectEntities(entities, xmppUserAgentCredentials);
        ApiEntity.collectEntities(entities, sipUserAgentDefaults);
        ApiEntity.collectEntities(entities, sipUserAgentCredentials);
        ApiEntity.collectEntities(entities, providerAccess);
    }

    /**
     * Builds a fresh map from each entity's ref to every entity carrying that ref, across all
     * lists in field order. Several entities can share a ref, even from different types, and each
     * of them lands under the same key. For example, a contact and a user both with ref r1 give
     * the key r1 the list [contact, user], because contacts are scanned before users. The profile
     * is not indexed. The result is new on each call and can be passed to copyFromRef.
     */
    public MultiValueMap<String, ApiEntity> refsToEntities() {
        // LinkedMultiValueMap keeps keys in first-insertion order and keeps each key's values in
        // the order they were added.
        MultiValueMap<String, ApiEntity> refs = new LinkedMultiValueMap<String, ApiEntity>();

        // The call order fixes the order of values under a shared ref. Moving a line changes which
        // entity comes first for that key.
        refsToEntities(this.avatars, refs);
        refsToEntities(this.auditors, refs);
        refsToEntities(this.clients, refs);
        refsToEntities(this.contacts, refs);
        refsToEntities(this.contactEmails, refs);
        refsToEntities(this.contactPhones, refs);
        refsToEntities(this.conversations, refs);
        refsToEntities(this.conversationGroups, refs);
        refsToEntities(this.conversationMembers, refs);
        refsToEntities(this.devices, refs);
        refsToEntities(this.groups, refs);
        refsToEntities(this.groupMembers, refs);
        refsToEntities(this.invites, refs);
        refsToEntities(this.keys, refs);
        refsToEntities(this.managementActions, refs);
        refsToEntities(this.messages, refs);
        refsToEntities(this.messageAttachments, refs);
        refsToEntities(this.messageCiphers, refs);
        refsToEntities(this.messageRecipients, refs);
        refsToEntities(this.messageMentions, refs);
        refsToEntities(this.organizations, refs);
        refsToEntities(this.orgUnits, refs);
        refsToEntities(this.orgGroups, refs);
        refsToEntities(this.orgPersons, refs);
        refsToEntities(this.orgAuditAssignments, refs);
        refsToEntities(this.orgEnrollments, refs);
        refsToEntities(this.policyStatements, refs);
        refsToEntities(this.signupConfigs, refs);
        refsToEntities(this.tags, refs);
        refsToEntities(this.users, refs);
        refsToEntities(this.conferenceCallers, refs);
        refsToEntities(this.conferenceCalls, refs);
        refsToEntities(this.conferenceUsers, refs);
        refsToEntities(this.wsSettings, refs);
        refsToEntities(this.turnSettings, refs);
        refsToEntities(this.xmppUserAgentDefaults, refs);
        refsToEntities(this.xmppUserAgentCredentials, refs);
        refsToEntities(this.sipUserAgentDefaults, refs);
        refsToEntities(this.sipUserAgentCredentials, refs);
        refsToEntities(this.providerAccess, refs);

        return refs;
    }

    /**
     * Adds every entity from one list whose ref is non-null to the map. A null list adds nothing.
     * Entities with a null ref are skipped rather than indexed under a null key. Each element is
     * dereferenced, so the lists must not hold null elements.
     */
    private void refsToEntities(Iterable<? extends ApiEntity> values, MultiValueMap<String, ApiEntity> refs) {
        if (values != null) {
            for (ApiEntity entity : values) {
                // The ref is read twice, once for the test and once as the key, so getRef must
                // give the same value on both calls.
                if (entity.getRef() != null)
                    refs.add(entity.getRef(), entity);
            }
        }
    }

    /**
     * Runs the superclass step every time. The lists are passed to ApiEntity.copyFromRefs only
     * when setRefs is true, and then always with true, so a false flag stops at the superclass
     * step and leaves the lists untouched. The profile is not handed to any helper here. What
     * copying from a ref does to each entity is decided in ApiEntity.
     */
    @Override
    public void copyFromRef(MultiValueMap<String, ApiEntity> refs, boolean setRefs) {
        super.copyFromRef(refs, setRefs);

        if (setRefs) {
            // Each list, null or not, is handed straight to the helper. The helper decides how to
            // treat null lists and entities whose ref has no match in the map.
            ApiEntity.copyFromRefs(avatars, refs, true);
            ApiEntity.copyFromRefs(auditors, refs, true);
            ApiEntity.copyFromRefs(clients, refs, true);
            ApiEntity.copyFromRefs(contacts, refs, true);
            ApiEntity.copyFromRefs(contactEmails, refs, true);
            ApiEntity.copyFromRefs(contactPhones, refs, true);
            ApiEntity.copyFromRefs(conversations, refs, true);
            ApiEntity.copyFromRefs(conversationGroups, refs, true);
            ApiEntity.copyFromRefs(conversationMembers, refs, true);
            ApiEntity.copyFromRefs(devices, refs, true);
            ApiEntity.copyFromRefs(groups, refs, true);
            ApiEntity.copyFromRefs(groupMembers, refs, true);
            ApiEntity.copyFromRefs(invites, refs, true);
            ApiEntity.copyFromRefs(keys, refs, true);
            ApiEntity.copyFromRefs(managementActions, refs, true);
            ApiEntity.copyFromRefs(messages, refs, true);
            ApiEntity.copyFromRefs(messageAttachments, refs, true);
            ApiEntity.copyFromRefs(messageCiphers, refs, true);
            ApiEntity.copyFromRefs(messageRecipients, refs, true);
            ApiEntity.copyFromRefs(messageMentions, refs, true);
            ApiEntity.copyFromRefs(organizations, refs, true);
            ApiEntity.copyFromRefs(orgAuditAssignments, refs, true);
            ApiEntity.copyFromRefs(orgPersons, refs, true);
            ApiEntity.copyFromRefs(orgGroups, refs, true);
            ApiEntity.copyFromRefs(orgEnrollments, refs, true);
            ApiEntity.copyFromRefs(orgUnits, refs, true);
            ApiEntity.copyFromRefs(policyStatements, refs, true);
            ApiEntity.copyFromRefs(signupConfigs, refs, true);
            ApiEntity.copyFromRefs(tags, refs, true);
            ApiEntity.copyFromRefs(users, refs, true);
            ApiEntity.copyFromRefs(conferenceCallers, refs, true);
            ApiEntity.copyFromRefs(conferenceCalls, refs, true);
            ApiEntity.copyFromRefs(conferenceUsers, refs, true);
            ApiEntity.copyFromRefs(wsSettings, refs, true);
            ApiEntity.copyFromRefs(turnSettings, refs, true);
            ApiEntity.copyFromRefs(xmppUserAgentDefaults, refs, true);
            ApiEntity.copyFromRefs(xmppUserAgentCredentials, refs, true);
            ApiEntity.copyFromRefs(sipUserAgentDefaults, refs, true);
            ApiEntity.copyFromRefs(sipUserAgentCredentials, refs, true);
            ApiEntity.copyFromRefs(providerAccess, refs, true);
        }
    }


    /**
     * Looks in the users list first, then at the user embedded in each contact, and returns the
     * first user whose non-null id equals the argument. For example, if users holds no id u7 but a
     * contact's user has id u7, that embedded user is returned. A null argument never matches,
     * because equals on a non-null id returns false for null. The result is null when nothing
     * matches.
     */
    public ApiUser findUserById(String id) {
        if (this.users != null) {
            for (ApiUser user : this.users) {
                if (user.getId() != null && user.getId().equals(id)) {
                    return user;
                }
            }
        }

        // Contacts without a user are skipped, and so are embedded users without an id.
        if (this.contacts != null) {
            for (ApiContact contact : this.contacts) {
                if (contact.getUser() != null) {
                    ApiUser user = contact.getUser();
                    if (user.getId() != null && user.getId().equals(id)) {
                        return user;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Linear scan in list order, returning the first contact whose id equals the argument, or
     * null. Contacts with a null id are never matched, so findContactById(null) always returns
     * null.
     */
    public ApiContact findContactById(String id) {
        if (this.contacts != null) {
            for (ApiContact contact : this.contacts) {
                if (contact.getId() != null && contact.getId().equals(id)) {
                    return contact;
                }
            }
        }
        return null;
    }

    /**
     * Collects every contact whose embedded user has the given id, in list order. A new list is
     * built on each call, so the result is never null, may be empty, and can be changed without
     * affecting this change set. The contacts themselves are shared.
     */
    public List<ApiContact> findContactsByUserId(String userId) {
        List<ApiContact> contacts = new ArrayList<ApiContact>();
        if (this.contacts != null) {
            for (ApiContact contact : this.contacts) {
                if (contact.getUser() != null) {
                    // The user is read through the ApiEntity type because only its id is needed
                    // for the comparison.
                    ApiEntity user = contact.getUser();
                    if (user != null && user.getId() != null && user.getId().equals(userId)) {
                        contacts.add(contact);
                    }
                }
            }
        }
        return contacts;
    }

    /**
     * Returns the first device in list order with a matching non-null id. A null list, a null id
     * or no match all give null.
     */
    public ApiDevice findDeviceById(String id) {
        if (this.devices != null) {
            for (ApiDevice device : this.devices) {
                if (device.getId() != null && device.getId().equals(id)) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * Stores the device, replacing an earlier one with the same id, and returns the replaced
     * device or null. For example, with devices [d1 (id A), d2 (id B)], adding d3 with id A
     * removes d1 and gives [d2, d3], with d1 returned. A replaced device moves to the end rather
     * than keeping its place. The argument must be non-null, because its id is read first.
     */
    public ApiDevice addOrReplaceDevice(ApiDevice device) {
        // The list is created even before the lookup, so after this call devices is never null.
        if (this.devices == null) {
            this.devices = new ArrayList<ApiDevice>();
        }
        // A device with a null id finds no previous entry and is simply added, so several null-id
        // devices can pile up.
        ApiDevice previous = this.findDeviceById(device.getId());
        if (previous != null) {
            // List.remove(Object) takes out the first element that equals the found device, using
            // the elements' equals method.
            this.devices.remove(previous);
        }
        this.devices.add(device);
        return previous;
    }

    /**
     * Same first-match-by-id scan as findDeviceById, over the clients list.
     */
    public ApiClient findClientById(String id) {
        if (this.clients != null) {
            for (ApiClient client : this.clients) {
                if (client.getId() != null && client.getId().equals(id)) {
                    return client;
                }
            }
        }
        return null;
    }

    /**
     * Same replace-or-add rule as addOrReplaceDevice. An existing client with the same id is
     * removed, the new one goes to the end, and the old one is returned (null if none). The
     * argument must be non-null.
     */
    public ApiClient addOrReplaceClient(ApiClient client) {
        if (this.clients == null) {
            this.clients = new ArrayList<ApiClient>();
        }
        ApiClient previous = this.findClientById(client.getId());
        if (previous != null) {
            this.clients.remove(previous);
        }
        this.clients.add(client);
        return previous;
    }

    /**
     * Returns a new list of the clients whose device reference has the given non-null id, in list
     * order. Clients without a device, or whose device has no id, are skipped. The result is
     * empty, not null, when nothing matches.
     */
    public List<ApiClient> findClientsByDeviceId(String deviceId) {
        List<ApiClient> clients = new ArrayList<ApiClient>();
        if (this.clients != null) {
            for (ApiClient client : this.clients) {
                ApiEntity device = client.getDevice();
                if (device != null && device.getId() != null && device.getId().equals(deviceId)) {
                    clients.add(client);
                }
            }
        }
        return clients;
    }

    /**
     * Removes an existing contact with the same id, adds the new one at the end of contacts and
     * returns the removed one or null. Contacts with a null id are always added as new entries.
     */
    public ApiContact addOrReplaceContact(ApiContact contact) {
        if (this.contacts == null) {
            this.contacts = new ArrayList<ApiContact>();
        }
        ApiContact previous = this.findContactById(contact.getId());
        if (previous != null) {
            this.contacts.remove(previous);
        }
        this.contacts.add(contact);
        return previous;
    }

    /**
     * First-match lookup by id over conversations. Returns null when the list is null or nothing
     * matches.
     */
    public ApiConversation findConversationById(String id) {
        if (this.conversations != null) {
            for (ApiConversation conversation : this.conversations) {
                if (conversation.getId() != null && conversation.getId().equals(id)) {
                    return conversation;
                }
            }
        }
        return null;
    }

    /**
     * Replace-or-add by id for conversations. Replacing moves the conversation to the end of the
     * list, and the old instance is returned to the caller.
     */
    public ApiConversation addOrReplaceConversation(ApiConversation conversation) {
        if (this.conversations == null) {
            this.conversations = new ArrayList<ApiConversation>();
        }
        ApiConversation previous = this.findConversationById(conversation.getId());
        if (previous != null) {
            this.conversations.remove(previous);
        }
        this.conversations.add(conversation);
        return previous;
    }

    /**
     * Returns the first group in list order with an equal non-null id, or null.
     */
    public ApiGroup findGroupById(String id) {
        if (this.groups != null) {
            for (ApiGroup group : this.groups) {
                if (group.getId() != null && group.getId().equals(id)) {
                    return group;
                }
            }
        }
        return null;
    }

    /**
     * Replace-or-add by id for groups. Group members are not touched, so members pointing at a
     * replaced group stay in groupMembers.
     */
    public ApiGroup addOrReplaceGroup(ApiGroup group) {
        if (this.groups == null) {
            this.groups = new ArrayList<ApiGroup>();
        }
        ApiGroup previous = this.findGroupById(group.getId());
        if (previous != null) {
            this.groups.remove(previous);
        }
        this.groups.add(group);
        return previous;
    }

    /**
     * Returns the first message with an equal non-null id. Messages added more than once through
     * appendMessages resolve to the earliest copy.
     */
    public ApiMessage findMessageById(String id) {
        if (this.messages != null) {
            for (ApiMessage message : this.messages) {
                if (message.getId() != null && message.getId().equals(id)) {
                    return message;
                }
            }
        }
        return null;
    }

    /**
     * Replace-or-add by id for messages. Only the first message with the same id is removed, so an
     * earlier duplicate from appendMessages leaves any later copies in place.
     */
    public ApiMessage addOrReplaceMessage(ApiMessage message) {
        if (this.messages == null) {
            this.messages = new ArrayList<ApiMessage>();
        }
        ApiMessage previous = this.findMessageById(message.getId());
        if (previous != null) {
            this.messages.remove(previous);
        }
        this.messages.add(message);
        return previous;
    }

    /**
     * Does exactly what append does: same last-non-null profile, same list concatenation, same
     * no-op on null.
     */
    public void merge(ApiSyncChangeSet changeSet) {
        this.append(changeSet);
    }

}
