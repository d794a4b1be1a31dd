package co.eldenor.client.api;

/**
 * An interface containing entity links.
 */
public interface Links {

	/**
	 * Link to an organization.
	 */
	public class ApiOrganizationLink extends ApiEntityLink<ApiOrganization> {

		/**
		 * Each link subclass fixes the generic type so Jackson can bind the target entity without
		 * type erasure losing it.
		 */
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Link to an organization unit.
	 */
	public class ApiOrgUnitLink extends ApiEntityLink<ApiOrgUnit> {

		/**
		 * All links share serial version 1; changing a link's fields needs a new value to reject
		 * old serialized forms.
		 */
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Link to an organization group.
	 */
	public class ApiOrgGroupLink extends ApiEntityLink<ApiOrgGroup> {

		/**
		 * Concrete subclass for the same reason as the other links: a bare generic link cannot be
		 * deserialized to a typed target.
		 */
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Link to an organization person.
	 */
	public class ApiOrgPersonLink extends ApiEntityLink<ApiOrgPerson> {

		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Link to an organization managed domain.
	 */
	public class ApiOrgManagedDomainLink extends ApiEntityLink<ApiOrgManagedDomain> {

		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Link to a sign-up configuration.
	 */
	public class ApiSignupConfigLink extends ApiEntityLink<ApiSignupConfig> {

		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Link to an invite.
	 */
	public class ApiInviteLink extends ApiEntityLink<ApiInvite> {

		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Link to a user.
	 */
	public class ApiUserLink extends ApiEntityLink<ApiUser> {

		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Link to a device.
	 */
	public class ApiDeviceLink extends ApiEntityLink<ApiDevice> {

		/**
		 * Devices are linked separately from clients, so each has its own link type.
		 */
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Link to a client key.
	 */
	public class ApiKeyLink extends ApiEntityLink<ApiKey> {

		/**
		 * Keys here are client keys, as distinct from user credentials.
		 */
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Link to a client.
	 */
	public class ApiClientLink extends ApiEntityLink<ApiClient> {

		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Link to a contact.
	 */
	public class ApiContactLink extends ApiEntityLink<ApiContact> {

		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Link to a contact phone number.
	 */
	public class ApiContactPhoneLink extends ApiEntityLink<ApiContactPhone> {

		private static final long serialVersionUID = 1L;
	}

	/**
	 * Link to a contact email account.
	 */
	public class ApiContactEmailLink extends ApiEntityLink<ApiContactEmail> {

		private static final long serialVersionUID = 1L;
	}

	/**
	 * Link to a conversation.
	 */
	public class ApiConversationLink extends ApiEntityLink<ApiConversation> {

		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Link to a conversation member.
	 */
	public class ApiConversationMemberLink extends ApiEntityLink<ApiConversationMember> {

		private static final long serialVersionUID = 1L;
	}

	/**
	 * Link to a message.
	 */
	public class ApiMessageLink extends ApiEntityLink<ApiMessage> {

		private static final long serialVersionUID = 1L;
	}

	/**
	 * Link to a message recipient.
	 */
	public class ApiMessageRecipientLink extends ApiEntityLink<ApiMessageRecipient> {

		private static final long serialVersionUID = 1L;
	}

	/**
	 * Link to a message cipher text.
	 */
	public class ApiMessageCipherLink extends ApiEntityLink<ApiMessageCipher> {

		/**
		 * Cipher text links point at per-message cipher entries, not at the message itself.
		 */
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Link to a message attachment.
	 */
	public class ApiMessageAttachmentLink extends ApiEntityLink<ApiMessageAttachment> {

		private static final long serialVersionUID = 1L;
	}
	
}
