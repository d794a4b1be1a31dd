/*
 * Declares the messaging calls for contacts, conversations, messages and attachments. Creates take
 * an id plus the entity and return an entity, lists take an id and a one-value-per-key parameter
 * map, and updates return nothing.
 */
package co.eldenor.client.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface MessagingOperations {
	
	ApiMessage createConversationMessage(String id, ApiMessage entity);
	
	ApiContact createUserContact(String id, ApiContact entity);

	ApiConversation createUserConversation(String id, ApiConversation entity);
	
	ApiMessageAttachment downloadMessageAttachment(String id, ApiMessageAttachment entity);
	
	List<ApiMessage> listConversationMessages(String id, Map<String, String> params);
	
	List<ApiContact> listUserContacts(String id, Map<String, String> params);
	
	List<ApiConversation> listUserConversations(String id, Map<String, String> params);
	
	List<ApiMessage> listUserMessages(String id, Map<String, String> params);
	
	/**
	 * Unlike the other lists, paging and the time window are typed arguments here: offset and
	 * limit are ints, while from and to are Dates.
	 */
	List<ApiMessage> searchMessages(String id, String field, String ids, int offset, int limit, Date from, Date to);
	
	List<ApiContact> searchUserContacts(String id, String field);
	
	void updateContact(ApiContact entity);
	
	void updateConversation(ApiConversation entity);
	
	void updateMessage(ApiMessage entity);

	List<ApiMessageAttachment> uploadMessageAttachments(String id, List<ApiMessageAttachment> entities);
}
