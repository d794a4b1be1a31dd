/*
 * Holds one process-wide instance that creates a data accessor object for every entity type and
 * view the SDK stores, all bound to the application context. The first call to
 * getInstance(Context) builds that instance. After that, the static shortcut methods reach each
 * accessor through the private getters, and getAccessorMap exposes the same objects by string key.
 * The two wipeCaches methods pass a cache reset to the accessors from the api model package,
 * either for one caller id or for all. Every static shortcut dereferences the shared instance, so
 * getInstance(Context) must run before any of them.
 */
package co.eldenor.android.sdk.dao;

import android.content.Context;

import co.eldenor.android.orm.BaseEntityAccessor;
import co.eldenor.android.sdk.model.api.AuditorModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.AvatarModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.ClientModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.ConferenceCallModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.ConferenceCallerModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.ConferenceUserModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.ContactEmailModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.ContactModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.ContactPhoneModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.ConversationGroupModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.ConversationMemberModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.ConversationModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.DeviceModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.GroupMemberModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.GroupModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.InviteModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.KeyModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.ManagementActionModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.MessageAttachmentModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.MessageCipherModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.MessageMentionModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.MessageModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.MessageRecipientModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.OrgEnrollmentModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.OrganizationModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.PolicyStatementModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.TagGroupModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.TagModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.UserModel$$OrmAccessor;
import co.eldenor.android.sdk.model.local.EnvironmentModel$$OrmAccessor;
import co.eldenor.android.sdk.model.local.RegistrationModel$$OrmAccessor;
import co.eldenor.android.sdk.model.local.TransactionModel$$OrmAccessor;
import co.eldenor.android.sdk.model.view.ActiveConversationView$$OrmAccessor;
import co.eldenor.android.sdk.model.view.ActiveGroupView$$OrmAccessor;
import co.eldenor.android.sdk.model.view.CallHistoryView$$OrmAccessor;
import co.eldenor.android.sdk.model.view.ClientDetailView$$OrmAccessor;
import co.eldenor.android.sdk.model.view.ContactInviteView$$OrmAccessor;
import co.eldenor.android.sdk.model.view.ConversationAttachmentView$$OrmAccessor;
import co.eldenor.android.sdk.model.view.ConversationGroupView$$OrmAccessor;
import co.eldenor.android.sdk.model.view.ConversationMemberView$$OrmAccessor;
import co.eldenor.android.sdk.model.view.ConversationMessageView$$OrmAccessor;
import co.eldenor.android.sdk.model.view.GroupConversationView$$OrmAccessor;
import co.eldenor.android.sdk.model.view.GroupMemberView$$OrmAccessor;
import co.eldenor.android.sdk.model.view.MediaLibraryConversationView$$OrmAccessor;
import co.eldenor.android.sdk.model.view.MessageAttachmentView$$OrmAccessor;
import co.eldenor.android.sdk.model.view.MessageMentionsView$$OrmAccessor;
import co.eldenor.android.sdk.model.view.MessageRecipientView$$OrmAccessor;
import co.eldenor.android.sdk.model.view.MessagingContactView$$OrmAccessor;
import co.eldenor.android.sdk.model.view.NotificationMessageView$$OrmAccessor;
import co.eldenor.android.sdk.model.view.OrgEnrollmentView$$OrmAccessor;
import co.eldenor.android.sdk.model.view.ReactionView$$OrmAccessor;
import co.eldenor.android.sdk.model.view.RelatedTagGroupView$$OrmAccessor;
import co.eldenor.android.sdk.model.view.SelectedAttachmentView$$OrmAccessor;
import co.eldenor.android.sdk.model.view.SelectedConversationView$$OrmAccessor;
import co.eldenor.android.sdk.model.view.SelectedMessageView$$OrmAccessor;
import co.eldenor.android.sdk.model.view.TagView$$OrmAccessor;

import java.util.LinkedHashMap;
import java.util.Map;

public class EldeNorOrm {

    /**
     * Set only inside getInstance(Context) and never reset to null in this class. Until that first
     * call it is null, so getInstance() returns null, and context() and every static accessor
     * shortcut throw a NullPointerException.
     */
    private static EldeNorOrm instance;
    /**
     * Always holds the application context, because the only constructor call passes
     * context.getApplicationContext(). Keeping it in a process-lifetime singleton therefore does
     * not hold on to whichever activity or service made the first call.
     */
    private Context context;

    /**
     * Accessors for the three local model types. They appear first in the accessor map and have
     * static shortcuts, but neither wipeCaches method touches them.
     */
    private EnvironmentModel$$OrmAccessor environmentModelAccess;
    private RegistrationModel$$OrmAccessor registrationModelAccess;
    private TransactionModel$$OrmAccessor transactionModelAccess;
    /**
     * Accessors for the view types, up to activeConversationViewAccess. Like the local ones, they
     * can be reached by their _view key in the accessor map and through static shortcuts, but both
     * wipeCaches methods leave them out.
     */
    private MessagingContactView$$OrmAccessor messagingContactViewAccess;
    private TagView$$OrmAccessor tagViewAccess;
    private SelectedAttachmentView$$OrmAccessor selectedAttachmentViewAccess;
    private SelectedMessageView$$OrmAccessor selectedMessageViewAccess;
    private ContactInviteView$$OrmAccessor contactInviteViewAccess;
    private ConversationMessageView$$OrmAccessor conversationMessageViewAccess;
    private ClientDetailView$$OrmAccessor clientDetailViewAccess;
    private GroupMemberView$$OrmAccessor groupMemberViewAccess;
    private MessageRecipientView$$OrmAccessor messageRecipientViewAccess;
    private NotificationMessageView$$OrmAccessor notificationMessageViewAccess;
    private MediaLibraryConversationView$$OrmAccessor mediaLibraryConversationViewAccess;
    private CallHistoryView$$OrmAccessor callHistoryViewAccess;
    private GroupConversationView$$OrmAccessor groupConversationViewAccess;
    private RelatedTagGroupView$$OrmAccessor relatedTagGroupViewAccess;
    private OrgEnrollmentView$$OrmAccessor orgEnrollmentViewAccess;
    private ConversationMemberView$$OrmAccessor conversationMemberViewAccess;
    private SelectedConversationView$$OrmAccessor selectedConversationViewAccess;
    private ReactionView$$OrmAccessor reactionViewAccess;
    private ConversationAttachmentView$$OrmAccessor conversationAttachmentViewAccess;
    private MessageAttachmentView$$OrmAccessor messageAttachmentViewAccess;
    private MessageMentionsView$$OrmAccessor messageMentionsViewAccess;
    private ConversationGroupView$$OrmAccessor conversationGroupViewAccess;
    private ActiveGroupView$$OrmAccessor activeGroupViewAccess;
    private ActiveConversationView$$OrmAccessor activeConversationViewAccess;
    /**
     * Accessors for the api model types, from here down to contactEmailModelAccess. These are the
     * only accessors whose caches the wipeCaches methods reset, and those methods call them in
     * this same field order.
     */
    private MessageModel$$OrmAccessor messageModelAccess;
    private GroupModel$$OrmAccessor groupModelAccess;
    private PolicyStatementModel$$OrmAccessor policyStatementModelAccess;
    private InviteModel$$OrmAccessor inviteModelAccess;
    private ContactPhoneModel$$OrmAccessor contactPhoneModelAccess;
    private OrgEnrollmentModel$$OrmAccessor orgEnrollmentModelAccess;
    private MessageRecipientModel$$OrmAccessor messageRecipientModelAccess;
    private ConferenceUserModel$$OrmAccessor conferenceUserModelAccess;
    private MessageCipherModel$$OrmAccessor messageCipherModelAccess;
    private OrganizationModel$$OrmAccessor organizationModelAccess;
    private AvatarModel$$OrmAccessor avatarModelAccess;
    private TagModel$$OrmAccessor tagModelAccess;
    private GroupMemberModel$$OrmAccessor groupMemberModelAccess;
    private MessageAttachmentModel$$OrmAccessor messageAttachmentModelAccess;
    private ConversationMemberModel$$OrmAccessor conversationMemberModelAccess;
    private DeviceModel$$OrmAccessor deviceModelAccess;
    private MessageMentionModel$$OrmAccessor messageMentionModelAccess;
    private ConferenceCallerModel$$OrmAccessor conferenceCallerModelAccess;
    private ContactModel$$OrmAccessor contactModelAccess;
    private TagGroupModel$$OrmAccessor tagGroupModelAccess;
    private ClientModel$$OrmAccessor clientModelAccess;
    private ConversationGroupModel$$OrmAccessor conversationGroupModelAccess;
    private UserModel$$OrmAccessor userModelAccess;
    private KeyModel$$OrmAccessor keyModelAccess;
    private ConferenceCallModel$$OrmAccessor conferenceCallModelAccess;
    private ConversationModel$$OrmAccessor conversationModelAccess;
    private AuditorModel$$OrmAccessor auditorModelAccess;
    private ManagementActionModel$$OrmAccessor managementActionModelAccess;
    private ContactEmailModel$$OrmAccessor contactEmailModelAccess;

    /**
     * Maps a string key to the same accessor instance held in the matching typed field. A caller
     * can then choose an accessor by name at runtime instead of through a typed static shortcut.
     * The map is built once in the constructor, and no method in this class replaces it.
     */
    private Map<String, BaseEntityAccessor> accessorMap;

    /**
     * Private, so the only way to get an instance is getInstance(Context). That keeps one shared
     * set of accessors per process. Every accessor receives the same context value that is stored
     * in the context field.
     */
    private EldeNorOrm(Context context) {
        // Kept so that getContext and the static context() can hand the same application context
        // to code that only has the singleton.
        this.context = context;

        // Every accessor is created eagerly here. The first getInstance(Context) call therefore
        // pays the cost of constructing all of them, and later lookups only return objects that
        // already exist.
        environmentModelAccess = new EnvironmentModel$$OrmAccessor(context);
        registrationModelAccess = new RegistrationModel$$OrmAccessor(context);
        transactionModelAccess = new TransactionModel$$OrmAccessor(context);
        messagingContactViewAccess = new MessagingContactView$$OrmAccessor(context);
        tagViewAccess = new TagView$$OrmAccessor(context);
        selectedAttachmentViewAccess = new SelectedAttachmentView$$OrmAccessor(context);
        selectedMessageViewAccess = new SelectedMessageView$$OrmAccessor(context);
        contactInviteViewAccess = new ContactInviteView$$OrmAccessor(context);
        conversationMessageViewAccess = new ConversationMessageView$$OrmAccessor(context);
        clientDetailViewAccess = new ClientDetailView$$OrmAccessor(context);
        groupMemberViewAccess = new GroupMemberView$$OrmAccessor(context);
        messageRecipientViewAccess = new MessageRecipientView$$OrmAccessor(context);
        notificationMessageViewAccess = new NotificationMessageView$$OrmAccessor(context);
        mediaLibraryConversationViewAccess = new MediaLibraryConversationView$$OrmAccessor(context);
        callHistoryViewAccess = new CallHistoryView$$OrmAccessor(context);
        groupConversationViewAccess = new GroupConversationView$$OrmAccessor(context);
        relatedTagGroupViewAccess = new RelatedTagGroupView$$OrmAccessor(context);
        orgEnrollmentViewAccess = new OrgEnrollmentView$$OrmAccessor(context);
        conversationMemberViewAccess = new ConversationMemberView$$OrmAccessor(context);
        selectedConversationViewAccess = new SelectedConversationView$$OrmAccessor(context);
        reactionViewAccess = new ReactionView$$OrmAccessor(context);
        conversationAttachmentViewAccess = new ConversationAttachmentView$$OrmAccessor(context);
        messageAttachmentViewAccess = new MessageAttachmentView$$OrmAccessor(context);
        messageMentionsViewAccess = new MessageMentionsView$$OrmAccessor(context);
        conversationGroupViewAccess = new ConversationGroupView$$OrmAccessor(context);
        activeGroupViewAccess = new ActiveGroupView$$OrmAccessor(context);
        activeConversationViewAccess = new ActiveConversationView$$OrmAccessor(context);
        // The api model accessors are created after the local and view ones. Construction order
        // here does not affect map order, which initAccessorMap sets through its own sequence of
        // put calls.
        messageModelAccess = new MessageModel$$OrmAccessor(context);
        groupModelAccess = new GroupModel$$OrmAccessor(context);
        policyStatementModelAccess = new PolicyStatementModel$$OrmAccessor(context);
        inviteModelAccess = new InviteModel$$OrmAccessor(context);
        contactPhoneModelAccess = new ContactPhoneModel$$OrmAccessor(context);
        orgEnrollmentModelAccess = new OrgEnrollmentModel$$OrmAccessor(context);
        messageRecipientModelAccess = new MessageRecipientModel$$OrmAccessor(context);
        conferenceUserModelAccess = new ConferenceUserModel$$OrmAccessor(context);
        messageCipherModelAccess = new MessageCipherModel$$OrmAccessor(context);
        organizationModelAccess = new OrganizationModel$$OrmAccessor(context);
        avatarModelAccess = new AvatarModel$$OrmAccessor(context);
        tagModelAccess = new TagModel$$OrmAccessor(context);
        groupMemberModelAccess = new GroupMemberModel$$OrmAccessor(context);
        messageAttachmentModelAccess = new MessageAttachmentModel$$OrmAccessor(context);
        conversationMemberModelAccess = new ConversationMemberModel$$OrmAccessor(context);
        deviceModelAccess = new DeviceModel$$OrmAccessor(context);
        messageMentionModelAccess = new MessageMentionModel$$OrmAccessor(context);
        conferenceCallerModelAccess = new ConferenceCallerModel$$OrmAccessor(context);
        contactModelAccess = new ContactModel$$OrmAccessor(context);
        tagGroupModelAccess = new TagGroupModel$$OrmAccessor(context);
        clientModelAccess = new ClientModel$$OrmAccessor(context);
        conversationGroupModelAccess = new ConversationGroupModel$$OrmAccessor(context);
        userModelAccess = new UserModel$$OrmAccessor(context);
        keyModelAccess = new KeyModel$$OrmAccessor(context);
        conferenceCallModelAccess = new ConferenceCallModel$$OrmAccessor(context);
        conversationModelAccess = new ConversationModel$$OrmAccessor(context);
        auditorModelAccess = new AuditorModel$$OrmAccessor(context);
        managementActionModelAccess = new ManagementActionModel$$OrmAccessor(context);
        contactEmailModelAccess = new ContactEmailModel$$OrmAccessor(context);

        // Must stay after every field assignment above. initAccessorMap reads the fields, and
        // LinkedHashMap accepts null values. Moving this call earlier would map each key to null
        // without any error, and lookups would then return null.
        accessorMap = initAccessorMap();
    }

    /**
     * Synchronized so that two threads racing on the first call cannot each build an instance and
     * overwrite each other's accessors. The context argument is used only on that first call.
     * Later calls ignore it and return the existing instance, so passing a different context then
     * changes nothing.
     */
    public static synchronized EldeNorOrm getInstance(Context context) {
        // Checked under the class lock. Only the first caller that sees null builds the instance.
        // A thread that enters afterwards finds the field set and skips construction.
        if (instance == null) {
            // Passing the application context rather than the caller's context ties the accessors
            // to the process lifetime. For example, a first call from an activity stores the
            // application object, not that activity. A null argument fails here with a
            // NullPointerException before any field is assigned.
            instance = new EldeNorOrm(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Reads the field with no lock and creates nothing. It returns null if getInstance(Context)
     * has not run yet, so code that might run first should use the overload that takes a context.
     */
    public static EldeNorOrm getInstance() {
        return instance;
    }

    /**
     * Returns the application context captured at construction, never one passed to a later
     * getInstance(Context) call.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Static shortcut for getContext on the shared instance. It throws a NullPointerException when
     * called before getInstance(Context).
     */
    public static Context context() {
        return instance.getContext();
    }

    /**
     * A LinkedHashMap keeps insertion order, so iterating the returned map visits accessors in the
     * order of the put calls below: local models first, then views, then api models. Each key is
     * put once. A repeated key would replace the earlier accessor but keep the position of the
     * first insert.
     */
    private Map<String, BaseEntityAccessor> initAccessorMap() {
        // Lookups by key still take constant time on average, and iteration order stays the same
        // on every run because it comes only from the sequence of puts.
        Map<String, BaseEntityAccessor> map = new LinkedHashMap<>();
        // Keys are written out by hand rather than derived from the accessor class. Look an
        // accessor up by the exact string used here. Any other string, such as a class name,
        // returns null from the map.
        map.put("environments", environmentModelAccess);
        map.put("registrations", registrationModelAccess);
        map.put("transactions", transactionModelAccess);
        // Keys for the view accessors end in _view. This suffix separates them from the
        // table-style keys of the local and api model accessors around them.
        map.put("messaging_contacts_view", messagingContactViewAccess);
        map.put("tags_view", tagViewAccess);
        map.put("selected_attachments_view", selectedAttachmentViewAccess);
        map.put("selected_messages_view", selectedMessageViewAccess);
        map.put("contact_invites_view", contactInviteViewAccess);
        map.put("conversation_messages_view", conversationMessageViewAccess);
        map.put("client_details_view", clientDetailViewAccess);
        map.put("group_members_view", groupMemberViewAccess);
        map.put("message_recipients_view", messageRecipientViewAccess);
        map.put("notification_messages_view", notificationMessageViewAccess);
        // The key here names attachments, while the accessor type is MediaLibraryConversationView.
        // Code that builds keys from class names would therefore not find this entry.
        map.put("media_library_attachments_view", mediaLibraryConversationViewAccess);
        map.put("call_history_view", callHistoryViewAccess);
        map.put("group_conversations_view", groupConversationViewAccess);
        map.put("related_tag_groups_view", relatedTagGroupViewAccess);
        map.put("org_enrollments_view", orgEnrollmentViewAccess);
        map.put("conversation_members_view", conversationMemberViewAccess);
        map.put("selected_conversations_view", selectedConversationViewAccess);
        map.put("reactions_view", reactionViewAccess);
        map.put("conversation_attachments_view", conversationAttachmentViewAccess);
        map.put("message_attachments_view", messageAttachmentViewAccess);
        map.put("message_mentions_view", messageMentionsViewAccess);
        map.put("conversation_groups_view", conversationGroupViewAccess);
        map.put("active_groups_view", activeGroupViewAccess);
        map.put("active_conversations_view", activeConversationViewAccess);
        // From here on the keys belong to the api model accessors. This is the same set that both
        // wipeCaches methods reset.
        map.put("messages", messageModelAccess);
        map.put("groups", groupModelAccess);
        map.put("policy_statements", policyStatementModelAccess);
        map.put("invites", inviteModelAccess);
        map.put("contact_phones", contactPhoneModelAccess);
        map.put("org_enrollments", orgEnrollmentModelAccess);
        map.put("message_recipients", messageRecipientModelAccess);
        map.put("conference_users", conferenceUserModelAccess);
        map.put("message_ciphers", messageCipherModelAccess);
        map.put("organizations", organizationModelAccess);
        map.put("avatars", avatarModelAccess);
        map.put("tags", tagModelAccess);
        map.put("group_members", groupMemberModelAccess);
        map.put("message_attachments", messageAttachmentModelAccess);
        map.put("conversation_members", conversationMemberModelAccess);
        map.put("devices", deviceModelAccess);
        map.put("message_mentions", messageMentionModelAccess);
        map.put("conference_callers", conferenceCallerModelAccess);
        map.put("contacts", contactModelAccess);
        map.put("tag_groups", tagGroupModelAccess);
        map.put("clients", clientModelAccess);
        map.put("conversation_groups", conversationGroupModelAccess);
        map.put("users", userModelAccess);
        map.put("keys", keyModelAccess);
        map.put("conference_calls", conferenceCallModelAccess);
        map.put("conversations", conversationModelAccess);
        map.put("auditors", auditorModelAccess);
        map.put("management_actions", managementActionModelAccess);
        // Last entry. The map now holds one key per accessor field, because each field is put
        // under its own distinct key.
        map.put("contact_emails", contactEmailModelAccess);
        return map;
    }

    /**
     * Returns the map object itself, not a copy. A caller that puts or removes entries changes
     * what every later caller sees. The typed fields, static shortcuts and wipeCaches are not
     * affected by such changes, because they never read the map.
     */
    public Map<String, BaseEntityAccessor> getAccessorMap() {
        return accessorMap;
    }

    /**
     * Passes the same caller id to wipeCache on each api model accessor, one after another in
     * field order. What the id selects is decided inside each accessor. The local and view
     * accessors are not called. If one call throws, the accessors after it in this list are not
     * reset.
     */
    public void wipeCaches(String callerId) {
        // The calls here follow the field declarations. An api model accessor added to the fields
        // must also be added here and in the overload below, or its cache will not be reset.
        messageModelAccess.wipeCache(callerId);
        groupModelAccess.wipeCache(callerId);
        policyStatementModelAccess.wipeCache(callerId);
        inviteModelAccess.wipeCache(callerId);
        contactPhoneModelAccess.wipeCache(callerId);
        orgEnrollmentModelAccess.wipeCache(callerId);
        messageRecipientModelAccess.wipeCache(callerId);
        conferenceUserModelAccess.wipeCache(callerId);
        messageCipherModelAccess.wipeCache(callerId);
        organizationModelAccess.wipeCache(callerId);
        avatarModelAccess.wipeCache(callerId);
        tagModelAccess.wipeCache(callerId);
        groupMemberModelAccess.wipeCache(callerId);
        messageAttachmentModelAccess.wipeCache(callerId);
        conversationMemberModelAccess.wipeCache(callerId);
        deviceModelAccess.wipeCache(callerId);
        messageMentionModelAccess.wipeCache(callerId);
        conferenceCallerModelAccess.wipeCache(callerId);
        contactModelAccess.wipeCache(callerId);
        tagGroupModelAccess.wipeCache(callerId);
        clientModelAccess.wipeCache(callerId);
        conversationGroupModelAccess.wipeCache(callerId);
        userModelAccess.wipeCache(callerId);
        keyModelAccess.wipeCache(callerId);
        conferenceCallModelAccess.wipeCache(callerId);
        conversationModelAccess.wipeCache(callerId);
        auditorModelAccess.wipeCache(callerId);
        managementActionModelAccess.wipeCache(callerId);
        contactEmailModelAccess.wipeCache(callerId);
    }

    /**
     * Same sequence as the overload above, but calls the no-argument wipeCache on each api model
     * accessor, so no caller id limits the reset. The local and view accessors are again left out.
     * An exception from one accessor stops the remaining calls.
     */
    public void wipeCaches() {
        messageModelAccess.wipeCache();
        groupModelAccess.wipeCache();
        policyStatementModelAccess.wipeCache();
        inviteModelAccess.wipeCache();
        contactPhoneModelAccess.wipeCache();
        orgEnrollmentModelAccess.wipeCache();
        messageRecipientModelAccess.wipeCache();
        conferenceUserModelAccess.wipeCache();
        messageCipherModelAccess.wipeCache();
        organizationModelAccess.wipeCache();
        avatarModelAccess.wipeCache();
        tagModelAccess.wipeCache();
        groupMemberModelAccess.wipeCache();
        messageAttachmentModelAccess.wipeCache();
        conversationMemberModelAccess.wipeCache();
        deviceModelAccess.wipeCache();
        messageMentionModelAccess.wipeCache();
        conferenceCallerModelAccess.wipeCache();
        contactModelAccess.wipeCache();
        tagGroupModelAccess.wipeCache();
        clientModelAccess.wipeCache();
        conversationGroupModelAccess.wipeCache();
        userModelAccess.wipeCache();
        keyModelAccess.wipeCache();
        conferenceCallModelAccess.wipeCache();
        conversationModelAccess.wipeCache();
        auditorModelAccess.wipeCache();
        managementActionModelAccess.wipeCache();
        contactEmailModelAccess.wipeCache();
    }

    /**
     * Static shortcuts, one per accessor, that read the shared instance through its private
     * getter. Each throws a NullPointerException before getInstance(Context) has run. Otherwise
     * each returns the same object on every call, since the fields are assigned only in the
     * constructor.
     */
    public static EnvironmentModel$$OrmAccessor environmentModelAccess() {
        return instance.getEnvironmentModelAccess();
    }
    public static RegistrationModel$$OrmAccessor registrationModelAccess() {
        return instance.getRegistrationModelAccess();
    }
    public static TransactionModel$$OrmAccessor transactionModelAccess() {
        return instance.getTransactionModelAccess();
    }
    /**
     * The view accessor shortcuts start here and run through activeConversationViewAccess. They
     * return the same instances stored under the _view keys of the accessor map.
     */
    public static MessagingContactView$$OrmAccessor messagingContactViewAccess() {
        return instance.getMessagingContactViewAccess();
    }
    public static TagView$$OrmAccessor tagViewAccess() {
        return instance.getTagViewAccess();
    }
    public static SelectedAttachmentView$$OrmAccessor selectedAttachmentViewAccess() {
        return instance.getSelectedAttachmentViewAccess();
    }
    public static SelectedMessageView$$OrmAccessor selectedMessageViewAccess() {
        return instance.getSelectedMessageViewAccess();
    }
    public static ContactInviteView$$OrmAccessor contactInviteViewAccess() {
        return instance.getContactInviteViewAccess();
    }
    public static ConversationMessageView$$OrmAccessor conversationMessageViewAccess() {
        return instance.getConversationMessageViewAccess();
    }
    public static ClientDetailView$$OrmAccessor clientDetailViewAccess() {
        return instance.getClientDetailViewAccess();
    }
    public static GroupMemberView$$OrmAccessor groupMemberViewAccess() {
        return instance.getGroupMemberViewAccess();
    }
    public static MessageRecipientView$$OrmAccessor messageRecipientViewAccess() {
        return instance.getMessageRecipientViewAccess();
    }
    public static NotificationMessageView$$OrmAccessor notificationMessageViewAccess() {
        return instance.getNotificationMessageViewAccess();
    }
    public static MediaLibraryConversationView$$OrmAccessor mediaLibraryConversationViewAccess() {
        return instance.getMediaLibraryConversationViewAccess();
    }
    public static CallHistoryView$$OrmAccessor callHistoryViewAccess() {
        return instance.getCallHistoryViewAccess();
    }
    public static GroupConversationView$$OrmAccessor groupConversationViewAccess() {
        return instance.getGroupConversationViewAccess();
    }
    public static RelatedTagGroupView$$OrmAccessor relatedTagGroupViewAccess() {
        return instance.getRelatedTagGroupViewAccess();
    }
    public static OrgEnrollmentView$$OrmAccessor orgEnrollmentViewAccess() {
        return instance.getOrgEnrollmentViewAccess();
    }
    public static ConversationMemberView$$OrmAccessor conversationMemberViewAccess() {
        return instance.getConversationMemberViewAccess();
    }
    public static SelectedConversationView$$OrmAccessor selectedConversationViewAccess() {
        return instance.getSelectedConversationViewAccess();
    }
    public static ReactionView$$OrmAccessor reactionViewAccess() {
        return instance.getReactionViewAccess();
    }
    public static ConversationAttachmentView$$OrmAccessor conversationAttachmentViewAccess() {
        return instance.getConversationAttachmentViewAccess();
    }
    public static MessageAttachmentView$$OrmAccessor messageAttachmentViewAccess() {
        return instance.getMessageAttachmentViewAccess();
    }
    public static MessageMentionsView$$OrmAccessor messageMentionsViewAccess() {
        return instance.getMessageMentionsViewAccess();
    }
    public static ConversationGroupView$$OrmAccessor conversationGroupViewAccess() {
        return instance.getConversationGroupViewAccess();
    }
    public static ActiveGroupView$$OrmAccessor activeGroupViewAccess() {
        return instance.getActiveGroupViewAccess();
    }
    public static ActiveConversationView$$OrmAccessor activeConversationViewAccess() {
        return instance.getActiveConversationViewAccess();
    }
    /**
     * The api model accessor shortcuts start here. A wipe calls a method on the existing accessor
     * and never reassigns a field, so an object fetched here before wipeCaches is still the one
     * returned afterwards.
     */
    public static MessageModel$$OrmAccessor messageModelAccess() {
        return instance.getMessageModelAccess();
    }
    public static GroupModel$$OrmAccessor groupModelAccess() {
        return instance.getGroupModelAccess();
    }
    public static PolicyStatementModel$$OrmAccessor policyStatementModelAccess() {
        return instance.getPolicyStatementModelAccess();
    }
    public static InviteModel$$OrmAccessor inviteModelAccess() {
        return instance.getInviteModelAccess();
    }
    public static ContactPhoneModel$$OrmAccessor contactPhoneModelAccess() {
        return instance.getContactPhoneModelAccess();
    }
    public static OrgEnrollmentModel$$OrmAccessor orgEnrollmentModelAccess() {
        return instance.getOrgEnrollmentModelAccess();
    }
    public static MessageRecipientModel$$OrmAccessor messageRecipientModelAccess() {
        return instance.getMessageRecipientModelAccess();
    }
    public static ConferenceUserModel$$OrmAccessor conferenceUserModelAccess() {
        return instance.getConferenceUserModelAccess();
    }
    public static MessageCipherModel$$OrmAccessor messageCipherModelAccess() {
        return instance.getMessageCipherModelAccess();
    }
    public static OrganizationModel$$OrmAccessor organizationModelAccess() {
        return instance.getOrganizationModelAccess();
    }
    public static AvatarModel$$OrmAccessor avatarModelAccess() {
        return instance.getAvatarModelAccess();
    }
    public static TagModel$$OrmAccessor tagModelAccess() {
        return instance.getTagModelAccess();
    }
    public static GroupMemberModel$$OrmAccessor groupMemberModelAccess() {
        return instance.getGroupMemberModelAccess();
    }
    public static MessageAttachmentModel$$OrmAccessor messageAttachmentModelAccess() {
        return instance.getMessageAttachmentModelAccess();
    }
    public static ConversationMemberModel$$OrmAccessor conversationMemberModelAccess() {
        return instance.getConversationMemberModelAccess();
    }
    public static DeviceModel$$OrmAccessor deviceModelAccess() {
        return instance.getDeviceModelAccess();
    }
    public static MessageMentionModel$$OrmAccessor messageMentionModelAccess() {
        return instance.getMessageMentionModelAccess();
    }
    public static ConferenceCallerModel$$OrmAccessor conferenceCallerModelAccess() {
        return instance.getConferenceCallerModelAccess();
    }
    public static ContactModel$$OrmAccessor contactModelAccess() {
        return instance.getContactModelAccess();
    }
    public static TagGroupModel$$OrmAccessor tagGroupModelAccess() {
        return instance.getTagGroupModelAccess();
    }
    public static ClientModel$$OrmAccessor clientModelAccess() {
        return instance.getClientModelAccess();
    }
    public static ConversationGroupModel$$OrmAccessor conversationGroupModelAccess() {
        return instance.getConversationGroupModelAccess();
    }
    public static UserModel$$OrmAccessor userModelAccess() {
        return instance.getUserModelAccess();
    }
    public static KeyModel$$OrmAccessor keyModelAccess() {
        return instance.getKeyModelAccess();
    }
    public static ConferenceCallModel$$OrmAccessor conferenceCallModelAccess() {
        return instance.getConferenceCallModelAccess();
    }
    public static ConversationModel$$OrmAccessor conversationModelAccess() {
        return instance.getConversationModelAccess();
    }
    public static AuditorModel$$OrmAccessor auditorModelAccess() {
        return instance.getAuditorModelAccess();
    }
    public static ManagementActionModel$$OrmAccessor managementActionModelAccess() {
        return instance.getManagementActionModelAccess();
    }
    public static ContactEmailModel$$OrmAccessor contactEmailModelAccess() {
        return instance.getContactEmailModelAccess();
    }

    /**
     * Private getters used only by the static shortcuts above, each returning its field unchanged.
     * The constructor assigns every field a newly created object, so none of these returns null
     * once an instance exists.
     */
    private EnvironmentModel$$OrmAccessor getEnvironmentModelAccess() {
        return environmentModelAccess;
    }
    private RegistrationModel$$OrmAccessor getRegistrationModelAccess() {
        return registrationModelAccess;
    }
    private TransactionModel$$OrmAccessor getTransactionModelAccess() {
        return transactionModelAccess;
    }
    private MessagingContactView$$OrmAccessor getMessagingContactViewAccess() {
        return messagingContactViewAccess;
    }
    private TagView$$OrmAccessor getTagViewAccess() {
        return tagViewAccess;
    }
    private SelectedAttachmentView$$OrmAccessor getSelectedAttachmentViewAccess() {
        return selectedAttachmentViewAccess;
    }
    private SelectedMessageView$$OrmAccessor getSelectedMessageViewAccess() {
        return selectedMessageViewAccess;
    }
    private ContactInviteView$$OrmAccessor getContactInviteViewAccess() {
        return contactInviteViewAccess;
    }
    private ConversationMessageView$$OrmAccessor getConversationMessageViewAccess() {
        return conversationMessageViewAccess;
    }
    private ClientDetailView$$OrmAccessor getClientDetailViewAccess() {
        return clientDetailViewAccess;
    }
    private GroupMemberView$$OrmAccessor getGroupMemberViewAccess() {
        return groupMemberViewAccess;
    }
    private MessageRecipientView$$OrmAccessor getMessageRecipientViewAccess() {
        return messageRecipientViewAccess;
    }
    private NotificationMessageView$$OrmAccessor getNotificationMessageViewAccess() {
        return notificationMessageViewAccess;
    }
    private MediaLibraryConversationView$$OrmAccessor getMediaLibraryConversationViewAccess() {
        return mediaLibraryConversationViewAccess;
    }
    private CallHistoryView$$OrmAccessor getCallHistoryViewAccess() {
        return callHistoryViewAccess;
    }
    private GroupConversationView$$OrmAccessor getGroupConversationViewAccess() {
        return groupConversationViewAccess;
    }
    private RelatedTagGroupView$$OrmAccessor getRelatedTagGroupViewAccess() {
        return relatedTagGroupViewAccess;
    }
    private OrgEnrollmentView$$OrmAccessor getOrgEnrollmentViewAccess() {
        return orgEnrollmentViewAccess;
    }
    private ConversationMemberView$$OrmAccessor getConversationMemberViewAccess() {
        return conversationMemberViewAccess;
    }
    private SelectedConversationView$$OrmAccessor getSelectedConversationViewAccess() {
        return selectedConversationViewAccess;
    }
    private ReactionView$$OrmAccessor getReactionViewAccess() {
        return reactionViewAccess;
    }
    private ConversationAttachmentView$$OrmAccessor getConversationAttachmentViewAccess() {
        return conversationAttachmentViewAccess;
    }
    private MessageAttachmentView$$OrmAccessor getMessageAttachmentViewAccess() {
        return messageAttachmentViewAccess;
    }
    private MessageMentionsView$$OrmAccessor getMessageMentionsViewAccess() {
        return messageMentionsViewAccess;
    }
    private ConversationGroupView$$OrmAccessor getConversationGroupViewAccess() {
        return conversationGroupViewAccess;
    }
    private ActiveGroupView$$OrmAccessor getActiveGroupViewAccess() {
        return activeGroupViewAccess;
    }
    private ActiveConversationView$$OrmAccessor getActiveConversationViewAccess() {
        return activeConversationViewAccess;
    }
    /**
     * Getters for the api model accessors follow. They hand out the same objects that the accessor
     * map holds under table-style keys such as messages and users.
     */
    private MessageModel$$OrmAccessor getMessageModelAccess() {
        return messageModelAccess;
    }
    private GroupModel$$OrmAccessor getGroupModelAccess() {
        return groupModelAccess;
    }
    private PolicyStatementModel$$OrmAccessor getPolicyStatementModelAccess() {
        return policyStatementModelAccess;
    }
    private InviteModel$$OrmAccessor getInviteModelAccess() {
        return inviteModelAccess;
    }
    private ContactPhoneModel$$OrmAccessor getContactPhoneModelAccess() {
        return contactPhoneModelAccess;
    }
    private OrgEnrollmentModel$$OrmAccessor getOrgEnrollmentModelAccess() {
        return orgEnrollmentModelAccess;
    }
    private MessageRecipientModel$$OrmAccessor getMessageRecipientModelAccess() {
        return messageRecipientModelAccess;
    }
    private ConferenceUserModel$$OrmAccessor getConferenceUserModelAccess() {
        return conferenceUserModelAccess;
    }
    private MessageCipherModel$$OrmAccessor getMessageCipherModelAccess() {
        return messageCipherModelAccess;
    }
    private OrganizationModel$$OrmAccessor getOrganizationModelAccess() {
        return organizationModelAccess;
    }
    private AvatarModel$$OrmAccessor getAvatarModelAccess() {
        return avatarModelAccess;
    }
    private TagModel$$OrmAccessor getTagModelAccess() {
        return tagModelAccess;
    }
    private GroupMemberModel$$OrmAccessor getGroupMemberModelAccess() {
        return groupMemberModelAccess;
    }
    private MessageAttachmentModel$$OrmAccessor getMessageAttachmentModelAccess() {
        return messageAttachmentModelAccess;
    }
    private ConversationMemberModel$$OrmAccessor getConversationMemberModelAccess() {
        return conversationMemberModelAccess;
    }
    private DeviceModel$$OrmAccessor getDeviceModelAccess() {
        return deviceModelAccess;
    }
    private MessageMentionModel$$OrmAccessor getMessageMentionModelAccess() {
        return messageMentionModelAccess;
    }
    private ConferenceCallerModel$$OrmAccessor getConferenceCallerModelAccess() {
        return conferenceCallerModelAccess;
    }
    private ContactModel$$OrmAccessor getContactModelAccess() {
        return contactModelAccess;
    }
    private TagGroupModel$$OrmAccessor getTagGroupModelAccess() {
        return tagGroupModelAccess;
    }
    private ClientModel$$OrmAccessor getClientModelAccess() {
        return clientModelAccess;
    }
    private ConversationGroupModel$$OrmAccessor getConversationGroupModelAccess() {
        return conversationGroupModelAccess;
    }
    private UserModel$$OrmAccessor getUserModelAccess() {
        return userModelAccess;
    }
    private KeyModel$$OrmAccessor getKeyModelAccess() {
        return keyModelAccess;
    }
    private ConferenceCallModel$$OrmAccessor getConferenceCallModelAccess() {
        return conferenceCallModelAccess;
    }
    private ConversationModel$$OrmAccessor getConversationModelAccess() {
        return conversationModelAccess;
    }
    private AuditorModel$$OrmAccessor getAuditorModelAccess() {
        return auditorModelAccess;
    }
    private ManagementActionModel$$OrmAccessor getManagementActionModelAccess() {
        return managementActionModelAccess;
    }
    /**
     * Last getter. Nothing in this class discovers accessors automatically. A new accessor needs a
     * field, a constructor line, a map entry, a static shortcut and a getter. If it comes from the
     * api model package, it also needs a line in both wipeCaches methods.
     */
    private ContactEmailModel$$OrmAccessor getContactEmailModelAccess() {
        return contactEmailModelAccess;
    }

}
