/*
 * Holds process-wide maps keyed by entity id, one for each entity category, and uses their keys to
 * cut an ApiSyncChangeSet down to the entities already tracked. The setters install the maps, the
 * add methods extend them and clearLists empties them; getConferenceRelatedChangeSet, newMemberIds
 * and newCallerIds only read them. Only the map keys are consulted here, and the Long values are
 * never read. Results use null rather than an empty collection to mean nothing matched.
 */
package co.eldenor.android.sdk.helper;

import co.eldenor.client.api.ApiConferenceCaller;
import co.eldenor.client.api.ApiConversationMember;
import co.eldenor.client.api.ApiEntity;
import co.eldenor.client.api.ApiSyncChangeSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ActiveCallHelper {

    /**
     * Every map starts empty; a setter replaces the reference with the caller's own map, so later
     * changes the caller makes to that map show up here.
     */
    private static Map<String, Long> sUserIds = new HashMap<>();
    private static Map<String, Long> sContactIds = new HashMap<>();
    private static Map<String, Long> sAvatarIds = new HashMap<>();
    private static Map<String, Long> sConferenceUserIds = new HashMap<>();
    private static Map<String, Long> sConferenceCallIds = new HashMap<>();
    private static Map<String, Long> sConferenceCallerIds = new HashMap<>();
    private static Map<String, Long> sConversationIds = new HashMap<>();
    private static Map<String, Long> sConversationMemberIds = new HashMap<>();
    private static Map<String, Long> sClientIds = new HashMap<>();
    private static Map<String, Long> sDeviceIds = new HashMap<>();

    public static void setUserIds(Map<String, Long> sUserIds) {
        ActiveCallHelper.sUserIds = sUserIds;
    }

    public static void setContactIds(Map<String, Long> sContactIds) {
        ActiveCallHelper.sContactIds = sContactIds;
    }

    public static void setAvatarIds(Map<String, Long> sAvatarIds) {
        ActiveCallHelper.sAvatarIds = sAvatarIds;
    }

    public static void setConferenceUserIds(Map<String, Long> sConferenceUserIds) {
        ActiveCallHelper.sConferenceUserIds = sConferenceUserIds;
    }

    public static void setConferenceCallIds(Map<String, Long> sConferenceCallIds) {
        ActiveCallHelper.sConferenceCallIds = sConferenceCallIds;
    }

    public static void setConferenceCallerIds(Map<String, Long> sConferenceCallerIds) {
        ActiveCallHelper.sConferenceCallerIds = sConferenceCallerIds;
    }

    /**
     * Copies the current map into a new HashMap before adding, so a map stored earlier by
     * setConferenceCallerIds is left unchanged; entries in the argument overwrite existing ones
     * with the same key.
     */
    public static void addConferenceCallerIds(Map<String, Long> sConferenceCallerIds) {
        ActiveCallHelper.sConferenceCallerIds = new HashMap<>(ActiveCallHelper.sConferenceCallerIds);
        ActiveCallHelper.sConferenceCallerIds.putAll(sConferenceCallerIds);
    }

    public static void setConversationIds(Map<String, Long> sConversationIds) {
        ActiveCallHelper.sConversationIds = sConversationIds;
    }

    public static void setConversationMemberIds(Map<String, Long> sConversationMemberIds) {
        ActiveCallHelper.sConversationMemberIds = sConversationMemberIds;
    }

    /**
     * Same copy-then-putAll as addConferenceCallerIds, applied to the conversation member ids.
     */
    public static void addConversationMemberIds(Map<String, Long> sConversationMemberIds) {
        ActiveCallHelper.sConversationMemberIds = new HashMap<>(ActiveCallHelper.sConversationMemberIds);
        ActiveCallHelper.sConversationMemberIds.putAll(sConversationMemberIds);
    }

    public static void setClientIds(Map<String, Long> sClientIds) {
        ActiveCallHelper.sClientIds = sClientIds;
    }

    public static void setDeviceIds(Map<String, Long> sDeviceIds) {
        ActiveCallHelper.sDeviceIds = sDeviceIds;
    }

    /**
     * Clears each current map in place, so a map handed to a setter earlier is emptied as well; a
     * map replaced by an add method is a private copy.
     */
    public static void clearLists() {
        sUserIds.clear();
        sContactIds.clear();
        sAvatarIds.clear();
        sConferenceUserIds.clear();
        sConferenceCallIds.clear();
        sConferenceCallerIds.clear();
        sConversationIds.clear();
        sConversationMemberIds.clear();
        sClientIds.clear();
        sDeviceIds.clear();
    }

    /**
     * True when nothing in this category can match: either no ids are tracked, or the entity
     * collection is null or empty.
     */
    private static <E extends ApiEntity> boolean isEmpty(Map<String, Long> idList,
        Collection<E> entityList) {
        return idList.isEmpty() || entityList == null || entityList.isEmpty();
    }

    /**
     * Returns null for a null set, or when none of the ten categories pairs tracked ids with
     * incoming entities; otherwise it builds a filtered copy. A non-null result can still hold no
     * entities, because ids may be tracked without any incoming entity matching them.
     */
    public static ApiSyncChangeSet getConferenceRelatedChangeSet(ApiSyncChangeSet set) {
        if (set == null) { return null; }

        if (isEmpty(sUserIds, set.getUsers()) &&
            isEmpty(sAvatarIds, set.getAvatars()) &&
            isEmpty(sContactIds, set.getContacts()) &&
            isEmpty(sConferenceUserIds, set.getConferenceUsers()) &&
            isEmpty(sConferenceCallIds, set.getConferenceCalls()) &&
            isEmpty(sConferenceCallerIds, set.getConferenceCallers()) &&
            isEmpty(sConversationIds, set.getConversations()) &&
            isEmpty(sConversationMemberIds, set.getConversationMembers()) &&
            isEmpty(sClientIds, set.getClients()) &&
            isEmpty(sDeviceIds, set.getDevices())) {
            return null;
        }

        return getApiSyncChangeSet(set);
    }

    /**
     * Builds a fresh change set in which each category keeps only entities whose id is a key in
     * the matching map. Example: tracked user ids {u1} and incoming users [u1, u2] give users
     * [u1], and contacts with no match give null contacts.
     */
    private static ApiSyncChangeSet getApiSyncChangeSet(ApiSyncChangeSet set) {
        ApiSyncChangeSet changeSet = new ApiSyncChangeSet();
        changeSet.setUsers(filter(sUserIds, set.getUsers()));
        changeSet.setContacts(filter(sContactIds, set.getContacts()));
        changeSet.setAvatars(filter(sAvatarIds, set.getAvatars()));
        changeSet.setConferenceUsers(filter(sConferenceUserIds, set.getConferenceUsers()));
        changeSet.setConferenceCalls(filter(sConferenceCallIds, set.getConferenceCalls()));
        changeSet.setConferenceCallers(filter(sConferenceCallerIds, set.getConferenceCallers()));
        changeSet.setConversations(filter(sConversationIds, set.getConversations()));
        changeSet.setConversationMembers(filter(sConversationMemberIds, set.getConversationMembers()));
        changeSet.setClients(filter(sClientIds, set.getClients()));
        changeSet.setDevices(filter(sDeviceIds, set.getDevices()));
        return changeSet;
    }

    /**
     * Returns null, not an empty list, when the collection is null, empty, or has no entity whose
     * getId() is a key of idList; matches keep their input order, and duplicates are kept.
     */
    private static <E extends ApiEntity> List<E> filter(Map<String, Long> idList, Collection<E> entityList) {
        List<E> foundItems = null;
        if (entityList != null && !entityList.isEmpty()) {
            for (E entity : entityList) {
                if (idList.containsKey(entity.getId())) {
                    if (foundItems == null) {
                        foundItems = new ArrayList<>();
                    }
                    foundItems.add(entity);
                }
            }
        }
        return foundItems;
    }

    /**
     * Collects the ids of members not yet tracked whose conversation is tracked, skipping members
     * with a null conversation. Example: with conversation c1 and member m1 tracked, input m1(c1),
     * m2(c1), m3(c2) gives {m2}. Returns null when none qualify; the LinkedHashSet keeps
     * first-seen order and drops repeated ids.
     */
    public static Set<String> newMemberIds(Collection<ApiConversationMember> memberList) {
        Set<String> newMemberIds = null;
        if (memberList != null && !memberList.isEmpty()) {
            for (ApiConversationMember member : memberList) {
                if (!sConversationMemberIds.containsKey(member.getId()) &&
                    member.getConversation() != null &&
                    sConversationIds.containsKey(member.getConversation().getId())) {
                    if (newMemberIds == null) { newMemberIds = new LinkedHashSet<>(); }
                    newMemberIds.add(member.getId());
                }
            }
        }
        return newMemberIds;
    }

    /**
     * Same rule as newMemberIds, applied to callers and their calls: an untracked caller whose
     * non-null call is tracked is returned.
     */
    public static Set<String> newCallerIds(Collection<ApiConferenceCaller> callerList) {
        Set<String> newCallerIds = null;
        if (callerList != null && !callerList.isEmpty()) {
            for (ApiConferenceCaller caller : callerList) {
                if (!sConferenceCallerIds.containsKey(caller.getId()) &&
                    caller.getCall() != null &&
                    sConferenceCallIds.containsKey(caller.getCall().getId())) {
                    if (newCallerIds == null) { newCallerIds = new LinkedHashSet<>(); }
                    newCallerIds.add(caller.getId());
                }
            }
        }
        return newCallerIds;
    }
}
