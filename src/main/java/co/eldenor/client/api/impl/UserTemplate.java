/*
 * Carries user account calls through EldeNorApi: profile, roles and status for the signed-in user,
 * sign-up, validation and password flows, auditor assignment, recovery codes and avatars. Most
 * methods wrap a payload in a Protocol request envelope, send it and unwrap the data field, while
 * the account flows return only the envelope's message. signup, validate, recoverPassword,
 * resetPassword and assignAuditor never call requireAuthorization, so they run on a template
 * created without authorization.
 */
package co.eldenor.client.api.impl;

import co.eldenor.client.api.ApiAuditor;
import co.eldenor.client.api.ApiAvatar;
import co.eldenor.client.api.ApiGenericRequest;
import co.eldenor.client.api.ApiPasswordChange;
import co.eldenor.client.api.ApiPasswordRecover;
import co.eldenor.client.api.ApiPasswordReset;
import co.eldenor.client.api.ApiRecoveryCode;
import co.eldenor.client.api.ApiResponseMessage;
import co.eldenor.client.api.ApiSignupRequest;
import co.eldenor.client.api.ApiUser;
import co.eldenor.client.api.ApiValidationRequest;
import co.eldenor.client.api.EldeNorApi;
import co.eldenor.client.api.EntityResource;
import co.eldenor.client.api.Links;
import co.eldenor.client.api.Protocol;
import co.eldenor.client.api.UserOperations;

import java.util.List;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

class UserTemplate extends AbstractEldeNorOperations implements UserOperations {

    private final EldeNorApi eldenorApi;

    public UserTemplate(EldeNorApi eldenorApi, boolean isAuthorized) {
        super(isAuthorized);
        this.eldenorApi = eldenorApi;
    }

    @Override
    public ApiUser getUserProfile() {
        // The literal "me" stands for the signed-in user and gives the context "users/me"; the
        // overload performs the authorization check.
        return getUserProfile("me");
    }

    @Override
    public ApiUser getUserProfile(String userId) {
        requireAuthorization();
        return eldenorApi.get("users/" + userId, "profile", Protocol.UserResponse.class).getData();
    }

    public byte[] getUserProfileImage(String imageType) {
        requireAuthorization();
        // The check runs here before delegating with "me"; the two-argument form goes straight to
        // fetchImage for the picture resource with the given image type.
        return getUserProfileImage("me", imageType);
    }

    public byte[] getUserProfileImage(String userId, String imageType) {
        return eldenorApi.fetchImage("users/" + userId, "picture", imageType);
    }

    @Override
    public List<String> getUserRoles() {
        requireAuthorization();
        // Roles are read only for "users/me", never for another user id.
        Protocol.UserRolesResponse response = eldenorApi.get("users/me", "roles", Protocol.UserRolesResponse.class);
        return response.getData();
    }

    @Override
    public void updateStatus(String status) {
        requireAuthorization();
        ApiGenericRequest<String> request = new Protocol.UserStatusUpdateRequest();
        request.setData(status);
        // The status string is sent as the envelope's data with PUT to the status resource of
        // users/me, and the reply is not read.
        eldenorApi.put("users/me", "status", request);
    }

    @Override
    public ApiResponseMessage signup(ApiSignupRequest regRequest) {
        Protocol.SignupRequest request = new Protocol.SignupRequest();
        request.setData(regRequest);
        // An empty resource leaves the context as the whole target, and only the envelope's
        // message is returned, never a data field.
        Protocol.BaseResponse response = eldenorApi.post("signup", "",
                Protocol.BaseResponse.class, request);
        return response.getMessage();
    }

    @Override
    public ApiResponseMessage validate(ApiValidationRequest regRequest) {
        Protocol.ValidationRequest request = new Protocol.ValidationRequest();
        request.setData(regRequest);
        Protocol.BaseResponse response = eldenorApi.post("validate", "",
                Protocol.BaseResponse.class, request);
        return response.getMessage();
    }

    @Override
    public ApiResponseMessage recoverPassword(ApiPasswordRecover recoverRequest) {
        Protocol.PasswordRecoverRequest request = new Protocol.PasswordRecoverRequest();
        request.setData(recoverRequest);
        Protocol.BaseResponse response = eldenorApi.post("password_recover", "",
                Protocol.BaseResponse.class, request);
        return response.getMessage();
    }

    @Override
    public ApiResponseMessage resetPassword(String recoverToken, ApiPasswordReset resetRequest) {
        Protocol.PasswordResetRequest request = new Protocol.PasswordResetRequest();
        request.setData(resetRequest);
        // The recovery token is part of the path, so the reset is addressed by token rather than
        // by user id.
        Protocol.BaseResponse response = eldenorApi.post("password_reset/" + recoverToken, "",
                Protocol.BaseResponse.class, request);
        return response.getMessage();
    }

    @Override
    public ApiResponseMessage changePassword(String userId, ApiPasswordChange changeRequest) {
        requireAuthorization();
        Protocol.PasswordChangeRequest request = new Protocol.PasswordChangeRequest();
        request.setData(changeRequest);
        Protocol.BaseResponse response = eldenorApi.post("password_change/" + userId, "",
                Protocol.BaseResponse.class, request);
        return response.getMessage();
    }

    @Override
    public ApiAuditor assignAuditor(String userId, String auditorId) {
        Protocol.AuditorRequest request = new Protocol.AuditorRequest();
        // The auditor is sent as a user link carrying only auditorId; no other auditor field is
        // set.
        ApiAuditor auditor = new ApiAuditor();
        Links.ApiUserLink auditorLink = new Links.ApiUserLink();
        auditorLink.setId(auditorId);
        auditor.setAuditor(auditorLink);
        request.setData(auditor);
        Protocol.AuditorResponse response = eldenorApi.post("users/" + userId, "audited_by",
                Protocol.AuditorResponse.class, request);
        return response.getData();
    }

    @Override
    public ApiRecoveryCode createRecoveryCode(String userId, ApiRecoveryCode recoveryCode) {
        requireAuthorization();
        Protocol.RecoveryCodeRequest request = new Protocol.RecoveryCodeRequest();
        request.setData(recoveryCode);
        Protocol.RecoveryCodeResponse response = eldenorApi.post(
                "users/" + userId, "recovery_codes", Protocol.RecoveryCodeResponse.class, request);
        return response.getData();
    }

    @Override
    public ApiRecoveryCode getRecoveryCode(String userId, String codeId) {
        requireAuthorization();
        // Recovery codes are read and deleted by code id alone, and userId does not appear in
        // those paths, although creation nests under "users/" + userId.
        Protocol.RecoveryCodeResponse response = eldenorApi.get("recovery_codes/" + codeId, "",
                Protocol.RecoveryCodeResponse.class);
        return response.getData();
    }

    @Override
    public void deleteRecoveryCode(String userId, String codeId) {
        requireAuthorization();
        eldenorApi.delete("recovery_codes/" + codeId, "");
    }

    @Override
    public ApiAvatar createAvatar(String userId, ApiAvatar avatar) {
        requireAuthorization();
        MultiValueMap<String, Object> multiValues = new LinkedMultiValueMap<String, Object>();
        // The avatar goes as a single multipart part named content, wrapped in EntityResource as
        // the attachment upload does.
        multiValues.add("content", new EntityResource<ApiAvatar>(avatar));
        Protocol.AvatarResponse response = eldenorApi.post("users/" + userId, "avatars",
                Protocol.AvatarResponse.class, multiValues);
        return response.getData();
    }

    @Override
    public ApiAvatar getAvatar(String userId, ApiAvatar avatar, ApiAvatar.Classifier classifier) {
        requireAuthorization();
        // The classifier's toString value becomes the last path segment, giving
        // "avatars/<id>/<classifier>" with an empty resource; the fetched content is stored on the
        // passed avatar, which is returned changed in place.
        String avatarPath = "avatars/" + avatar.getId() + "/" + classifier.toString();
        avatar.setContent(eldenorApi.fetchResource(avatarPath, ""));
        return avatar;
    }

    @Override
    public void deleteAvatar(String userId, String avatarId) {
        requireAuthorization();
        eldenorApi.delete("avatars/" + avatarId, "");
    }
}
