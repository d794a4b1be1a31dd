/*
 * Fills Spring Social connection values for EldeNor from the signed-in user's profile. The lookup
 * runs only when the flag passed to the constructor is true. It copies the user's id, login and a
 * profile URL into the values.
 */
package co.eldenor.client.connect;

import co.eldenor.client.api.ApiUser;
import co.eldenor.client.api.EldeNor;

import org.springframework.social.MissingAuthorizationException;
import org.springframework.social.connect.ApiAdapter;
import org.springframework.social.connect.ConnectionValues;
import org.springframework.social.connect.UserProfile;

public class EldeNorAdapter implements ApiAdapter<EldeNor> {

    /**
     * Fixed at construction by the connection factory; when false, setConnectionValues returns
     * before any API call.
     */
    public boolean fetchProfile;

    public EldeNorAdapter(boolean fetchProfile) {
        this.fetchProfile = fetchProfile;
    }

    public boolean test(EldeNor api) {
        return true;
    }

    public void setConnectionValues(EldeNor eldeNor, ConnectionValues values) {
        if (!fetchProfile) {
            return;
        }
        // A MissingAuthorizationException from the profile call is swallowed, so the connection is
        // still created, just without id, name or URL.
        try {
            fetchProfile(eldeNor, values);
        } catch (MissingAuthorizationException e) {
        }
    }

    // Init connection data for the user:
    private void fetchProfile (EldeNor eldeNor, ConnectionValues values) {
        ApiUser user = eldeNor.userOperations().getUserProfile();
        if (user != null) {
            values.setProviderUserId(user.getId());
            values.setDisplayName(user.getLogin());
            // The path is appended with no separator, so the result depends on getBaseUrl already
            // ending in a slash.
            values.setProfileUrl(eldeNor.getBaseUrl() + "users/me/profile");
        }
    }

    public UserProfile fetchUserProfile(EldeNor eldeNor) {
        return null;
    }

    public void updateStatus(EldeNor eldeNor, String message) {

    }

}
