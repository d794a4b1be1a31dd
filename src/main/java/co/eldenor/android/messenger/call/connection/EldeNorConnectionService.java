/*
 * Bridges the app's conference calls to Android's Telecom framework as a self-managed connection
 * service. Telecom calls the onCreate…Connection callbacks after the app places or adds a call.
 * createConnection then builds a CallConnection and stores it in the static CONNECTIONS map under
 * the call id, so the static state setters can find it later. State changes made by the app go
 * through those static methods, while Telecom's requests arrive on CallConnection and are
 * forwarded to EldeNorTelecomHelper, SdkServiceLauncher or the same static methods. A connection
 * leaves the map only through disconnect, which also marks it disconnected and destroys it.
 */
package co.eldenor.android.messenger.call.connection;

import android.os.Build;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

import androidx.annotation.RequiresApi;

import co.eldenor.android.messenger.call.EldeNorTelecomHelper;
import co.eldenor.android.messenger.call.ringtone.RingtonePlayer;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.event.ConnectionCreatedEvent;
import co.eldenor.android.sdk.event.ConnectionCreationFailedEvent;
import co.eldenor.android.sdk.event.HoldCallsEvent;
import co.eldenor.android.sdk.event.SdkEventBus;
import co.eldenor.android.sdk.service.SdkServiceLauncher;
import co.eldenor.android.sdk.util.BundleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Self-managed Telecom connection service of the app's phone account (see EldeNorTelecomHelper).
 * Each conference call gets one Connection, keyed by the conference call's local id, which is the
 * EXTRAS_CALL_ID of the call event bundle Telecom hands back in the connection request. The static
 * methods let the app move a call's connection through its states; the connection callbacks carry
 * what Telecom or the system asks for (answer, reject, hang up, hold) back into the app.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public class EldeNorConnectionService extends ConnectionService {
    private static final String TAG = EldeNorConnectionService.class.getSimpleName();

    /**
     * Shared by every service instance and the static methods. It is a concurrent map, so lookups
     * and removals need no extra locking. A later connection with the same call id replaces the
     * earlier entry.
     */
    private static final Map<Long, CallConnection> CONNECTIONS = new ConcurrentHashMap<>();

    /**
     * Outgoing call placed through TelecomManager.placeCall; the extras are the
     * StartConferenceCallEvent bundle. The app starts the call once ConnectionCreatedEvent arrives.
     */
    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount,
                                                 ConnectionRequest request) {
        Bundle extras = request.getExtras();
        // The outgoing connection shows the conversation name as its caller display name, while
        // the incoming one shows EXTRAS_DISPLAY_NAME.
        CallConnection connection = createConnection(request, extras.getString("EXTRAS_CONVERSATION_NAME"));
        // The connection stays dialing until the app moves it on through the static setters, such
        // as setCallActive.
        connection.setDialing();
        // Posted only after createConnection has stored the connection, so a handler that looks up
        // the call id already finds it.
        SdkEventBus.getInstance().post(new ConnectionCreatedEvent(extras));
        return connection;
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount,
                                                 ConnectionRequest request) {
        Log.w(TAG, "Outgoing connection refused by telecom");
        // No connection was stored for this request, so the static methods ignore its call id. The
        // failure event carries the same extras as the request.
        SdkEventBus.getInstance().post(new ConnectionCreationFailedEvent(request.getExtras()));
    }

    /**
     * Incoming call added through TelecomManager.addNewIncomingCall; the extras are the
     * IncomingCallEvent bundle. Telecom then asks the connection to show the incoming call UI.
     */
    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount,
                                                 ConnectionRequest request) {
        CallConnection connection = createConnection(request,
                request.getExtras().getString("EXTRAS_DISPLAY_NAME"));
        // Ringing is what sets the incoming path apart from the outgoing one. Answer and reject
        // from the system then arrive on onAnswer and onReject.
        connection.setRinging();
        return connection;
    }

    /**
     * Telecom refused the call (for instance while another app holds a call that cannot be held);
     * the call is still announced the way it is without the connection service.
     */
    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount,
                                                 ConnectionRequest request) {
        Log.w(TAG, "Incoming connection refused by telecom, notifying without it");
        Bundle extras = request.getExtras();
        // Gives the same notification and ringtone as CallConnection.onShowIncomingCallUi, but
        // takes them from the request extras, because no connection exists here.
        SdkServiceLauncher.doNotifyIncomingCallWork(BundleUtils.extractSdkUserId(extras), extras);
        RingtonePlayer.playRingtoneAndVibrate(extras.getLong("EXTRAS_CALL_ID"));
    }

    /**
     * Shared setup for both directions. It reads the call id from EXTRAS_CALL_ID (Bundle.getLong
     * yields 0 when the key is missing) and marks the connection as self-managed VoIP with hold
     * and mute. It copies the request's address and extras and registers the connection in
     * CONNECTIONS before Telecom gets it back.
     */
    private CallConnection createConnection(ConnectionRequest request, String displayName) {
        Bundle extras = request.getExtras();
        CallConnection connection = new CallConnection(extras.getLong("EXTRAS_CALL_ID"), extras);
        connection.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        // Without the hold capabilities Telecom does not ask this connection to hold, so onHold
        // and onUnhold would never arrive.
        connection.setConnectionCapabilities(Connection.CAPABILITY_HOLD | Connection.CAPABILITY_SUPPORT_HOLD
                | Connection.CAPABILITY_MUTE);
        connection.setAudioModeIsVoip(true);
        connection.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        connection.setCallerDisplayName(displayName, TelecomManager.PRESENTATION_ALLOWED);
        connection.setExtras(extras);
        // Stored under the id from the extras, so the app's later static calls must pass that same
        // local call id.
        CONNECTIONS.put(connection.mCallId, connection);
        return connection;
    }

    // Call states set by the app

    /**
     * The live connections of all calls.
     */
    public static List<Connection> getConnections() {
        // Returns a snapshot copy, so calls added or disconnected later do not change the returned
        // list.
        return new ArrayList<Connection>(CONNECTIONS.values());
    }

    /**
     * Each state setter looks the call up with get and does nothing for a null or unknown id, for
     * instance one that was already disconnected.
     */
    public static void setRinging(Long callId) {
        CallConnection connection = get(callId);
        if (connection != null) {
            connection.setRinging();
        }
    }

    public static void setDialing(Long callId) {
        CallConnection connection = get(callId);
        if (connection != null) {
            connection.setDialing();
        }
    }

    public static void answerCall(Long callId) {
        // Same as setCallActive, so a null or unknown id likewise does nothing.
        setCallActive(callId);
    }

    public static void setCallActive(Long callId) {
        CallConnection connection = get(callId);
        if (connection != null) {
            connection.setActive();
        }
    }

    /**
     * Holding or resuming a call also tells the app's call view, which follows HoldCallsEvent.
     */
    public static void holdCall(Long callId) {
        CallConnection connection = get(callId);
        if (connection != null) {
            connection.setOnHold();
        }
        // Posted even when no connection is known for the id, so the call view still follows the
        // hold.
        SdkEventBus.getInstance().post(new HoldCallsEvent(callId, true));
    }

    public static void unHoldCall(Long callId) {
        CallConnection connection = get(callId);
        if (connection != null) {
            connection.setActive();
        }
        SdkEventBus.getInstance().post(new HoldCallsEvent(callId, false));
    }

    public static void rejectCall(Long callId) {
        // The cause tells Telecom how the call ended: REJECTED here, MISSED for missedCall and
        // LOCAL for a hang-up on this device.
        disconnect(callId, DisconnectCause.REJECTED);
    }

    public static void missedCall(Long callId) {
        disconnect(callId, DisconnectCause.MISSED);
    }

    public static void disconnectConnection(Long callId) {
        disconnect(callId, DisconnectCause.LOCAL);
    }

    public static void disconnectAllConnections() {
        // Iterates a snapshot of the ids, so the removals inside disconnect do not affect the loop
        // and connections added meanwhile are left alone.
        for (Long callId : new ArrayList<>(CONNECTIONS.keySet())) {
            disconnect(callId, DisconnectCause.LOCAL);
        }
    }

    private static CallConnection get(Long callId) {
        // ConcurrentHashMap rejects null keys, hence the explicit null check before the lookup.
        return callId == null ? null : CONNECTIONS.get(callId);
    }

    /**
     * Ends the call's connection and forgets it; unknown calls are ignored.
     */
    private static void disconnect(Long callId, int cause) {
        // Removing first means a second disconnect of the same id does nothing. An example is
        // onDisconnect releasing a call the app has already ended.
        CallConnection connection = callId == null ? null : CONNECTIONS.remove(callId);
        if (connection != null) {
            connection.setDisconnected(new DisconnectCause(cause));
            // destroy releases the connection in Telecom once it is in the disconnected state.
            connection.destroy();
        }
    }

    /**
     * One conference call's connection.
     */
    private static class CallConnection extends Connection {
        /**
         * The id the connection was registered under; every callback forwards it to the app.
         */
        private final Long mCallId;
        /**
         * The request extras, kept so the SDK user id can be recovered for the notification and
         * for rejects.
         */
        private final Bundle mCallExtras;

        CallConnection(Long callId, Bundle callExtras) {
            mCallId = callId;
            mCallExtras = callExtras;
        }

        /**
         * Shows the incoming call the same way as without the connection service: the incoming
         * call notification and the ringtone.
         */
        @Override
        public void onShowIncomingCallUi() {
            SdkServiceLauncher.doNotifyIncomingCallWork(BundleUtils.extractSdkUserId(mCallExtras), mCallExtras);
            RingtonePlayer.playRingtoneAndVibrate(mCallId);
        }

        @Override
        public void onAnswer() {
            EldeNorTelecomHelper.acceptCall(mCallId);
        }

        @Override
        public void onReject() {
            // Only asks the app to reject the call. The connection itself is not disconnected in
            // this method.
            EldeNorTelecomHelper.rejectCall(MainApplication.getAppContext(),
                    BundleUtils.extractSdkUserId(mCallExtras), mCallId);
        }

        /**
         * Hang-up asked by the system (for instance from a headset): the call is ended in the app
         * and the connection is released at once.
         */
        @Override
        public void onDisconnect() {
            SdkContext sdkContext = MainApplication.getActiveUserContext();
            // With no active user the app-side end is skipped, but the connection is still
            // released below.
            if (sdkContext != null) {
                SdkServiceLauncher.endCall(MainApplication.getAppContext(), sdkContext, mCallId);
            }
            disconnectConnection(mCallId);
        }

        @Override
        public void onAbort() {
            // Abort only drops the connection; no call is ended in the app.
            disconnectConnection(mCallId);
        }

        @Override
        public void onHold() {
            // Goes through the same static path as the app, which sets the hold state and posts
            // HoldCallsEvent.
            holdCall(mCallId);
        }

        @Override
        public void onUnhold() {
            unHoldCall(mCallId);
        }
    }
}
