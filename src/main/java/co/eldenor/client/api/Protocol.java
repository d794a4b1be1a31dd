package co.eldenor.client.api;

import java.util.List;

/**
 * Concrete request and response wrappers for each entity type, so the generic payload type
 * survives erasure when Jackson binds JSON.
 */
public interface Protocol {

	/**
	 * Response containing SIP user agent credentials.
	 */
	public class SipUserCredentialsResponse extends ApiGenericResponse<ApiSipUserAgentCredentials> {
		/**
		 * Every wrapper uses serial version 1; a change to a wrapper's shape should raise its own
		 * value.
		 */
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Response containing SIP user agent defaults.
	 */
	public class SipUserDefaultsResponse extends ApiGenericResponse<ApiSipUserAgentDefaults> {
		/**
		 * Defaults and credentials use separate wrappers because their payload types differ.
		 */
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Response containing XMPP user agent credentials.
	 */
	public class XmppUserCredintialsResponse extends ApiGenericResponse<ApiXmppUserAgentCredentials> {
		/**
		 * The class name is used as it stands, so renaming it breaks any code that refers to it.
		 */
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Response containing XMPP user agent defaults.
	 */
	public class XmppUserDefaultsResponse extends ApiGenericResponse<ApiXmppUserAgentDefaults> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Response containing provider access.
	 */
	public class ProviderAccessResponse extends ApiGenericResponse<ApiProviderAccess> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Response containing an avatar.
	 */
	public class AvatarResponse extends ApiGenericResponse<ApiAvatar> {
		/**
		 * Avatar has both request and response forms because it is sent and returned.
		 */
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Request containing an avatar.
	 */
	public class AvatarRequest extends ApiGenericRequest<ApiAvatar> {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Response containing message attachments.
	 */
	public class MessageAttachmentsResponse extends ApiGenericEntitiesResponse<ApiMessageAttachment> {
		/**
		 * Plural responses extend the entities response and carry a list; singular ones extend the
		 * single-entity response.
		 */
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Response containing a message attachment.
	 */
	public class MessageAttachmentResponse extends ApiGenericResponse<ApiMessageAttachment> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Request containing a message attachment.
	 */
	public class MessageAttachmentRequest extends ApiGenericRequest<ApiMessageAttachment> {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Response containing messages.
	 */
	public class MessagesResponse extends ApiGenericEntitiesResponse<ApiMessage> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Response containing a message.
	 */
	public class MessageResponse extends ApiGenericResponse<ApiMessage> {
		/**
		 * Message response, matching the single-entity form used for the other entities.
		 */
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Request containing a message.
	 */
	public class MessageRequest extends ApiGenericRequest<ApiMessage> {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Response containing groups.
	 */
	public class GroupsResponse extends ApiGenericEntitiesResponse<ApiGroup> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Response containing a group.
	 */
	public class GroupResponse extends ApiGenericResponse<ApiGroup> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Request containing a group.
	 */
	public class GroupRequest extends ApiGenericRequest<ApiGroup> {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Response containing conversations.
	 */
	public class ConversationsResponse extends ApiGenericEntitiesResponse<ApiConversation> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Response containing a conversation.
	 */
	public class ConversationResponse extends ApiGenericResponse<ApiConversation> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Request containing a conversation.
	 */
	public class ConversationRequest extends ApiGenericRequest<ApiConversation> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Response containing contacts.
	 */
	public class ContactsResponse extends ApiGenericEntitiesResponse<ApiContact> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Response containing a contact.
	 */
	public class ContactResponse extends ApiGenericResponse<ApiContact> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Request containing a contact.
	 */
	public class ContactRequest extends ApiGenericRequest<ApiContact> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Response containing client keys.
	 */
	public class KeysResponse extends ApiGenericEntitiesResponse<ApiKey> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Response containing a key.
	 */
	public class KeyResponse extends ApiGenericResponse<ApiKey> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Request containing a key.
	 */
	public class KeyRequest extends ApiGenericRequest<ApiKey> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Response containing clients.
	 */
	public class ClientsResponse extends ApiGenericEntitiesResponse<ApiClient> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Response containing a client.
	 */
	public class ClientResponse extends ApiGenericResponse<ApiClient> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Request containing a client.
	 */
	public class ClientRequest extends ApiGenericRequest<ApiClient> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Response containing devices.
	 */
	public class DevicesResponse extends ApiGenericEntitiesResponse<ApiDevice> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Response containing a device.
	 */
	public class DeviceResponse extends ApiGenericResponse<ApiDevice> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Request containing a device.
	 */
	public class DeviceRequest extends ApiGenericRequest<ApiDevice> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Response containing user roles.
	 */
	public class UserRolesResponse extends ApiGenericResponse<List<String>> {
		/**
		 * Roles come back as plain strings, so no entity type is needed.
		 */
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Response containing user accounts.
	 */
	public class UsersResponse extends ApiGenericEntitiesResponse<ApiUser> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Response containing a user.
	 */
	public class UserResponse extends ApiGenericResponse<ApiUser> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Request containing a user status update.
	 */
	public class UserStatusUpdateRequest extends ApiGenericRequest<String> {
		/**
		 * The status update payload is a bare string rather than an entity.
		 */
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Request containing a user.
	 */
	public class UserRequest extends ApiGenericRequest<ApiUser> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Response containing user auditors.
	 */
	public class AuditorsResponse extends ApiGenericEntitiesResponse<ApiAuditor> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Response containing a user auditor.
	 */
	public class AuditorResponse extends ApiGenericResponse<ApiAuditor> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Request containing a user auditor.
	 */
	public class AuditorRequest extends ApiGenericRequest<ApiAuditor> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Response containing a recovery code.
	 */
	public class RecoveryCodeResponse extends ApiGenericResponse<ApiRecoveryCode> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Request containing a recovery code.
	 */
	public class RecoveryCodeRequest extends ApiGenericRequest<ApiRecoveryCode> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Response containing a sync result.
	 */
	public class SyncResponse extends ApiGenericResponse<ApiSyncResponse> {
		/**
		 * Wraps the sync result entity; the wrapper and entity share the Sync name but are
		 * different types.
		 */
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Request containing a sync.
	 */
	public class SyncRequest extends ApiGenericRequest<ApiSyncRequest> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Request containing a password reset.
	 */
	public class PasswordResetRequest extends ApiGenericRequest<ApiPasswordReset> {
		/**
		 * Reset, recovery and change each have their own payload entity, so each needs its own
		 * wrapper.
		 */
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Request containing a password recovery.
	 */
	public class PasswordRecoverRequest extends ApiGenericRequest<ApiPasswordRecover> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Request containing a password change.
	 */
	public class PasswordChangeRequest extends ApiGenericRequest<ApiPasswordChange> {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Response containing the API environment.
	 */
	public class EnvironmentResponse extends ApiGenericResponse<ApiEnvironment> {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Response containing a base API response.
	 */
	public class BaseResponse extends ApiGenericResponse<ApiBaseResponse> {
		/**
		 * Used where an endpoint returns only the base response fields.
		 */
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Request containing a validation.
	 */
	public class ValidationRequest extends ApiGenericRequest<ApiValidationRequest> {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Request containing a sign-up.
	 */
	public class SignupRequest extends ApiGenericRequest<ApiSignupRequest> {
		private static final long serialVersionUID = 1L;
	}
}
