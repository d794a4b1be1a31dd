/*
 * Gathers, on a background thread, the locally stored records tied to a set of conference calls,
 * and hands them on the UI thread to ActiveCallHelper and ConferenceHelper. doInBackground loads
 * the calls, then works outward from them: members of each call's conversation, the users behind
 * those members, those users' contacts, avatars and conference users, plus callers, conversations
 * and the current client and device. Each step fills a server-id-to-local-id map and a model list
 * held in fields, and later steps read maps filled earlier, so the setup order matters.
 * onPostExecute publishes the maps, caches avatar bytes through Glide and forwards a change set
 * built from the lists.
 */
package co.eldenor.android.messenger.call.tasks;

import android.os.AsyncTask;
import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseEntityAccess;
import co.eldenor.android.sdk.dao.api.ConferenceCallAccess;
import co.eldenor.android.sdk.dao.api.ConversationMemberAccess;
import co.eldenor.android.sdk.glide.LocalContent;
import co.eldenor.android.sdk.helper.ActiveCallHelper;
import co.eldenor.android.sdk.helper.ConferenceHelper;
import co.eldenor.android.sdk.model.api.AvatarModel;
import co.eldenor.android.sdk.model.api.ClientModel;
import co.eldenor.android.sdk.model.api.ConferenceCallModel;
import co.eldenor.android.sdk.model.api.ConferenceCallerModel;
import co.eldenor.android.sdk.model.api.ConferenceUserModel;
import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.android.sdk.model.api.ConversationMemberModel;
import co.eldenor.android.sdk.model.api.ConversationModel;
import co.eldenor.android.sdk.model.api.DeviceModel;
import co.eldenor.android.sdk.model.api.UserModel;
import co.eldenor.android.sdk.model.interfaces.LocallyStored;
import co.eldenor.android.sdk.prefs.SdkContextPrefs;
import co.eldenor.client.api.ApiAvatar;
import co.eldenor.client.api.ApiConversation;
import co.eldenor.client.api.ApiEntity;
import co.eldenor.client.api.ApiEntityLink;
import co.eldenor.client.api.ApiSyncChangeSet;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields are written only by doInBackground and read by onPostExecute, which AsyncTask runs
 * after the background step returns, so the task uses no locking.
 */
public class LoadConferenceRelatedItemsTask extends AsyncTask<Void, Void, Void> {

    public static final String TAG = "LoadConferenceRelatedItemsTask";

    /**
     * Stays null if no user is active or an exception is thrown before the last step of
     * doInBackground.
     */
    private ApiSyncChangeSet mApiSyncChangeSet;

    /**
     * Each map goes from server id to local row id. Its setup method replaces it wholesale, except
     * mUserIds, which setUpUserMap fills in place.
     */
    private Map<String, Long> mUserIds = new HashMap<>();
    private Map<String, Long> mContactIds = new HashMap<>();
    private Map<String, Long> mAvatarIds = new HashMap<>();

    private Map<String, Long> mConferenceUserIds = new HashMap<>();
    private Map<String, Long> mConferenceCallIds = new HashMap<>();
    private Map<String, Long> mConferenceCallerIds = new HashMap<>();

    private Map<String, Long> mConversationIds = new HashMap<>();
    private Map<String, Long> mConversationMemberIds = new HashMap<>();

    private Map<String, Long> mClientIds = new HashMap<>();
    private Map<String, Long> mDeviceIds = new HashMap<>();

    /**
     * These lists become the change set. mUsers, mConversations and mConversationMembers are
     * appended to, so they start as mutable lists; the others start as the immutable empty list
     * and are replaced by query results.
     */
    private List<UserModel> mUsers = new ArrayList<>();
    private List<ContactModel> mContacts = Collections.emptyList();
    private List<AvatarModel> mAvatars = Collections.emptyList();

    private List<ConferenceUserModel> mConferenceUsers = Collections.emptyList();
    private List<ConferenceCallModel> mCalls = Collections.emptyList();
    private List<ConferenceCallerModel> mConferenceCallers = Collections.emptyList();

    private List<ConversationModel> mConversations = new ArrayList<>();
    private List<ConversationMemberModel> mConversationMembers = new ArrayList<>();

    private List<ClientModel> mClients = Collections.emptyList();
    private List<DeviceModel> mDevices = Collections.emptyList();

    /**
     * Server ids of the calls to load; an empty list means the user's created calls are loaded
     * instead.
     */
    private List<String> mCallIds;

    /**
     * The list is copied, so later changes to the caller's list do not reach the query; a null
     * list throws here.
     */
    public LoadConferenceRelatedItemsTask(List<String> callIds) {
        mCallIds = new ArrayList<>(callIds);
    }

    @Override
    public Void doInBackground(Void... voids) {
        // Any exception stops the remaining steps but keeps the maps already filled; onPostExecute
        // still publishes them, with a null change set.
        try {

            SdkContext sdkContext = MainApplication.getActiveUserContext();
            // With no active user nothing is loaded and every map stays empty.
            if (sdkContext != null) {
                ConferenceCallAccess conferenceCallAccess = EldeNorOrm.conferenceCallModelAccess();

                if (mCallIds.isEmpty()) {
                    mCalls = conferenceCallAccess.getCreatedCalls(sdkContext);
                } else {
                    mCalls = conferenceCallAccess.getCalls(sdkContext.getUserId(), mCallIds);
                }

                // Built before the other maps because setupConferenceCallerMap queries callers by
                // these call local ids.
                mConferenceCallIds = createMapServerToLocalId(mCalls);

                // Members must come first: setUpUserMap reads mConversationMembers, and contacts,
                // conference users and avatars are all queried by the user ids it collects.
                setupConversationMemberMap(sdkContext, mCalls);
                setUpUserMap(sdkContext);
                setUpContactMap(sdkContext);
                setupConferenceUsersMap(sdkContext);
                // Must follow setupConferenceUsersMap, because it queries only when conference
                // users were found.
                setupConferenceCallerMap(sdkContext);

                setupAvatarMap(sdkContext);
                setupConversationMap(sdkContext);

                setupClientMap(sdkContext);
                setupDeviceMap(sdkContext);

                mApiSyncChangeSet = convertListsToChangeSet();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting user ids for active calls", e);
        }

        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        // Runs on the UI thread after doInBackground. The maps are published even when the
        // background step failed or had no active user; they are then partial or empty.
        ActiveCallHelper.setUserIds(mUserIds);
        ActiveCallHelper.setContactIds(mContactIds);
        ActiveCallHelper.setAvatarIds(mAvatarIds);

        ActiveCallHelper.setConferenceUserIds(mConferenceUserIds);
        ActiveCallHelper.setConferenceCallIds(mConferenceCallIds);
        ActiveCallHelper.setConferenceCallerIds(mConferenceCallerIds);

        ActiveCallHelper.setConversationIds(mConversationIds);
        ActiveCallHelper.setConversationMemberIds(mConversationMemberIds);

        ActiveCallHelper.setClientIds(mClientIds);
        ActiveCallHelper.setDeviceIds(mDeviceIds);

        // Avatar caching is asynchronous, and each cached avatar later reaches ConferenceHelper in
        // its own change set.
        addAvatarsToCache();

        // The change set returned by the helper is forwarded only when it is non-null; a null set
        // from a failed background run is passed to the helper as is.
        ApiSyncChangeSet conferenceChangeSet = ActiveCallHelper.getConferenceRelatedChangeSet(mApiSyncChangeSet);
        if (conferenceChangeSet != null) {
            ConferenceHelper.getInstance().onConferenceRelatedApiChanged(conferenceChangeSet);
        }
    }

    private void addAvatarsToCache() {
        // Only avatars with content bytes remain in mAvatars (see setupAvatarMap). For avatar id
        // 42 the URL is the connection URL followed by /api/v1/avatars/42/small.jpg.
        if (!mAvatars.isEmpty()) {

            SdkContext sdkContext = MainApplication.getActiveUserContext();
            if (sdkContext != null) {
                RequestManager glide = Glide.with(EldeNorOrm.context());
                String avatarBaseUrl = sdkContext.getConnectionUrl() + "/api/v1/avatars/";
                for (final AvatarModel avatar : mAvatars) {
                    final GlideUrl glideUrl = new GlideUrl(avatarBaseUrl + avatar.getId() + "/small.jpg");
                    loadAvatarContent(avatar, glideUrl);
                }
            }
        }
    }

    /**
     * Loads a LocalContent built from the avatar URL and the stored bytes as a file, caching the
     * source data (DiskCacheStrategy.DATA). When the file is ready, ConferenceHelper is told that
     * the avatar's small image now lives at that local file.
     */
    private void loadAvatarContent(final AvatarModel avatar, final GlideUrl glideUrl) {
        RequestManager glide = Glide.with(EldeNorOrm.context());
        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA);

        byte[] content = avatar.getContentBytes();
        // Skipped when there are no bytes or no server id, since the change set below identifies
        // the avatar by its id.
        if (content != null && avatar.getId() != null) {
            glide.asFile()
                    .load(new LocalContent(glideUrl, content))
                    .apply(options)
                    .listener(new RequestListener<File>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                            // Returning false lets Glide do its default failure handling; no
                            // change set is sent for a failed load.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(File file, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                            ApiSyncChangeSet changeSet = new ApiSyncChangeSet();

                            ApiAvatar apiAvatar = new ApiAvatar();
                            apiAvatar.setId(avatar.getId());
                            apiAvatar.setRef(avatar.getRef());
                            // Pointing small_url at the local file lets consumers of the change
                            // set read the image from disk.
                            apiAvatar.setProperty("small_url", new TextNode("file://" + file.getAbsolutePath()));

                            changeSet.setAvatars(Collections.singletonList(apiAvatar));

                            // Only the id, ref and small_url are set, so the change set carries
                            // just this one avatar update.
                            ConferenceHelper.getInstance().onConferenceRelatedApiChanged(changeSet);

                            return false;
                        }
                    })
                    .submit();
        }
    }

    /**
     * Keys are conversation local ids, resolved from each call's conversation ref, and calls
     * without a conversation are skipped. The LinkedHashMap keeps first-seen order and holds one
     * entry per conversation. For example, calls A and B both in conversation 7 give one entry, 7
     * mapped to B's link.
     */
    private Map<Long, ApiEntityLink<ApiConversation>> getConversationsForCalls(List<ConferenceCallModel> calls) {
        BaseEntityAccess access = EldeNorOrm.conversationModelAccess();

        Map<Long, ApiEntityLink<ApiConversation>> apiEntityLinkMap = new LinkedHashMap<>();

        for (ConferenceCallModel call : calls) {
            if (call.getConversation() != null) {
                Long localId = access.localIdFromRef(call.getConversation().getRef());
                apiEntityLinkMap.put(localId, call.getConversation());
            }
        }

        return apiEntityLinkMap;
    }

    /**
     * Collects the distinct users behind the loaded members. Map.put returns null when the server
     * id was not yet present, so each user is fetched and added to mUsers once, even if it is a
     * member of several call conversations.
     */
    private void setUpUserMap(SdkContext sdkContext) {
        BaseEntityAccess userAccess = EldeNorOrm.userModelAccess();

        for (ConversationMemberModel member : mConversationMembers) {
            if (member.getUser() != null) {
                String ref = member.getUser().getRef();
                String apiId = member.getUser().getId();

                Long userId = userAccess.localIdFromRef(ref);
                if (mUserIds.put(apiId, userId) == null) {
                    UserModel user = (UserModel) userAccess.get(sdkContext.getUserId(), userId);
                    mUsers.add(user);
                }
            }
        }
    }

    /**
     * Appends each linked conversation's members rather than replacing the list, so it relies on
     * mConversationMembers being empty on entry, as it is on the task's single run. The id map is
     * then built from the full list.
     */
    private void setupConversationMemberMap(SdkContext sdkContext, List<ConferenceCallModel> calls) {
        List<ConversationMemberModel> memberList;
        ConversationMemberAccess conversationMemberAccess = EldeNorOrm.conversationMemberModelAccess();
        Collection<ApiEntityLink<ApiConversation>> convoLinks = getConversationsForCalls(calls).values();

        for (ApiEntityLink<ApiConversation> link : convoLinks) {
            memberList = conversationMemberAccess.getByConversation(sdkContext.getUserId(), link);
            mConversationMembers.addAll(memberList);
        }

        mConversationMemberIds = createMapServerToLocalId(mConversationMembers);
    }

    /**
     * Queries contacts whose user_id column is among the local user ids; with no users the query
     * is skipped and the map is empty.
     */
    private void setUpContactMap(SdkContext sdkContext) {
        BaseEntityAccess contactAccess = EldeNorOrm.contactModelAccess();
        Collection<Long> userIds = getUserIds();
        mContacts = Collections.emptyList();
        if (!userIds.isEmpty()) {
            mContacts = (List<ContactModel>) contactAccess.getAll(sdkContext.getUserId(), "user_id", userIds, null, null, null, null, true);
        }

        mContactIds = createMapServerToLocalId(mContacts);
    }

    /**
     * Uses the same user_id query as contacts but drops avatars without stored content bytes. As a
     * result, mAvatarIds, the change set and addAvatarsToCache only see avatars whose image is
     * held locally.
     */
    private void setupAvatarMap(SdkContext sdkContext) {
        BaseEntityAccess avatarAccess = EldeNorOrm.avatarModelAccess();
        Collection<Long> userIds = getUserIds();
        mAvatars = Collections.emptyList();
        if (!userIds.isEmpty()) {
            mAvatars = (List<AvatarModel>) avatarAccess.getAll(sdkContext.getUserId(), "user_id", userIds, null, null, null, null, true);

            if (!mAvatars.isEmpty()) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // filtering in place.
                for (Iterator<AvatarModel> iterator = mAvatars.iterator(); iterator.hasNext(); ) {
                    AvatarModel avatar = iterator.next();
                    if (avatar.getContentBytes() == null) {
                        iterator.remove();
                    }
                }
            }
        }

        mAvatarIds = createMapServerToLocalId(mAvatars);
    }

    private void setupConferenceUsersMap(SdkContext sdkContext) {
        BaseEntityAccess conferenceUserAccess = EldeNorOrm.conferenceUserModelAccess();
        Collection<Long> userIds = getUserIds();
        mConferenceUsers = Collections.emptyList();
        if (!userIds.isEmpty()) {
            // Restricts conference users to the provider stored in preferences for the current
            // user, placed between quotes in the selection text.
            String selection = "provider = '" + SdkContextPrefs.getInstance().getProviderPref(sdkContext.getUserId()) + "'";
            mConferenceUsers = (List<ConferenceUserModel>) conferenceUserAccess.getAll(sdkContext.getUserId(), "user_id", userIds, null, selection, null, null, true);
        }

        mConferenceUserIds = createMapServerToLocalId(mConferenceUsers);
    }

    /**
     * Skipped when no conference users were found. Otherwise callers are matched by call_id
     * against the local ids of the loaded calls, not by conference user.
     */
    private void setupConferenceCallerMap(SdkContext sdkContext) {
        BaseEntityAccess conferenceCallerAccess = EldeNorOrm.conferenceCallerModelAccess();
        Collection<Long> conferenceUserIds = getConferenceUserIds();
        mConferenceCallers = Collections.emptyList();
        if (!conferenceUserIds.isEmpty()) {
            mConferenceCallers = (List<ConferenceCallerModel>) conferenceCallerAccess.getAll(sdkContext.getUserId(), "call_id", getConferenceCallIds(), null, null, null, null, true);
        }

        mConferenceCallerIds = createMapServerToLocalId(mConferenceCallers);
    }

    private void setupConversationMap(SdkContext sdkContext) {
        BaseEntityAccess conversationAccess = EldeNorOrm.conversationModelAccess();
        // Reuses getConversationsForCalls, so the conversation ids match those whose members were
        // loaded; conversations missing locally are skipped.
        Collection<Long> convoIds = getConversationsForCalls(mCalls).keySet();

        mConversations = new ArrayList<>();

        ConversationModel conversation;
        for (Long id : convoIds) {
            conversation = (ConversationModel) conversationAccess.get(sdkContext.getUserId(), id);
            if (conversation != null) {
                mConversations.add(conversation);
            }
        }

        mConversationIds = createMapServerToLocalId(mConversations);
    }

    /**
     * Loads only the current client. If none is found, mClients keeps its initial empty list and
     * the map is empty; setupDeviceMap does the same for the current device.
     */
    private void setupClientMap(SdkContext sdkContext) {
        String id = sdkContext.getClientId();
        ClientModel client = EldeNorOrm.clientModelAccess().get(sdkContext.getUserId(), id, true);
        if (client != null) {
            mClients = Collections.singletonList(client);
        }
        mClientIds = createMapServerToLocalId(mClients);
    }

    private void setupDeviceMap(SdkContext sdkContext) {
        String id = sdkContext.getDeviceId();
        DeviceModel device = EldeNorOrm.deviceModelAccess().get(sdkContext.getUserId(), id);
        if (device != null) {
            mDevices = Collections.singletonList(device);
        }
        mDeviceIds = createMapServerToLocalId(mDevices);
    }

    /**
     * These return views of the maps' values, so they show the maps as they are when read; the
     * setup order in doInBackground decides what they contain.
     */
    private Collection<Long> getConferenceUserIds() {
        return mConferenceUserIds.values();
    }

    private Collection<Long> getUserIds() {
        return mUserIds.values();
    }

    private Collection<Long> getConferenceCallIds() {
        return mConferenceCallIds.values();
    }

    /**
     * Keeps only entities that carry a local id. If two entities share a server id, the later
     * local id wins: ids a→1 then a→2 give a mapped to 2.
     */
    private Map<String, Long> createMapServerToLocalId(List<? extends ApiEntity> entityList) {
        Map<String, Long> ids = new HashMap<>();
        for (ApiEntity entity : entityList) {
            if (entity instanceof LocallyStored) {
                Long localId = ((LocallyStored) entity).getLocalId();
                ids.put(entity.getId(), localId);
            }
        }

        return ids;
    }

    /**
     * Each non-empty list is converted with its access object's toParent and set on the change
     * set; an empty or null list leaves that part of the change set untouched.
     */
    private ApiSyncChangeSet convertListsToChangeSet() {
        ApiSyncChangeSet changeSet = new ApiSyncChangeSet();

        if (mUsers != null && !mUsers.isEmpty()) {
            changeSet.setUsers(EldeNorOrm.userModelAccess().toParent(mUsers));
        }

        if (mContacts != null && !mContacts.isEmpty()) {
            changeSet.setContacts(EldeNorOrm.contactModelAccess().toParent(mContacts));
        }

        if (mAvatars != null && !mAvatars.isEmpty()) {
            changeSet.setAvatars(EldeNorOrm.avatarModelAccess().toParent(mAvatars));
        }

        if (mConferenceUsers != null && !mConferenceUsers.isEmpty()) {
            changeSet.setConferenceUsers(EldeNorOrm.conferenceUserModelAccess().toParent(mConferenceUsers));
        }

        if (mCalls != null && !mCalls.isEmpty()) {
            changeSet.setConferenceCalls(EldeNorOrm.conferenceCallModelAccess().toParent(mCalls));
        }

        if (mConferenceCallers != null && !mConferenceCallers.isEmpty()) {
            changeSet.setConferenceCallers(EldeNorOrm.conferenceCallerModelAccess().toParent(mConferenceCallers));
        }

        if (mConversations != null && !mConversations.isEmpty()) {
            changeSet.setConversations(EldeNorOrm.conversationModelAccess().toParent(mConversations));
        }

        if (mClients != null && !mClients.isEmpty()) {
            changeSet.setClients(EldeNorOrm.clientModelAccess().toParent(mClients));
        }

        if (mDevices != null && !mDevices.isEmpty()) {
            changeSet.setDevices(EldeNorOrm.deviceModelAccess().toParent(mDevices));
        }

        if (mConversationMembers != null && !mConversationMembers.isEmpty()) {
            changeSet.setConversationMembers(EldeNorOrm.conversationMemberModelAccess().toParent(mConversationMembers));
        }

        return changeSet;
    }

}
