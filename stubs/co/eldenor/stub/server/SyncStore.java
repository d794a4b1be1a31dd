/*
 * Stand-in for the messenger server, written from the client's calls alone (not the real server).
 * This part holds every synced entity in memory and serves POST devices/{id}/sync as the client's
 * SyncTemplate, BaseSyncWorker and SyncOperations use it:
 * - each posted change set is applied in order and answered by one result change set, in which every
 *   entity (nested ones too) carries its new _id next to the _ref it was posted with;
 * - entities nested in a posted entity (a message's ciphers, recipients, attachments and mentions, a
 *   conversation's members and groups, a group's members, a contact's phones and emails) are stored flat,
 *   with a link back to their parent, as the client reads them with embedding=none;
 * - a link may name an entity by the _ref it was posted with; the server turns it into the _id;
 * - the changes handed back are those the user may see, changed after `since` or not yet handed to
 *   this user on this device; what the device posted in the same sync is left out, except conference
 *   calls and callers, which every device in the call gets back (the poster's device starts its call
 *   when its own call and caller come back, see ConferenceCallSyncHandler / ConferenceCallerSyncHandler).
 * - a user is handed only the contacts it owns (one per person in its database): the others of its conversations
 *   get a contact of its own made, and links to another user's contact are handed out as links to its own.
 */
package co.eldenor.stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.util.StdDateFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class SyncStore {

    static final ObjectMapper JSON = new ObjectMapper();

    /** Nested lists the client posts inside an entity, and the collection each is stored in. */
    private static final Map<String, Map<String, String>> CHILDREN = Map.of(
            "messages", Map.of("ciphers", "message_ciphers", "recipients", "message_recipients",
                    "attachments", "message_attachments", "mentions", "message_mentions"),
            "conversations", Map.of("members", "conversation_members", "groups", "conversation_groups"),
            "groups", Map.of("members", "group_members"),
            "contacts", Map.of("phones", "contact_phones", "emails", "contact_emails"));

    /** The field by which a nested entity links back to its parent. */
    private static final Map<String, String> PARENT_LINK = Map.of(
            "messages", "message", "conversations", "conversation", "groups", "group", "contacts", "contact");

    /** The link a new entity gets to the posting user when it has none. */
    private static final Map<String, String> OWNER_LINK = Map.of(
            "messages", "from_user", "conversations", "owner_user", "contacts", "owner", "clients", "owner",
            "tags", "owner", "groups", "created_by", "keys", "owner", "avatars", "user");

    private static final String[] LINK_FLAGS = {"_unlink", "_destroy", "linked_at", "unlinked_at"};

    private final Map<String, Map<String, ObjectNode>> collections = new LinkedHashMap<>();
    /** Entity id to the time of its last change (strictly increasing, see tick()). */
    private final Map<String, Long> stamps = new HashMap<>();
    /** "user|device" + posted _ref to the _id it was given. */
    private final Map<String, String> refs = new HashMap<>();
    /** "user|device" to the ids already handed out there. */
    private final Map<String, Set<String>> delivered = new HashMap<>();
    /** Ids sort in creation order, also across restarts (the client compares message ids as strings). */
    private final String idPrefix = String.format("%08x", System.currentTimeMillis() / 1000);
    private long idCounter;
    private long lastTick;

    /** One posted entity; parentLinks are the links its nested children hold back to it. */
    private static final class Item {
        final String collection;
        final ObjectNode node;
        final String ref;
        final List<ObjectNode> parentLinks = new ArrayList<>();

        Item(String collection, ObjectNode node) {
            this.collection = collection;
            this.node = node;
            this.ref = text(node, "_ref");
            node.remove("_ref");
        }
    }

    long tick() {
        lastTick = Math.max(System.currentTimeMillis(), lastTick + 1);
        return lastTick;
    }

    String newId() {
        return idPrefix + String.format("%016x", ++idCounter);
    }

    static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** Lenient ISO-8601 parse; a '+' of the offset may arrive as a space. Null when unreadable. */
    static Long parseIso(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new StdDateFormat().parse(text.trim().replace(' ', '+')).getTime();
        } catch (Exception e) {
            return null;
        }
    }

    static String text(JsonNode node, String field) {
        JsonNode value = node == null ? null : node.get(field);
        return value == null || value.isNull() || value.asText().isEmpty() ? null : value.asText();
    }

    static String linkId(JsonNode node, String field) {
        JsonNode link = node == null ? null : node.get(field);
        return link != null && link.isObject() ? text(link, "_id") : null;
    }

    static ObjectNode link(String id) {
        return JSON.createObjectNode().put("_id", id);
    }

    Collection<ObjectNode> all(String collection) {
        return collection(collection).values();
    }

    ObjectNode get(String collection, String id) {
        return id == null ? null : collection(collection).get(id);
    }

    /** Stores a new entity, giving it an _id unless it has one, and created_at / updated_at. */
    ObjectNode create(String collection, ObjectNode entity) {
        if (text(entity, "_id") == null) {
            entity.put("_id", newId());
        }
        long now = tick();
        entity.put("created_at", iso(now));
        entity.put("updated_at", iso(now));
        collection(collection).put(entity.get("_id").asText(), entity);
        stamps.put(entity.get("_id").asText(), now);
        return entity;
    }

    /** Marks a stored entity as changed, so the next syncs hand it out again. */
    void touch(ObjectNode entity) {
        long now = tick();
        entity.put("updated_at", iso(now));
        stamps.put(entity.get("_id").asText(), now);
    }

    /** Applies a single entity posted outside sync (REST create/update) and returns the stored copy with its _ref. */
    ObjectNode post(String userId, String deviceId, String collection, ObjectNode entity) {
        ObjectNode changeSet = JSON.createObjectNode();
        changeSet.putArray(collection).add(entity);
        return (ObjectNode) apply(userId, deviceId, changeSet, new HashSet<>()).get(collection).get(0);
    }

    /**
     * Applies one posted change set and returns its result change set. Every entity gets its _id before
     * any link is resolved, so links inside the set may name entities created in it. An unknown _ref
     * throws IllegalArgumentException before anything is stored. Ids applied are added to appliedIds.
     */
    ObjectNode apply(String userId, String deviceId, ObjectNode changeSet, Set<String> appliedIds) {
        // Refs are only unique within one client's database; anonymous posts have no scope to keep them in.
        String scope = userId == null && deviceId == null ? null : userId + "|" + deviceId;
        List<Item> items = new ArrayList<>();
        Item profile = null;
        List<String> fields = new ArrayList<>();
        changeSet.fieldNames().forEachRemaining(fields::add);
        for (String field : fields) {
            JsonNode value = changeSet.get(field);
            if ("profile".equals(field) && value.isObject()) {
                profile = flatten("users", ((ObjectNode) value).deepCopy(), items);
                if (text(profile.node, "_id") == null) {
                    profile.node.put("_id", userId);
                }
            } else if (value.isArray()) {
                for (JsonNode entity : value) {
                    if (entity.isObject()) {
                        flatten(field, ((ObjectNode) entity).deepCopy(), items);
                    }
                }
            }
        }

        for (Item item : items) {
            String id = text(item.node, "_id");
            if (id == null && item.ref != null && scope != null) {
                id = refs.get(scope + item.ref);
            }
            if (id == null) {
                id = newId();
            }
            if (item.ref != null && scope != null) {
                refs.put(scope + item.ref, id);
            }
            item.node.put("_id", id);
            for (ObjectNode parentLink : item.parentLinks) {
                parentLink.put("_id", id);
            }
        }
        for (Item item : items) {
            resolveLinks(scope, item.node);
        }

        ObjectNode result = JSON.createObjectNode();
        for (String field : new String[]{"_ref", "event_type"}) {
            if (changeSet.hasNonNull(field)) {
                result.set(field, changeSet.get(field));
            }
        }
        for (Item item : items) {
            String id = item.node.get("_id").asText();
            ObjectNode stored = get(item.collection, id);
            if (stored == null) {
                String owner = OWNER_LINK.get(item.collection);
                if (owner != null && userId != null && !item.node.hasNonNull(owner)) {
                    item.node.set(owner, link(userId));
                }
                ObjectNode contactUser = "contacts".equals(item.collection) ? get("users", linkId(item.node, "user")) : null;
                if (contactUser != null && !item.node.hasNonNull("display_name")) {
                    item.node.put("display_name", (contactUser.path("first_name").asText() + " "
                            + contactUser.path("last_name").asText()).trim());
                }
                if ("messages".equals(item.collection)) {
                    item.node.put("sent", true);
                    item.node.put("sent_at", iso(System.currentTimeMillis()));
                }
                stored = create(item.collection, item.node);
            } else {
                List<String> names = new ArrayList<>();
                item.node.fieldNames().forEachRemaining(names::add);
                for (String name : names) {
                    if (!name.equals("created_at") && !name.equals("updated_at")) {
                        stored.set(name, item.node.get(name));
                    }
                }
                touch(stored);
            }
            appliedIds.add(id);
            ObjectNode echo = output(item.collection, stored);
            if (item.ref != null) {
                echo.put("_ref", item.ref);
            }
            if (item == profile) {
                result.set("profile", echo);
            } else {
                result.withArray(item.collection).add(echo);
            }
        }
        return result;
    }

    /**
     * The changes one sync hands back: every entity the user may see (policies and management actions
     * only, for a device's own sync) in the included collections, changed after `since` or not yet handed
     * out to this user on this device. A `since` at or before the user's creation hands out everything.
     */
    ObjectNode changesFor(String userId, String deviceId, Long since, Set<String> includes, Set<String> filters,
                          Set<String> skipIds) {
        Set<String> seen = delivered.computeIfAbsent(userId + "|" + deviceId, k -> new HashSet<>());
        Long viewerCreated = parseIso(text(userId != null ? get("users", userId) : get("devices", deviceId), "created_at"));
        boolean everything = since == null || viewerCreated == null || since <= viewerCreated;
        Visibility visibility = new Visibility(userId, deviceId, filters);
        ObjectNode changes = JSON.createObjectNode();
        for (Map.Entry<String, Map<String, ObjectNode>> collection : collections.entrySet()) {
            if (includes != null && !includes.contains(collection.getKey())) {
                continue;
            }
            for (ObjectNode entity : collection.getValue().values()) {
                String id = entity.get("_id").asText();
                if (skipIds.contains(id) && !collection.getKey().startsWith("conference_call")) {
                    seen.add(id);
                    continue;
                }
                boolean changed = everything || stamps.get(id) > since || !seen.contains(id);
                if (changed && visibility.visible(collection.getKey(), entity)) {
                    changes.withArray(collection.getKey()).add(visibility.withOwnContacts(output(collection.getKey(), entity)));
                    seen.add(id);
                }
            }
        }
        return changes;
    }

    /** The copy handed to clients: device secrets stay out, contacts carry their whole user. */
    ObjectNode output(String collection, ObjectNode entity) {
        ObjectNode copy = entity.deepCopy();
        copy.remove("secret");
        if ("contacts".equals(collection)) {
            ObjectNode user = get("users", linkId(entity, "user"));
            if (user != null) {
                copy.set("user", user.deepCopy());
            }
        }
        return copy;
    }

    private Map<String, ObjectNode> collection(String name) {
        return collections.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    private Item flatten(String collection, ObjectNode node, List<Item> items) {
        Item item = new Item(collection, node);
        items.add(item);
        Map<String, String> children = CHILDREN.getOrDefault(collection, Map.of());
        for (Map.Entry<String, String> child : children.entrySet()) {
            JsonNode list = node.remove(child.getKey());
            if (list == null || !list.isArray()) {
                continue;
            }
            for (JsonNode childNode : list) {
                if (childNode.isObject()) {
                    ObjectNode copy = ((ObjectNode) childNode).deepCopy();
                    ObjectNode parentLink = JSON.createObjectNode();
                    item.parentLinks.add(parentLink);
                    copy.set(PARENT_LINK.get(collection), parentLink);
                    flatten(child.getValue(), copy, items);
                }
            }
        }
        return item;
    }

    /** Turns every nested object that names an entity (by _id or a known _ref) into a plain link. */
    private void resolveLinks(String scope, ObjectNode node) {
        List<String> names = new ArrayList<>();
        node.fieldNames().forEachRemaining(names::add);
        for (String name : names) {
            JsonNode value = node.get(name);
            if (value.isObject()) {
                node.set(name, toLink(scope, (ObjectNode) value));
            } else if (value.isArray()) {
                ArrayNode array = (ArrayNode) value;
                for (int i = 0; i < array.size(); i++) {
                    if (array.get(i).isObject()) {
                        array.set(i, toLink(scope, (ObjectNode) array.get(i)));
                    }
                }
            }
        }
    }

    private ObjectNode toLink(String scope, ObjectNode object) {
        String id = text(object, "_id");
        String ref = text(object, "_ref");
        if (id == null && ref == null) {
            resolveLinks(scope, object);
            return object;
        }
        if (id == null) {
            id = scope == null ? null : refs.get(scope + ref);
            if (id == null) {
                throw new IllegalArgumentException("Unknown reference " + ref);
            }
        }
        ObjectNode link = link(id);
        for (String flag : LINK_FLAGS) {
            if (object.has(flag)) {
                link.set(flag, object.get(flag));
            }
        }
        // A mapped contact (message "from", conversation "owner") names its user too.
        if (object.get("user") instanceof ObjectNode) {
            link.set("user", toLink(scope, (ObjectNode) object.get("user")));
        }
        return link;
    }

    /** Who may see what, worked out afresh for each sync. */
    private final class Visibility {
        private final String userId;
        private final String deviceId;
        private final boolean ownRecipientsOnly;
        private final boolean deviceCiphersOnly;
        private final Set<String> users = new HashSet<>();
        private final Set<String> contacts = new HashSet<>();
        private final Set<String> conversations = new HashSet<>();
        private final Set<String> messages = new HashSet<>();
        private final Set<String> groups = new HashSet<>();
        private final Set<String> calls = new HashSet<>();
        private final Set<String> clients = new HashSet<>();
        private final Set<String> devices = new HashSet<>();
        private final Set<String> organizations = new HashSet<>();
        /** The user's own contact for each user, by user id. */
        private final Map<String, String> ownContacts = new HashMap<>();

        Visibility(String userId, String deviceId, Set<String> filters) {
            this.userId = userId;
            this.deviceId = deviceId;
            ownRecipientsOnly = filters != null && filters.contains("message_recipients_for_current_user");
            deviceCiphersOnly = filters != null && filters.contains("message_ciphers_for_current_device");
            if (userId == null) {
                return;
            }
            users.add(userId);
            for (ObjectNode conversation : all("conversations")) {
                if (userId.equals(linkId(conversation, "owner_user"))) {
                    conversations.add(text(conversation, "_id"));
                }
            }
            for (ObjectNode member : all("conversation_members")) {
                if (userId.equals(linkId(member, "user"))) {
                    addIfSet(conversations, linkId(member, "conversation"));
                }
            }
            for (ObjectNode member : all("conversation_members")) {
                if (conversations.contains(linkId(member, "conversation"))) {
                    addIfSet(users, linkId(member, "user"));
                }
            }
            for (String id : conversations) {
                ObjectNode conversation = get("conversations", id);
                addIfSet(users, linkId(conversation, "owner_user"));
            }
            // Each user sees the others of its conversations through contacts of its own (one contact per
            // user in its database): one it lacks is made, as no messaging contact (ContactOperations.create
            // turns it into one when the user adds that person); links to others' contacts are handed out
            // as links to these (see withOwnContacts).
            for (ObjectNode contact : all("contacts")) {
                if (userId.equals(linkId(contact, "owner"))) {
                    ownContacts.put(linkId(contact, "user"), text(contact, "_id"));
                }
            }
            for (String user : users) {
                if (!user.equals(userId) && !ownContacts.containsKey(user)) {
                    ObjectNode contact = JSON.createObjectNode().put("messaging_contact", false).set("user", link(user));
                    ownContacts.put(user, text(post(userId, null, "contacts", contact), "_id"));
                }
            }
            for (ObjectNode contact : all("contacts")) {
                if (userId.equals(linkId(contact, "owner"))) {
                    contacts.add(text(contact, "_id"));
                    addIfSet(users, linkId(contact, "user"));
                }
            }
            for (ObjectNode message : all("messages")) {
                if (conversations.contains(linkId(message, "conversation"))) {
                    messages.add(text(message, "_id"));
                }
            }
            for (ObjectNode group : all("groups")) {
                if (userId.equals(linkId(group, "created_by"))) {
                    groups.add(text(group, "_id"));
                }
            }
            for (ObjectNode member : all("group_members")) {
                if (userId.equals(linkId(member, "user"))) {
                    addIfSet(groups, linkId(member, "group"));
                }
            }
            // The members of the user's groups (shown in the member list) and who made each group.
            for (ObjectNode member : all("group_members")) {
                if (groups.contains(linkId(member, "group"))) {
                    addIfSet(users, linkId(member, "user"));
                }
            }
            for (String id : groups) {
                addIfSet(users, linkId(get("groups", id), "created_by"));
            }
            for (ObjectNode call : all("conference_calls")) {
                if (conversations.contains(linkId(call, "conversation"))) {
                    calls.add(text(call, "_id"));
                }
            }
            for (ObjectNode client : all("clients")) {
                if (userId.equals(linkId(client, "owner"))) {
                    clients.add(text(client, "_id"));
                    addIfSet(devices, linkId(client, "device"));
                }
            }
            for (ObjectNode key : all("keys")) {
                if (users.contains(linkId(key, "owner"))) {
                    addIfSet(devices, linkId(key, "device"));
                }
            }
            // The organizations that enroll the user, as the enrollment consent screen names them.
            for (ObjectNode enrollment : all("org_enrollments")) {
                if (userId.equals(linkId(enrollment, "user"))) {
                    addIfSet(organizations, linkId(enrollment, "organization"));
                }
            }
        }

        boolean visible(String collection, ObjectNode entity) {
            String id = text(entity, "_id");
            if (collection.equals("policy_statements") || collection.equals("management_actions")) {
                String user = linkId(entity, "user");
                String client = linkId(entity, "client");
                String device = linkId(entity, "device");
                return (user == null && client == null && device == null) || (user != null && user.equals(userId))
                        || (device != null && device.equals(deviceId)) || clients.contains(client);
            }
            if (userId == null) {
                return false;
            }
            switch (collection) {
                case "users":
                    return users.contains(id);
                case "contacts":
                    return contacts.contains(id);
                case "conversations":
                    return conversations.contains(id);
                case "conversation_members":
                case "conversation_groups":
                case "conference_calls":
                    return conversations.contains(linkId(entity, "conversation"));
                case "messages":
                    return messages.contains(id);
                case "message_attachments":
                case "message_mentions":
                    return messages.contains(linkId(entity, "message"));
                case "message_recipients": {
                    String message = linkId(entity, "message");
                    return messages.contains(message) && (!ownRecipientsOnly || userId.equals(linkId(entity, "user"))
                            || userId.equals(linkId(get("messages", message), "from_user")));
                }
                case "message_ciphers": {
                    ObjectNode key = get("keys", linkId(entity, "key"));
                    return messages.contains(linkId(entity, "message")) && userId.equals(linkId(key, "owner"))
                            && (!deviceCiphersOnly || deviceId.equals(linkId(key, "device")));
                }
                case "keys":
                    return users.contains(linkId(entity, "owner"));
                case "devices":
                    return devices.contains(id);
                case "clients":
                    return clients.contains(id);
                case "groups":
                    return groups.contains(id);
                case "group_members":
                    return groups.contains(linkId(entity, "group"));
                case "conference_callers":
                    return calls.contains(linkId(entity, "call"));
                case "conference_users":
                case "avatars":
                    return users.contains(linkId(entity, "user"));
                case "organizations":
                    return organizations.contains(id) || userId.equals(linkId(entity, "owner"));
                case "auditors":
                    return userId.equals(linkId(entity, "auditee")) || userId.equals(linkId(entity, "auditor"));
                case "tags":
                    // A reaction goes to every user who sees its message; other tags as below.
                    if ("reaction".equals(text(entity, "type")) && messages.contains(linkId(entity, "message"))) {
                        return true;
                    }
                    // fall through
                default:
                    return userId.equals(linkId(entity, "user")) || userId.equals(linkId(entity, "owner"));
            }
        }

        /** The copy handed out, its links to another user's contact turned into links to the user's own for that person. */
        ObjectNode withOwnContacts(ObjectNode copy) {
            copy.fields().forEachRemaining(field -> {
                ObjectNode contact = get("contacts", linkId(copy, field.getKey()));
                String own = contact == null ? null : ownContacts.get(linkId(contact, "user"));
                if (own != null) {
                    ((ObjectNode) field.getValue()).put("_id", own);
                }
            });
            return copy;
        }

        private void addIfSet(Set<String> set, String id) {
            if (id != null) {
                set.add(id);
            }
        }
    }
}
