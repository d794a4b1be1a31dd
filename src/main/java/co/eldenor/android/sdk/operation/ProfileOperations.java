/*
 * Loads, caches and edits the signed-in user's profile. init returns the locally stored user when
 * there is one. Otherwise it fetches the profile from the server through the connection, retrying
 * once after a refresh on NotAuthorizedException, and stores the result. update writes the local
 * user row and tries to rebuild the self contact's display name from the stored first and last
 * names. It then sends the profile, plus any changed contact, in a single change set through
 * saveAndSync. storePasswordLength writes a value into the stored user and then refreshes
 * policies.
 */
package co.eldenor.android.sdk.operation;

import android.util.Log;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.android.sdk.model.api.UserModel;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.client.api.ApiContact;
import co.eldenor.client.api.ApiSyncChangeSet;
import co.eldenor.client.api.ApiUser;
import co.eldenor.client.api.EldeNor;
import co.eldenor.client.api.UserOperations;

import org.springframework.social.NotAuthorizedException;
import org.springframework.social.connect.Connection;

/**
 * Provide operations on user profile.
 */
public class ProfileOperations extends BaseOperations {

    private static final String TAG = ProfileOperations.class.getName();

    //========================================================
    // Static Functions
    //========================================================

    public static ApiUser init(Connection<EldeNor> connection) {
        // The provider user id serves as both the owning user key and the record key when the
        // local user is looked up and saved.
        String userId = connection.getKey().getProviderUserId();

        // First, check local cache
        ApiUser user = getUserAccess().get(userId, userId);
        // A cache hit returns without any network call, so a stale local profile is returned as is
        // until something updates it.
        if (user != null) return user;

        // Not cached, fetch from remote
        UserOperations userOperations = getUserOperations(connection);
        ApiUser remoteProfile;

        try {
            remoteProfile = userOperations.getUserProfile();
        } catch (NotAuthorizedException nae) {
            Log.v(TAG, "Not authorized exception encountered, refreshing and trying sync again...");

            // Only one retry is made: a second NotAuthorizedException after the refresh propagates
            // out of init.
            connection.refresh();
            remoteProfile = userOperations.getUserProfile();
        }

        if (remoteProfile == null) {
            Log.w(TAG, "Failed to fetch user profile from server");
            return null;
        }

        // Convert to model and save
        remoteProfile = getUserAccess().save(
                userId,
                getUserAccess().fromParent(remoteProfile));
        // The saved result replaces the fetched profile, so a failed save returns null even though
        // the server fetch succeeded.
        if (remoteProfile == null) {
            Log.w(TAG, "Failed to save fetched user profile");
        }

        return remoteProfile;
    }

    public static boolean update(SdkContext sdkContext, UserModel userModel) {

        ArgUtils.notNull(userModel, "profile");

        // Try to update
        int numChanged = getUserAccess().update(
                sdkContext.getUserId(),
                userModel,
                false);
        // When no row changed, the method returns false before any contact or sync work, so
        // nothing reaches the server.
        if (numChanged < 1) {
            Log.w(TAG, "No rows changed while updating profile record");
            return false;
        }

        // Next, try to create the updated self contact and store it within the repo
        ApiContact selfContact = null;
        // Self-contact errors are caught and logged so that a failure here never blocks pushing
        // the profile itself.
        try {

            // A null result means the contact needs no change, and only the profile goes into the
            // change set.
            selfContact = generateUpdatedSelfContact(sdkContext);
            if (selfContact != null) {
                final ContactModel contact = getContactAccess().fromParent(selfContact);
                getContactAccess().update(sdkContext.getUserId(), contact, false);
            }

        } catch (Exception ex) {
            Log.e(TAG, "Failed to updated self contact to reflect profile change", ex);
        }

        // Finally, push the updated profile to the server
        ApiSyncChangeSet changes = new ApiSyncChangeSet();
        // The caller's UserModel itself is placed in the change set as the profile to push.
        changes.setProfile(userModel); // local model

        // Also add the updated self contact (if applicable)
        if (selfContact != null) {
            changes.addOrReplaceContact(selfContact);
        }

        saveAndSync(sdkContext, changes);

        return true;
    }

    /**
     * Builds a contact that carries the existing self contact's identity data with the display
     * name "first last" from the stored user; for example, first A and last B give "A B". Returns
     * null when either name part is blank, or when that name already equals the self contact's
     * display name, so an unchanged name produces no contact update.
     */
    private static ApiContact generateUpdatedSelfContact(SdkContext sdkContext) {

        // Retrieve original user details
        ApiUser user = getUserAccess().get(sdkContext.getUserId(), sdkContext.getUserId());
        if (StringUtils.isBlank(user.getFirstName())
                ||StringUtils.isBlank(user.getLastName())) {
            return null;
        }

        // Get self contact
        ApiContact originalSelfContact = EldeNorOrm.contactModelAccess().getSelfContact(
                sdkContext.getUserId(),
                user);

        // Make sure the display name has actually changed in the updated profile
        String updatedDisplayName = user.getFirstName() + ' ' + user.getLastName();
        if (updatedDisplayName.equals(originalSelfContact.getDisplayName())) {
            return null;
        }

        // Clone rest of self data from original, but change display name
        ApiContact selfContact = new ApiContact();
        selfContact.copyIdentityData(originalSelfContact);
        selfContact.setDisplayName(updatedDisplayName);
        return selfContact;
    }

    /**
     * Reads the user record with userId as both owner and id, sets the length, writes it back, and
     * then refreshes policies every time, unlike the passcode setters, which refresh only on
     * change.
     */
    public static void storePasswordLength(String userId, long length) {

        UserModel userModel = EldeNorOrm.userModelAccess().get(userId, userId);

        userModel.setPasswordLength(length);

        EldeNorOrm.userModelAccess().update(userId, userModel, false);

        ManagementOperations.updatePolicies();
    }
}
