package co.eldenor.client.api;

/**
 * Implements the user agent operations.
 */
public interface UserAgentOperations {
	
	/**
	 * Returns the provider access.
	 *
	 * @param user The user id
	 * @return Returns an {@link ApiProviderAccess} for the user
	 */
	ApiProviderAccess providerAccess(String user);
	
	/**
	 * Retrieves SIP credentials for the user agent.
	 * 
	 * @param user The user id
	 * @return The user agent credentials
	 */
	ApiSipUserAgentCredentials sipCredentials(String user);
	
	/**
	 * Retrieves default settings for a SIP user agent.
	 * 
	 * @param user The user id
	 * @return The default user agent settings
	 */
	ApiSipUserAgentDefaults sipDefaults(String user);
	
	/**
	 * Retrieves XMPP credentials for the user agent.
	 * 
	 * @param user The user id
	 * @return The user agent credentials
	 */
	ApiXmppUserAgentCredentials xmppCredentials(String user);
	
	/**
	 * Retrieves default settings for an XMPP user agent.
	 * 
	 * @param user The user id
	 * @return The default user agent settings
	 */
	ApiXmppUserAgentDefaults xmppDefaults(String user);
}
