/*
 * Sends a client's messaging calls through EldeNorApi: contacts and conversations under a user,
 * messages under a user or conversation, and attachments under a message. Each method wraps its
 * payload in the matching Protocol request envelope, sends it, and unwraps the data field of the
 * typed response. List calls turn a null data field into an empty list. Create calls also pass the
 * returned entity to copyRefData on the object the caller supplied. Message search and attachment
 * upload build their own parameter maps, search doing so in fetchConnectionList.
 */
package co.eldenor.client.api.impl;

import co.eldenor.client.api.ApiContact;
import co.eldenor.client.api.ApiConversation;
import co.eldenor.client.api.ApiEntity;
import co.eldenor.client.api.ApiGenericRequest;
import co.eldenor.client.api.ApiGenericResponse;
import co.eldenor.client.api.ApiMessage;
import co.eldenor.client.api.ApiMessageAttachment;
import co.eldenor.client.api.EldeNorApi;
import co.eldenor.client.api.EntityResource;
import co.eldenor.client.api.MessagingOperations;
import co.eldenor.client.api.Protocol;

import com.fasterxml.jackson.databind.util.ISO8601Utils;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Thin client over the messaging endpoints of EldeNorApi. Every public operation checks
 * authorization before it builds a request, so an unauthorized template fails without any network
 * call.
 */
class MessagingTemplate extends AbstractEldeNorOperations implements MessagingOperations {

    /**
     * Shared transport for every call: each method passes a context such as "users/" + id and a
     * resource name, with a null resource where the context alone names the target.
     */
    private final EldeNorApi eldenorApi;

    public MessagingTemplate(EldeNorApi eldenorApi, boolean isAuthorized) {
        super(isAuthorized);
        this.eldenorApi = eldenorApi;
    }

    @Override
    public List<ApiContact> searchUserContacts(String userId, String query) {
        requireAuthorization();
        // Unlike fetchConnectionList, the query is added unconditionally, so a null or blank query
        // is still put in the map.
        MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        params.add("query", query);
        Protocol.ContactsResponse response = eldenorApi.get("users/" + userId, "contacts/search",
                Protocol.ContactsResponse.class, params);
        // A missing data field yields an immutable empty list, so callers can iterate without a
        // null check but must not add to the result.
        return response.getData() == null ? Collections.<ApiContact>emptyList() : response.getData();
    }

    @Override
    public List<ApiContact> listUserContacts(String userId, Map<String, String> filterParams) {
        requireAuthorization();
        Protocol.ContactsResponse response = eldenorApi.get("users/" + userId, "contacts",
                Protocol.ContactsResponse.class, toMultiValueMap(filterParams));
        return response.getData() == null ? Collections.<ApiContact>emptyList() : response.getData();
    }

    @Override
    public ApiContact createUserContact(String userId, ApiContact contact) {
        requireAuthorization();
        Protocol.ContactRequest request = new Protocol.ContactRequest();
        request.setData(contact);
        Protocol.ContactResponse response = eldenorApi.post("users/" + userId, "contacts",
                Protocol.ContactResponse.class, request);
        // The response entity is passed to copyRefData on the caller's contact before it is
        // returned, so a caller that keeps only its own object still receives what copyRefData
        // transfers.
        contact.copyRefData(response.getData());
        return response.getData();
    }

    @Override
    public void updateContact(ApiContact contact) {
        requireAuthorization();
        Protocol.ContactRequest request = new Protocol.ContactRequest();
        request.setData(contact);
        // With a null resource, the contact's id path is the whole target; nothing the call
        // returns is used, so no server data flows back into the contact.
        eldenorApi.put("contacts/" + contact.getId(), null, request);
    }

    @Override
    public List<ApiConversation> listUserConversations(String userId, Map<String, String> filterParams) {
        requireAuthorization();
        MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        params.setAll(filterParams);
        Protocol.ConversationsResponse response = eldenorApi.get("users/" + userId, "conversations",
                Protocol.ConversationsResponse.class, params);
        return response.getData() == null ? Collections.<ApiConversation>emptyList() : response.getData();
    }

    @Override
    public ApiConversation createUserConversation(String userId, ApiConversation conversation) {
        requireAuthorization();
        Protocol.ConversationRequest request = new Protocol.ConversationRequest();
        request.setData(conversation);
        Protocol.ConversationRequest response = eldenorApi.post("users/" + userId, "conversations",
                Protocol.ConversationRequest.class, request);
        conversation.copyRefData(response.getData());
        return response.getData();
    }

    @Override
    public void updateConversation(ApiConversation conversation) {
        requireAuthorization();
        Protocol.ConversationRequest request = new Protocol.ConversationRequest();
        request.setData(conversation);
        eldenorApi.put("conversations/" + conversation.getId(), null, request);
    }

    @Override
    public List<ApiMessage> listUserMessages(String userId, Map<String, String> filterParams) {
        requireAuthorization();
        Protocol.MessagesResponse response = eldenorApi.get("users/" + userId, "messages",
                Protocol.MessagesResponse.class, toMultiValueMap(filterParams));
        return response.getData() == null ? Collections.<ApiMessage>emptyList() : response.getData();
    }

    @Override
    public List<ApiMessage> listConversationMessages(String conversationId, Map<String, String> filterParams) {
        requireAuthorization();
        Protocol.MessagesResponse response = eldenorApi.get("conversations/" + conversationId, "messages",
                Protocol.MessagesResponse.class, toMultiValueMap(filterParams));
        return response.getData() == null ? Collections.<ApiMessage>emptyList() : response.getData();
    }

    @Override
    public List<ApiMessage> searchMessages(String ownerType, String ownerId, String query, int offset, int limit, Date from,
            Date to) {
        requireAuthorization();
        // Joins owner type and id into the context, e.g. ownerType "conversations" and ownerId
        // "c1" give "conversations/c1", the same shape the list methods build by hand, so one
        // search serves any owner kind.
        String apiContext = ownerType + "/" + ownerId;
        return fetchConnectionList(apiContext, "messages", query, offset, limit, from, to);
    }

    @Override
    public ApiMessage createConversationMessage(String conversationId, ApiMessage message) {
        requireAuthorization();
        Protocol.MessageRequest request = new Protocol.MessageRequest();
        request.setData(message);
        Protocol.MessageResponse response = eldenorApi.post("conversations/" + conversationId, "messages",
                Protocol.MessageResponse.class, request);
        message.copyRefData(response.getData());
        return response.getData();
    }

    @Override
    public void updateMessage(ApiMessage message) {
        requireAuthorization();
        Protocol.MessageRequest request = new Protocol.MessageRequest();
        request.setData(message);
        eldenorApi.put("messages/" + message.getId(), null, request);
    }

    @Override
    public List<ApiMessageAttachment> uploadMessageAttachments(String messageId, List<ApiMessageAttachment> attachments) {
        requireAuthorization();
        // Values are typed Object because the multipart body mixes string fields with an
        // EntityResource that carries each attachment's content.
        MultiValueMap<String, Object> multiValues = new LinkedMultiValueMap<String, Object>();
        // Each attachment adds one value under id, ref and content, in that order, so the lists
        // stay aligned by index: two attachments give id [a1, a2], ref [r1, r2] and content [c1,
        // c2].
        for (ApiMessageAttachment attachment: attachments) {
            multiValues.add("id", attachment.getId());
            multiValues.add("ref", attachment.getRef());
            multiValues.add("content", new EntityResource<ApiMessageAttachment>(attachment));
        }
        Protocol.MessageAttachmentsResponse response = eldenorApi.post("messages/" + messageId, "attachments",
                Protocol.MessageAttachmentsResponse.class, multiValues);
        // The originals and the response's refsToEntities result go to copyFromRefs, which is
        // where the ref sent with each attachment links a server entity back to its local object;
        // the returned list is the response data, not the argument.
        ApiEntity.copyFromRefs(attachments, response.refsToEntities(), true);
        return response.getData();
    }

    @Override
    public ApiMessageAttachment downloadMessageAttachment(String messageId, ApiMessageAttachment attachment) {
        requireAuthorization();
        // The content is fetched from the attachment's own content sub-resource and stored on the
        // passed-in attachment, which is then returned, so the argument is changed in place.
        attachment.setContent(eldenorApi.fetchResource(
                "messages/" + messageId + "/attachments/" + attachment.getId(),
                "content"));
        return attachment;
    }

    /**
     * Adds a parameter only for a filter that carries a value, using set so each key holds a
     * single value, then maps a null data field to an empty list like the other list calls.
     */
    private List<ApiMessage> fetchConnectionList(String apiContext, String resource, String query, int offset, int limit, Date from, Date to) {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        // Blank queries are dropped: "  " trims to empty and sends no query, while " hi " is sent
        // untrimmed.
        if (query != null && query.trim().length() > 0) {
            params.set("query", query);
        }
        // Zero or negative offset and limit are left out, so offset 0 with limit 20 sends only
        // limit=20.
        if (offset > 0) {
            params.set("offset", String.valueOf(offset));
        }
        if (limit > 0) {
            params.set("limit", String.valueOf(limit));
        }
        if (from != null) {
            // ISO8601Utils writes the date in UTC with milliseconds and a trailing Z; from and to
            // go out as since and until.
            params.set("since", ISO8601Utils.format(from, true));
        }
        if (to != null) {
            params.set("until", ISO8601Utils.format(to, true));
        }

        Protocol.MessagesResponse response = eldenorApi.get(apiContext, resource, Protocol.MessagesResponse.class, params);
        return response.getData() == null ? Collections.<ApiMessage>emptyList() : response.getData();
    }
}
