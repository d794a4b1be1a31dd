/*
 * Connects call handling to the app. Construction registers a phone account, a phone-state
 * receiver unless ApiHelper.isAPIP() is true, and a connection getter for AudioModeModule. The
 * helper loads the SDK when no user is active and forwards conference-related sync change sets to
 * SyncModule as strings. It also parses JSON strings into change sets or maps with one shared
 * Jackson mapper.
 */
package co.eldenor.android.messenger.call;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.telecom.Connection;
import android.telephony.TelephonyManager;
import android.util.Log;

import co.eldenor.android.messenger.call.connection.EldeNorConnectionService;
import co.eldenor.android.messenger.call.receivers.PhoneStateBroadcastReceiver;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.calls.AudioModeModule;
import co.eldenor.android.sdk.calls.sync.SyncModule;
import co.eldenor.android.sdk.helper.ApiHelper;
import co.eldenor.android.sdk.helper.ConferenceHelper;
import co.eldenor.client.api.ApiBase;
import co.eldenor.client.api.ApiSyncChangeSet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class EldeNorConferenceHelper extends ConferenceHelper {
    private static final String TAG = "EldeNorConferenceHelper";
    /**
     * Shared by both static parsers; a Jackson ObjectMapper can be reused across calls once it is
     * configured.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public EldeNorConferenceHelper(Context context) {
        // The filter is built in every case but used only in the branch below.
        IntentFilter phoneStateFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        EldeNorTelecomHelper.registerPhoneAccount(MainApplication.getAppContext());

        if (!ApiHelper.isAPIP()) {
            context.registerReceiver(new PhoneStateBroadcastReceiver(), phoneStateFilter);
        }
        // Gives AudioModeModule the list of telecom connections held by EldeNorConnectionService,
        // and leaves the choice of whether to use a connection service to ApiHelper.
        AudioModeModule.setConnectionGetter(new AudioModeModule.ConnectionGetter() {
            @SuppressLint("NewApi")
            @Override
            public List<Connection> getConnections() {
                return EldeNorConnectionService.getConnections();
            }

            @Override
            public boolean useConnectionService() {
                return ApiHelper.useConnectionService();
            }
        });
    }

    @Override
    public void loadSdkIfNeeded() {
        // The SDK is loaded only when no active user context exists; otherwise nothing happens.
        if (MainApplication.getActiveUserContext() == null) {
            MainApplication.loadSdk();
        }
    }

    @Override
    public void onConferenceRelatedApiChanged(ApiSyncChangeSet syncChangeSet) {
        // A null change set is skipped. Otherwise each collection is passed to logSize, and then
        // the whole set goes to SyncModule through toString().
        if (syncChangeSet != null) {
            Log.d(TAG, "Call updates");
            logSize("Users", syncChangeSet.getUsers());
            logSize("Contacts", syncChangeSet.getContacts());
            logSize("Avatars", syncChangeSet.getAvatars());
            logSize("ConferenceUsers", syncChangeSet.getConferenceUsers());
            logSize("ConferenceCalls", syncChangeSet.getConferenceCalls());
            logSize("ConferenceCallers", syncChangeSet.getConferenceCallers());
            SyncModule.sync(syncChangeSet.toString());
        }
    }

    private <E extends ApiBase> void logSize(String type, Collection<E> collection) {
    }

    public static ApiSyncChangeSet toChangeChangeSet(String string) {
        try {
            // Returns null after logging when the JSON cannot be read, so callers must check for
            // null.
            return OBJECT_MAPPER.readValue(string, ApiSyncChangeSet.class);
        } catch (IOException e) {
            Log.e(TAG, "Error reading value from data for object mapper", e);
        }
        return null;
    }

    public static Map<String, Object> toMap(String string) {
        try {
            // The anonymous TypeReference keeps the generic type, so Jackson builds a Map<String,
            // Object>. A parse failure prints the stack trace and yields null.
            return OBJECT_MAPPER.readValue(string, new TypeReference<Map<String, Object>>(){});
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
