/*
 * Registers this content provider's authority and the SDK lookup tables once when the class loads,
 * then on provider creation forces the ORM to start and copies persisted settings into
 * MainApplication. The app setup runs only when the superclass reports a successful create. The
 * base URL falls back to a string resource when none is stored, and that fallback is saved, so
 * later starts read it from preferences.
 */
package co.eldenor.android.messenger.provider;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.main.MainPreferences;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.messenger.R;

/**
 * SDK database content provider.
 */
public class MessengerAppProvider extends EldeNorMessengerProvider {

    private static final String AUTHORITY = "co.eldenor.messenger.provider";

    static {
        // The authority is set first, then the init calls run in this fixed order inside the
        // static initializer, so they happen once per class load, before any instance exists.
        EldeNorMessengerProvider.setAuthority(AUTHORITY);
        EldeNorMessengerProvider.initUriMatcher();
        EldeNorMessengerProvider.initViewNotifyMap();
        EldeNorMessengerProvider.initTimestampFixMap();
        EldeNorMessengerProvider.initDuplicateChecksMap();
    }

    @Override
    public boolean onCreate() {
        // When the superclass create fails, the ORM and preferences are not touched and false goes
        // back to the framework.
        if (super.onCreate()) {
            initApplication();
            return true;
        }
        return false;
    }

    /**
     * Initialize main application.
     */
    private void initApplication() {
        // Force Orm initialization
        EldeNorOrm.getInstance(getContext());

        // Init global preferences
        MainPreferences preferences = MainPreferences.getInstance();

        // Initialize persisted baseUrl value
        initBaseUrl(preferences);

        // Initialize persisted active user
        initLastActiveUser(preferences);

    }

    /**
     * A stored value wins. With nothing stored, the resource value is both saved and applied, so
     * the next start takes the first branch.
     */
    private String initBaseUrl(MainPreferences preferences) {
        String baseUrl = preferences.getBaseUrl();
        if (baseUrl != null) {
            MainApplication.setBaseUrl(baseUrl);

        } else if (baseUrl == null) {
            baseUrl = getContext().getResources().getString(R.string.eldenor_base_url);
            preferences.setBaseUrl(baseUrl);
            MainApplication.setBaseUrl(baseUrl);

        }
        return baseUrl;
    }

    /**
     * A null stored user leaves MainApplication's last active user unchanged rather than clearing
     * it.
     */
    private String initLastActiveUser(MainPreferences preferences) {
        String userId = preferences.getUserId();
        if (userId != null) {
            MainApplication.setLastActiveUser(userId);
        }
        return userId;
    }

}
