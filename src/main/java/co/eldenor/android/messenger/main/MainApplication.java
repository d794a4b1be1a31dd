/*
 * Keeps process-wide app state in static fields: the application instance, the active user's
 * SdkContext, two lazily built caches, the activity state, and the logout, unlock and sync flags.
 * onCreate sets things up in a fixed order: crash reporting, fonts, an Otto bus listener, a
 * connectivity receiver and the SDK helper singletons, and it ends by calling
 * MainServiceLauncher.broadcastLoadSdkIntent. loadSdk runs once. It reads sBaseUrl and
 * sLastActiveUser, so both must be set before it runs, and it restores the last user as the active
 * context. The anonymous bus listener turns SDK events into background work, further events or
 * activity launches, and onTrimMemory empties caches according to memory pressure.
 */
package co.eldenor.android.messenger.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import co.eldenor.android.messenger.broadcast.ServiceWorkerBroadcastReceiver;
import co.eldenor.android.messenger.cache.AttachmentCache;
import co.eldenor.android.messenger.cache.AvatarCache;
import co.eldenor.android.messenger.cache.CacheParams;
import co.eldenor.android.messenger.call.EldeNorConferenceHelper;
import co.eldenor.android.messenger.call.EldeNorTelecomHelper;
import co.eldenor.android.messenger.call.connection.EldeNorConnectionService;
import co.eldenor.android.messenger.call.ringtone.RingtonePlayer;
import co.eldenor.android.messenger.event.ActiveUserChangeEvent;
import co.eldenor.android.messenger.event.AvatarCacheEntryEvictedEvent;
import co.eldenor.android.messenger.event.BaseEvent;
import co.eldenor.android.messenger.event.ForcedLogoutEvent;
import co.eldenor.android.messenger.image.ui.FullImageActivity;
import co.eldenor.android.messenger.launch.LaunchActivity;
import co.eldenor.android.messenger.management.ActionExecutor;
import co.eldenor.android.messenger.network.NetworkChangeReceiver;
import co.eldenor.android.messenger.operation.SyncEnvironmentOperation;
import co.eldenor.android.messenger.operation.UserLogoutOperation;
import co.eldenor.android.messenger.passcode.AppLockManager;
import co.eldenor.android.messenger.service.MainServiceLauncher;
import co.eldenor.android.sdk.attachment.TransferInfo;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.event.AvatarTransferFinished;
import co.eldenor.android.sdk.event.CallAcceptedEvent;
import co.eldenor.android.sdk.event.DeviceSyncFinishedEvent;
import co.eldenor.android.sdk.event.IncomingCallEvent;
import co.eldenor.android.sdk.event.ManagementActionUpdated;
import co.eldenor.android.sdk.event.ManagementActionsPending;
import co.eldenor.android.sdk.event.MessageRead;
import co.eldenor.android.sdk.event.NewUnreadMessages;
import co.eldenor.android.sdk.event.RefreshTokenExpired;
import co.eldenor.android.sdk.event.SyncFinished;
import co.eldenor.android.sdk.event.SyncStarted;
import co.eldenor.android.sdk.event.UserLogout;
import co.eldenor.android.sdk.helper.ApiHelper;
import co.eldenor.android.sdk.helper.ConferenceHelper;
import co.eldenor.android.sdk.helper.TelecomHelper;
import co.eldenor.android.sdk.notification.NotificationChannelHelper;
import co.eldenor.android.sdk.service.NotifyServiceLauncher;
import co.eldenor.android.sdk.service.SdkServiceLauncher;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.android.sdk.worker.WorkerFactory;
import co.eldenor.client.api.ApiUser;
import co.eldenor.messenger.R;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import me.leolin.shortcutbadger.ShortcutBadger;

import okhttp3.Interceptor;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class MainApplication extends MultiDexApplication {
    // Request codes for activities launched from the application.
    public static final int REQUEST_ORG_ENROLLMENT_CONSENT = 100;
    public static final int REQUEST_WIPE_DATA = 101;
    public static final int REQUEST_ENABLE_PASSCODE = 102;
    public static final int REQUEST_DISABLE_PASSCODE = 103;
    public static final int REQUEST_CHANGE_PASSCODE = 104;
    public static final int REQUEST_FORGOT_PASSWORD = 105;
    public static final int REQUEST_RESET_PASSWORD = 106;
    public static final int REQUEST_PLAY_SERVICES = 107;
    public static final int REQUEST_TAKE_PHOTO = 108;
    public static final int REQUEST_PICK_FROM_DEVICE = 109;
    public static final int REQUEST_PICK_FROM_LIBRARY = 110;
    public static final int REQUEST_NEW_CONVERSATION = 111;
    public static final int REQUEST_NEW_GROUP = 112;
    public static final int REQUEST_NEW_AVATAR = 113;

    /**
     * These values are stored in sActivityState. Handlers here compare it with STOPPED and
     * RUNNING, and MainWorkerFactory treats both LAUNCHING and RUNNING as visible.
     */
    public static final int ACTIVITY_STATE_STOPPED = 0;
    public static final int ACTIVITY_STATE_LAUNCHING = 1;
    public static final int ACTIVITY_STATE_RUNNING = 2;

    protected static final String TAG = MainApplication.class.getName();

    /**
     * Guards the lazy creation in getAttachmentCache and getAvatarCache, so concurrent first
     * callers all receive the same instance.
     */
    private static final Object CACHE_CREATION_MUTEX = new Object();
    /**
     * A quarter, handed to CacheParams, which derives the attachment cache size passed to
     * AttachmentCache.
     */
    private static final float ATTACHMENT_CACHE_SIZE_PCT = 0.25f;
    /**
     * Passed straight to the AvatarCache constructor; 8192 KB is 8 MB.
     */
    private static final int AVATAR_CACHE_SIZE_KB = 8192;

    /**
     * Assigned in onCreate. useCustomFont and loadSdk dereference it, so they throw
     * NullPointerException if called before that.
     */
    private static MainApplication sAppContext;
    /**
     * Null while no user is active. Only setActiveUserContext assigns it, and it also updates
     * preferences, the worker factory and listeners.
     */
    private static SdkContext sActiveUserContext;

    /**
     * User id that loadSdk passes to SdkContext.getInstance to restore the active user. Both
     * setLastActiveUser and setActiveUserContext write it.
     */
    private static String sLastActiveUser;

    private static AttachmentCache sAttachmentCache;
    private static AvatarCache sAvatarCache;

    /**
     * Starts at 0, which is ACTIVITY_STATE_STOPPED, until setActivityState is first called.
     */
    private static int sActivityState;
    /**
     * Null until setBaseUrl is called. loadSdk passes it to SdkContext.init, and the sync
     * listeners pass it when scheduling aged-message deletion.
     */
    private static String sBaseUrl;

    private static boolean sLogoutPending;
    private static boolean sUnlockPending;
    private static boolean sSdkLoaded;
    /**
     * Set by the SyncStarted handler and cleared by the SyncFinished handler.
     */
    private static boolean sSyncing;
    /**
     * Anonymous subscriber built by createEventListener. It is held here for the application's
     * lifetime after being registered on the bus.
     */
    private Object mEventListener;
    private NetworkChangeReceiver mNetworkChangeReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        setCrashlytics();

        // Must come before useCustomFont below, which reads sAppContext.
        sAppContext = this;

        if (useCustomFont()) {
            applyCustomFonts();
        }

        createEventListener();
        // The listener is created on the line above, so it is non-null here. Registering it before
        // the SDK load is requested at the end lets it receive events posted once loading starts.
        getEventBus().register(mEventListener);

        setupNetworkChangeReceiver();

        NotificationChannelHelper.buildNotificationChannels(this);
        // Installs the app's own implementations into the SDK's WorkerFactory, ConferenceHelper
        // and TelecomHelper singletons.
        WorkerFactory.setInstance(new MainWorkerFactory());
        ConferenceHelper.setInstance(new EldeNorConferenceHelper(this));
        TelecomHelper.setInstance(new EldeNorTelecomHelper());
        ServiceWorkerBroadcastReceiver.registerLocalReceivers(this);
        // The last setup step, run once the bus listener, receivers and helper singletons are in
        // place.
        MainServiceLauncher.broadcastLoadSdkIntent(this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        Log.d(TAG, "onTrimMemory called with level: " + level);

        // Releases more as pressure rises. RUNNING_LOW and MODERATE drop only avatars,
        // RUNNING_CRITICAL and COMPLETE drop both caches, and UI_HIDDEN and BACKGROUND drop only
        // attachments.
        switch (level) {
            // Nothing is released at this level.
            case TRIM_MEMORY_RUNNING_MODERATE:
                break;
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_MODERATE:
                clearAvatarCache();
                break;
            case TRIM_MEMORY_RUNNING_CRITICAL:
            case TRIM_MEMORY_COMPLETE:
                clearCaches();
                break;
            // Our application UI is hidden or the process is in the background.
            case TRIM_MEMORY_UI_HIDDEN:
            case TRIM_MEMORY_BACKGROUND:
                clearAttachmentCache();
                break;
            // Any other level only logs a warning, and no cache is touched.
            default:
                Log.w(TAG, "Unknown trim memory level encountered: " + level);
                break;
        }
    }

    private void setCrashlytics() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }

    /**
     * Builds the cache on first call and returns that same instance afterwards. Trimming only
     * empties it with removeAll and never replaces it.
     */
    public static AttachmentCache getAttachmentCache() {
        synchronized (CACHE_CREATION_MUTEX) {
            if (sAttachmentCache == null) {
                CacheParams cacheParams = new CacheParams();
                cacheParams.setCacheSizePercent(ATTACHMENT_CACHE_SIZE_PCT);
                sAttachmentCache = new AttachmentCache(cacheParams.getCacheSize());
            }

            return sAttachmentCache;
        }
    }

    /**
     * Same lazy pattern as getAttachmentCache, under the same mutex, with a fixed 8192 KB size.
     */
    public static AvatarCache getAvatarCache() {
        synchronized (CACHE_CREATION_MUTEX) {
            if (sAvatarCache == null) {
                sAvatarCache = new AvatarCache(AVATAR_CACHE_SIZE_KB);
            }

            return sAvatarCache;
        }
    }

    /**
     * Each clear skips a cache that was never created, so calling this before first use does
     * nothing.
     */
    public static void clearCaches() {
        clearAttachmentCache();
        clearAvatarCache();
    }

    /**
     * The resource boolean is autoboxed for the equals call, so this returns exactly the resource
     * value.
     */
    public static boolean useCustomFont() {
        return Boolean.TRUE.equals(
                sAppContext.getResources().getBoolean(R.bool.eldenor_use_custom_font));
    }

    /**
     * False until a SyncStarted event arrives; it then mirrors the last SyncStarted or
     * SyncFinished seen.
     */
    public static boolean isSyncing() {
        return sSyncing;
    }

    public static MainApplication getAppContext() {
        return sAppContext;
    }

    public static boolean isLogoutPending() {
        return sLogoutPending;
    }

    public static void setLogoutPending(boolean logout) {
        sLogoutPending = logout;
    }

    public static SdkContext getActiveUserContext() {
        return sActiveUserContext;
    }

    public static String getBaseUrl() {
        return sBaseUrl;
    }

    public static void setBaseUrl(String baseUrl) {
        sBaseUrl = baseUrl;
    }

    /**
     * Must be called before the first loadSdk to take effect there, because later loadSdk calls
     * return early.
     */
    public static void setLastActiveUser(String sUserId) {
        sLastActiveUser = sUserId;
    }

    /**
     * Does nothing when there is no active user.
     */
    public static void updateBadges() {
        SdkContext context = getActiveUserContext();

        if (context != null) {
            MainServiceLauncher.startBadgeUpdateIntent(sAppContext, context.getUserId());
        }
    }

    /**
     * Any exception from ShortcutBadger is logged and swallowed, so a failed badge reset never
     * reaches the caller.
     */
    public static void clearBadges() {
        try {
            ShortcutBadger.applyCount(MainApplication.getAppContext(), 0);
        } catch (Exception e) {
            Log.e(TAG, "Failed to update badge", e);
        }
    }

    /**
     * Order matters. The user id is persisted first; a null id passed to putString removes the
     * key. The username is stored only when the user record and its login exist, and is otherwise
     * left unchanged. The statics and worker factory are updated before ActiveUserChangeEvent goes
     * out, so listeners see the new state.
     */
    public static void setActiveUserContext(SdkContext userContext) {
        String userId = null;

        if (userContext != null) {
            userId = userContext.getUserId();
        }

        MainPreferences sPreferences = MainPreferences.getInstance();
        sPreferences.setUserId(userId);

        // set the active user username in preferences
        if (userId != null) {
            ApiUser user = EldeNorOrm.userModelAccess().get(userId, userId);

            if (user != null && user.getLogin() != null) {
                sPreferences.setUsername(user.getLogin());
            }
        }

        sLastActiveUser = userId;
        sActiveUserContext = userContext;
        WorkerFactory.getInstance().setActiveUserContext(sActiveUserContext);
        Log.d(TAG,"Posting new ActiveUserChangeEvent...");

        // postEvent queues the post on the main looper, so delivery happens after this method
        // returns, even when it is called on the main thread.
        getAppContext().postEvent(new ActiveUserChangeEvent());
    }

    /**
     * Enables development-oriented logging in strict mode
     */
    public static void enableStrictMode() {
        StrictMode.ThreadPolicy.Builder threadPolicyBuilder = new StrictMode.ThreadPolicy.Builder();

        threadPolicyBuilder.detectAll();
        threadPolicyBuilder.penaltyLog();

        StrictMode.VmPolicy.Builder vmPolicyBuilder = new StrictMode.VmPolicy.Builder();

        vmPolicyBuilder.detectLeakedSqlLiteObjects();

        int sdkVersion = Build.VERSION.SDK_INT;

        vmPolicyBuilder.detectActivityLeaks();
        vmPolicyBuilder.detectLeakedClosableObjects();
        vmPolicyBuilder.detectLeakedRegistrationObjects();
        vmPolicyBuilder.detectFileUriExposure();

        // detectContentUriWithoutPermission exists only from API 26, hence the guard.
        if (sdkVersion >= 26) {
            vmPolicyBuilder.detectContentUriWithoutPermission();
        }

        vmPolicyBuilder.penaltyLog();

        threadPolicyBuilder.penaltyFlashScreen();

        // Flags a violation whenever more than one FullImageActivity instance exists.
        vmPolicyBuilder.setClassInstanceLimit(FullImageActivity.class, 1);

        // Neither policy takes effect until both builders are built and installed here.
        StrictMode.setThreadPolicy(threadPolicyBuilder.build());
        StrictMode.setVmPolicy(vmPolicyBuilder.build());
    }

    public static int getActivityState() {
        return sActivityState;
    }

    /**
     * Not validated; callers are expected to pass one of the ACTIVITY_STATE_ constants.
     */
    public static void setActivityState(int activityState) {
        sActivityState = activityState;
    }

    public static void setUnlockPending(boolean pending) {
        sUnlockPending = pending;
    }

    public static boolean isUnlockPending() {
        return sUnlockPending;
    }

    public static boolean isSdkLoaded() {
        return sSdkLoaded;
    }

    /**
     * Static and synchronized, so concurrent callers cannot initialise SdkContext twice. The
     * sequence is to initialise with the base URL and the interceptor, run
     * SyncEnvironmentOperation, then restore the last user if the id is not blank and SdkContext
     * has an instance for it. That user's passcode lock is also applied through
     * enablePasscodeIfSet(false).
     */
    public static synchronized void loadSdk() {
        if (sSdkLoaded) {
            return;
        }

        SdkContext.init(sBaseUrl, true, sAppContext.getInterceptor());
        SyncEnvironmentOperation.execute(sAppContext, null);

        String username = sLastActiveUser;

        if (!StringUtils.isBlank(username)) {
            SdkContext sdkContext = SdkContext.getInstance(username);

            if (sdkContext != null) {
                MainApplication.setActiveUserContext(sdkContext);
                AppLockManager.getInstance(username).enablePasscodeIfSet(false);
            }
        }

        // Set only at the end, so if an earlier step throws, the next call retries, and
        // isSdkLoaded turns true only after the user has been restored.
        sSdkLoaded = true;
    }

    /**
     * Returns null here. An overriding subclass can supply an OkHttp interceptor, which loadSdk
     * passes to SdkContext.init.
     */
    public Interceptor getInterceptor() {
        return null;
    }

    private static void clearAttachmentCache() {
        if (sAttachmentCache != null) {
            sAttachmentCache.removeAll();
        }
    }

    private static void clearAvatarCache() {
        if (sAvatarCache != null) {
            sAvatarCache.removeAll();
        }
    }

    /**
     * The default font is an asset path, and the fontPath attribute lets individual views name a
     * different font.
     */
    private void applyCustomFonts() {
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/SourceSansPro/SourceSansPro-Regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
    }

    /**
     * The bus belongs to SdkContext, so the app and the SDK post to and listen on the same Otto
     * bus.
     */
    public Bus getEventBus() {
        return SdkContext.getEventBus();
    }

    /**
     * A new main-looper Handler per call makes subscribers run on the main thread, whichever
     * thread posts.
     */
    public void postEvent(final BaseEvent event) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                getEventBus().post(event);
            }
        });
    }

    /**
     * Registered at runtime for the connectivity-change action; nothing in this class unregisters
     * it.
     */
    private void setupNetworkChangeReceiver() {
        IntentFilter networkChangeFilter =
                new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        mNetworkChangeReceiver = new NetworkChangeReceiver();
        registerReceiver(mNetworkChangeReceiver, networkChangeFilter);
    }

    /**
     * Starts user sync work and attachment transfer for the active user, and does nothing when no
     * user is active.
     */
    private void startSyncs() {
        SdkContext context = getActiveUserContext();

        if (context != null) {
            SdkServiceLauncher.startUserSyncWork(this, context.getUserId());
            SdkServiceLauncher.startAttachmentTransferIntent(this, context.getUserId());
        }
    }

    private void createEventListener() {
        mEventListener = new Object() {
            @Subscribe
            public void onDeviceSyncFinished(DeviceSyncFinishedEvent event) {
                SdkContext context = MainApplication.getActiveUserContext();

                if (context != null) {
                    SdkServiceLauncher.startDeleteAgedMessagesWork(MainApplication.this,
                            context.getUserId(),
                            MainApplication.getBaseUrl());
                }
            }

            @Subscribe
            public void onSyncStarted(SyncStarted event) {
                sSyncing = true;
            }

            @Subscribe
            public void onSyncFinished(SyncFinished event) {
                sSyncing = false;

                if (event != null && event.getSdkUserId() != null
                        && getBaseUrl() != null) {
                    SdkServiceLauncher.startDeleteAgedMessagesWork(MainApplication.this,
                            event.getSdkUserId(),
                            getBaseUrl());
                }
            }

            @Subscribe
            public void onAvatarTransferred(AvatarTransferFinished event) {
                if (event.getTransferType() == TransferInfo.TransferType.DOWNLOAD) {
                    getAvatarCache().remove(event.getUserId());
                    getEventBus().post(new AvatarCacheEntryEvictedEvent());
                }
            }

            @Subscribe
            public void onNewUnreadMessages(NewUnreadMessages event) {
                SdkContext context = getActiveUserContext();

                if (context != null && context.getUserId().equals(event.getSdkUserId())) {
                    NotifyServiceLauncher.startNotifyNewMessagesWork(sAppContext,
                            event.getSdkUserId(),
                            event.getEarliestMessageId());
                }
            }

            @Subscribe
            public void onMessageRead(MessageRead event) {
                SdkContext context = getActiveUserContext();

                if (context != null && context.getUserId().equals(event.getSdkUserId())) {
                    NotifyServiceLauncher.startNotifyMessageReadWork(sAppContext,
                            event.getSdkUserId(),
                            event.getMessageId());
                }
            }

            @Subscribe
            public void onActionsPending(ManagementActionsPending event) {
                // if not in foreground then immediately fetch & execute actions
                if (getActivityState() != ACTIVITY_STATE_RUNNING) {
                    ActionExecutor.executeActions(null);
                }
            }

            @Subscribe
            public void onRefreshTokenExpired(RefreshTokenExpired event) {
                if (getActivityState() != ACTIVITY_STATE_RUNNING) {
                    // ensure the active user context matches before logging out
                    if (sActiveUserContext != null
                            && sActiveUserContext.getUserId().equals(event.getSdkUserId())) {
                        Log.i(TAG, "Logging out active user due to expired refresh token");

                        UserLogoutOperation.execute(sAppContext,
                                sActiveUserContext,
                                4,
                                null);
                    } else {
                        Log.w(TAG, "Ignoring refreshTokenExpired event for non-active user");
                    }
                }
            }

            @SuppressLint("NewApi")
            @Subscribe
            public void onUserLogout(UserLogout event) {
                Log.d(TAG, "Received userLogout event (reason " + event.getReason() + ")");
                clearCaches();

                EldeNorConnectionService.disconnectAllConnections();

                // if the logout was initiated by the user (e.g., clicking logout button) then
                // do nothing here
                if (event.isUserInitiated()) {
                    return;
                }

                MainPreferences sPreferences = MainPreferences.getInstance();

                Bundle p = new Bundle();
                p.putString("reason", Integer.toString(event.getReason()));
                FirebaseAnalytics.getInstance(MainApplication.getAppContext())
                        .logEvent("forced_logout", p);

                // reason 13 is not treated as a forced logout
                if (event.getReason() != 13) {
                    sPreferences.setForcedLogoutReason(event.getReason());
                    getEventBus().post(new ForcedLogoutEvent());

                    // A LAUNCHING or RUNNING app gets only the ForcedLogoutEvent, with no
                    // notification.
                    if (sActivityState == ACTIVITY_STATE_STOPPED) {
                        NotifyServiceLauncher.startNotifyLogoutWork(sAppContext,
                                event.getSdkUserId(),
                                sPreferences.getUsername(),
                                event.getReason());
                    }
                }
            }

            @Subscribe
            public void onManagementActionsUpdates(ManagementActionUpdated event) {

            }

            @Subscribe
            public void onIncomingCall(IncomingCallEvent event) {
                Log.d(TAG,"Received otto - incoming call");
                if (ApiHelper.useConnectionService()) {
                    EldeNorTelecomHelper.addIncomingCall(MainApplication.getAppContext(), event);
                } else {
                    SdkServiceLauncher.doNotifyIncomingCallWork(event.getSdkUserId(),
                            event.toBundle());
                    RingtonePlayer.playRingtoneAndVibrate(event.getConferenceCallId());
                }
            }

            @Subscribe
            public void onCallAccepted(CallAcceptedEvent event) {
                if (ApiHelper.isAPIO()
                        && MainApplication.getActivityState() == ACTIVITY_STATE_STOPPED) {
                    Log.d(TAG, "Received otto - call accepted");
                    SdkContext context = MainApplication.getActiveUserContext();

                    Intent intent = new Intent(MainApplication.this, context == null
                            ? LaunchActivity.class
                            : MainActivity.class);
                    // NEW_TASK is required to start an activity from the application context, and
                    // REORDER_TO_FRONT brings an existing instance forward instead of stacking a
                    // new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_ANSWER);
                    Bundle p = new Bundle();
                    p.putLong("EXTRAS_CALL_ID", event.getConferenceCallId());
                    p.putLong("EXTRAS_CALLER_ID", event.getConferenceCallerId());
                    p.putString("EXTRAS_CONFERENCE_USER_ID", event.getConferenceUserId());
                    intent.putExtras(p);
                    startActivity(intent);
                }

            }
        };
    }
}
