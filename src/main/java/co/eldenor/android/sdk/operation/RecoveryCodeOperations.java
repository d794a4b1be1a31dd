/*
 * Manages one server-side recovery code per user and keeps the server object's id in
 * CredentialStorePrefs. init fetches the existing code when an id is stored, and otherwise creates
 * one. create generates a random password, posts it, stores the returned id and returns the
 * plaintext it generated. get fetches by the stored id and clears that id when the server returns
 * a blank code. delete removes the server object named by the stored id. Every server call is
 * retried once after refreshing the connection on NotAuthorizedException.
 */
package co.eldenor.android.sdk.operation;

import android.util.Log;

import co.eldenor.android.sdk.crypto.CryptoSupport;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.prefs.CredentialStorePrefs;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.NetworkUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.client.api.ApiRecoveryCode;
import co.eldenor.client.api.EldeNor;
import co.eldenor.client.api.Links;
import co.eldenor.client.api.UserOperations;

import org.springframework.social.NotAuthorizedException;
import org.springframework.social.connect.Connection;

/**
 * Provides operations on recovery code
 */
public class RecoveryCodeOperations extends BaseOperations {

    private static final String TAG = RecoveryCodeOperations.class.getName();

    //========================================================
    // Static Functions
    //========================================================

    public static String init(Connection<EldeNor> connection, String userId) {

        try {
            // A stored id means a code was created earlier, so it is fetched from the server
            // instead of being replaced.
            String recoveryCodeId = CredentialStorePrefs.getInstance().getRecoveryCodeId(userId);
            if (recoveryCodeId != null) {
                Log.i(TAG, "Returning existing recovery code for user " + userId);
                return get(connection, userId);
            }

            Log.i(TAG, "Creating new recovery code for user " + userId);
            return create(connection, userId);
        } catch (Exception ex) {
            // Any failure here, including the RuntimeException that get throws when the server
            // call fails, becomes a null result for the caller.
            Log.w(TAG, "Failed to initialize recovery code", ex);
            return null;
        }
    }

    public static String create(Connection<EldeNor> connection, String username) {

        ArgUtils.notNull(connection, "connection");
        ArgUtils.notBlank(username, "userId");

        // If we're not online, return null.
        if (!NetworkUtils.isOnline(EldeNorOrm.context())) return null;

        // generate recovery code and create on server
        String recoveryCode = CryptoSupport.getRandomPassword();
        // The request carries the plaintext code and an owner link whose id is the username.
        ApiRecoveryCode remoteRecoveryCode = generate(username, recoveryCode);

        // Attempt recovery code creation on server
        try {
            UserOperations userOperations = getUserOperations(connection);
            try {
                // The server reply replaces the request object; after this only its id is used,
                // while the returned string is the locally generated plaintext.
                remoteRecoveryCode = userOperations.createRecoveryCode(username, remoteRecoveryCode);
            } catch (NotAuthorizedException nae) {
                Log.v(TAG, "Not authorized exception encountered, refreshing and trying operation again...");

                connection.refresh();
                // The retry happens once; a second failure falls to the outer catch, which logs it
                // and returns null.
                remoteRecoveryCode = userOperations.createRecoveryCode(username, remoteRecoveryCode);
            }
        } catch (Exception ex) {
            Log.w(TAG, "Exception thrown during recovery code creation", ex);
            return null;
        }

        // Without an object id nothing can be saved for later get or delete calls, so the creation
        // counts as failed.
        if (remoteRecoveryCode == null || StringUtils.isBlank(remoteRecoveryCode.getId())) {
            Log.w(TAG, "Recovery code create result does not contain an object id");
            return null;
        }

        // Save the record id in local credential store
        boolean setOk = CredentialStorePrefs.getInstance().setRecoveryCodeId(
                username,
                remoteRecoveryCode.getId());
        // When the id cannot be kept in prefs, the code is treated as not created: delete is
        // called and null is returned instead of the plaintext.
        if (!setOk) {
            Log.w(TAG, "Failed to store recovery code object id in local prefs file");
            // remove the object so it can be generated again next time
            delete(connection, username);
            return null;
        }

        // Return still in-tact recovery code
        return recoveryCode;
    }

    public static String get(Connection<EldeNor> connection, String userId) {

        ArgUtils.notNull(connection, "connection");
        ArgUtils.notBlank(userId, "userId");

        // get recovery code object id from local prefs file
        String recoveryCodeId = CredentialStorePrefs.getInstance().getRecoveryCodeId(userId);
        // No stored id means no code was recorded for this user; this null result does not throw,
        // unlike a server failure.
        if (recoveryCodeId == null) {
            return null;
        }

        // The flag and the null check lead to the same RuntimeException below, so both a thrown
        // call and a null reply surface to the caller as an exception.
        boolean exceptionThrown = false;
        ApiRecoveryCode remoteRecoveryCode = null;

        // Attempt recovery code fetch from server
        try {
            UserOperations userOperations = getUserOperations(connection);
            try {
                remoteRecoveryCode = userOperations.getRecoveryCode(userId, recoveryCodeId);
            } catch (NotAuthorizedException nae) {
                Log.v(TAG, "Not authorized exception encountered, refreshing and trying operation again...");

                connection.refresh();
                remoteRecoveryCode = userOperations.getRecoveryCode(userId, recoveryCodeId);
            }
        } catch (Exception ex) {
            exceptionThrown = true;
            Log.e(TAG, "Exception thrown while getting recovery code", ex);
        }

        if (exceptionThrown || remoteRecoveryCode == null) {
            throw new RuntimeException("Failed to get recovery code from server");
        }

        // A blank code in the reply is taken to mean the server no longer has it; clearing the
        // stored id makes the next init create a new code.
        if (StringUtils.isBlank(remoteRecoveryCode.getCode())) {
            Log.d(TAG, "Recovery code not found on server, removing object id reference from shared prefs");
            CredentialStorePrefs.getInstance().setRecoveryCodeId(userId, null);
            return null;
        }

        return remoteRecoveryCode.getCode();
    }

    /**
     * Returns true when no id is stored or when the server delete completes, and false when the
     * call throws. In both cases the id stays in prefs, since this method never clears it.
     */
    private static boolean delete(Connection<EldeNor> connection, String userId) {

        ArgUtils.notNull(connection, "connection");
        ArgUtils.notBlank(userId, "userId");

        // get recovery code object id from local prefs file
        String recoveryCodeId = CredentialStorePrefs.getInstance().getRecoveryCodeId(userId);
        if (recoveryCodeId == null) {
            return true;
        }

        // Attempt recovery code deletion on server
        try {
            UserOperations userOperations = getUserOperations(connection);
            try {
                userOperations.deleteRecoveryCode(userId, recoveryCodeId);
            } catch (NotAuthorizedException nae) {
                Log.v(TAG, "Not authorized exception encountered, refreshing and trying operation again...");

                connection.refresh();
                userOperations.deleteRecoveryCode(userId, recoveryCodeId);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception thrown while deleting recovery code", ex);
            return false;
        }

        return true;
    }

    //========================================================
    // Private Static Functions
    //========================================================

    private static ApiRecoveryCode generate(String username, String code) {
        // The owner link carries only an id, which is set to the given username.
        final Links.ApiUserLink userLink = new Links.ApiUserLink();
        userLink.setId(username);

        final ApiRecoveryCode recoveryCode = new ApiRecoveryCode();
        recoveryCode.setCode(code);
        recoveryCode.setOwner(userLink);

        return recoveryCode;
    }
}
