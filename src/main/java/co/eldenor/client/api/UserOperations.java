/*
 * Declares user-account calls covering avatars, recovery codes, profiles, roles, passwords,
 * sign-up, validation, auditors and status. Password, sign-up and validation calls return an
 * ApiResponseMessage rather than the entity they send.
 */
package co.eldenor.client.api;

import java.util.List;

public interface UserOperations {

	public ApiAvatar createAvatar(String id, ApiAvatar entity);
	
	public ApiRecoveryCode createRecoveryCode(String id, ApiRecoveryCode entity);
	
	public void deleteAvatar(String id, String field);
	
	public void deleteRecoveryCode(String id, String field);
	
	/**
	 * Unlike the other getters, this takes the avatar entity and an ApiAvatar.Classifier as well
	 * as the id.
	 */
	public ApiAvatar getAvatar(String id, ApiAvatar entity, ApiAvatar.Classifier classifier);
	
	public ApiRecoveryCode getRecoveryCode(String id, String field);
	
	public ApiUser getUserProfile();
	
	public ApiUser getUserProfile(String id);
	
	public List<String> getUserRoles();
	
	public ApiResponseMessage changePassword(String id, ApiPasswordChange entity);
	
	public ApiResponseMessage recoverPassword(ApiPasswordRecover entity);
	
	public ApiResponseMessage resetPassword(String id, ApiPasswordReset entity);
	
	public ApiResponseMessage signup(ApiSignupRequest entity);
	
	public ApiAuditor assignAuditor(String id, String field);
	
	public void updateStatus(String id);
	
	public ApiResponseMessage validate(ApiValidationRequest entity);
}
