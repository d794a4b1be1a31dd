/*
 * Connects the app's conference calls to the Android telecom framework through a self-managed
 * phone account whose handle points at EldeNorConnectionService. Static helpers register that
 * account and hand outgoing and incoming calls to TelecomManager. Each call is keyed by an eldenor
 * URI built from its conference call id. Other static helpers answer or reject calls through
 * notifications, caller operations and the ringtone player. The instance methods override
 * TelecomHelper and forward each state change for a call id to EldeNorConnectionService, starting
 * or stopping the ringtone where that change needs it.
 */
package co.eldenor.android.messenger.call;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.core.content.PermissionChecker;

import co.eldenor.android.messenger.call.connection.EldeNorConnectionService;
import co.eldenor.android.messenger.call.ringtone.RingtonePlayer;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.utils.ToastUtils;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.event.ConnectionCreatedEvent;
import co.eldenor.android.sdk.event.ConnectionCreationFailedEvent;
import co.eldenor.android.sdk.event.IncomingCallEvent;
import co.eldenor.android.sdk.event.SdkEventBus;
import co.eldenor.android.sdk.event.StartConferenceCallEvent;
import co.eldenor.android.sdk.helper.ApiHelper;
import co.eldenor.android.sdk.helper.TelecomHelper;
import co.eldenor.android.sdk.notification.IncomingCallNotification;
import co.eldenor.android.sdk.operation.ConferenceCallerOperations;
import co.eldenor.android.sdk.service.NotifyServiceLauncher;

/**
 * Telecom helper class for make Android telecom service dependent operations.
 */

public class EldeNorTelecomHelper extends TelecomHelper {
    private static final String TAG = EldeNorTelecomHelper.class.getSimpleName();
    private static final String SCHEME_ELDENOR = "eldenor";

    /**
     * Does nothing unless ApiHelper.isAPIO() is true. The self-managed call logging extra is added
     * only when isAPIP() is also true. The app name serves as both the account label and the
     * handle id, so getPhoneAccount rebuilds the same handle for later calls.
     */
    public static void registerPhoneAccount(Context context) {
        if (ApiHelper.isAPIO()) {
            String appName = getApplicationName(context);
            PhoneAccountHandle handle = getPhoneAccount(context);

            Bundle bundle = new Bundle();
            if (ApiHelper.isAPIP()) {
                bundle.putBoolean(PhoneAccount.EXTRA_LOG_SELF_MANAGED_CALLS, true);
            }

            // The account claims only the eldenor URI scheme, so every address built by getUri
            // must use that scheme to be routed here.
            PhoneAccount.Builder builder = PhoneAccount.builder(handle, appName)
                    .addSupportedUriScheme(SCHEME_ELDENOR)
                    .setCapabilities(PhoneAccount.CAPABILITY_VIDEO_CALLING |
                            PhoneAccount.CAPABILITY_SUPPORTS_VIDEO_CALLING |
                            PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .setExtras(bundle)
                    .setShortDescription(appName);

            // A missing TelecomManager skips registration without any error.
            TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (tm != null) {
                tm.registerPhoneAccount(builder.build());
            }
        }
    }

    /**
     * Returns without any event when there is no user context or TelecomManager. When
     * allowPlacingCall is true, the call goes to placeCall with the event bundle as outgoing
     * extras. Otherwise telecom is bypassed and ConnectionCreatedEvent is posted directly, unless
     * isAPIOreoOnly is true and the phone listener reports an active call. In that case a toast
     * and ConnectionCreationFailedEvent follow instead.
     */
    @SuppressLint("MissingPermission")
    public static void addOutgoingCall(Context context, StartConferenceCallEvent event) {
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (null == sdkContext || null == tm) {
            return;
        }

        boolean isCallAlreadyInProgress = false;

        if (allowPlacingCall()) {
            // The conference call id becomes the call address, for example id 42 gives
            // eldenor:42@calls.
            Uri address = getUri(event.getConferenceCallId().toString()); // key for later operations
            PhoneAccountHandle handle = getPhoneAccount(context); // the app specific phone account
            // Permission is checked for the app's own handle; when denied, the request ends with a
            // failure event carrying the same bundle and placeCall is never reached.
            if (!tm.isOutgoingCallPermitted(handle)) {
                ToastUtils.showShortToast(context, "Call is not permitted for account");
                SdkEventBus.getInstance().post(new ConnectionCreationFailedEvent(event.toBundle()));
                return;
            }

            Bundle myExtrasBundle = new Bundle();
            myExtrasBundle.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
            myExtrasBundle.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, event.toBundle());

            tm.placeCall(address, myExtrasBundle);
            // Returning here keeps the direct ConnectionCreatedEvent below from also being posted
            // for a call handed to telecom.
            return;
        } else if (ApiHelper.isAPIOreoOnly()) {
            //O_MR1 : check the in use call
            isCallAlreadyInProgress = CustomPhoneStateListener.isInActiveCall();
        }
        
        if (!isCallAlreadyInProgress) {
            SdkEventBus.getInstance().post(new ConnectionCreatedEvent(event.toBundle()));
        } else {
            ToastUtils.showShortToast(context, "You are in another active call");
            SdkEventBus.getInstance().post(new ConnectionCreationFailedEvent(event.toBundle()));
        }
    }

    /**
     * Runs only with a user context and when isAPIO is true. The event bundle travels as
     * incoming-call extras, and the address uses the same URI form as outgoing calls, so both
     * directions carry the conference call id. A missing TelecomManager drops the call with no
     * event.
     */
    public static void addIncomingCall(Context context, IncomingCallEvent event) {
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (null == sdkContext || !ApiHelper.isAPIO()) {
            return;
        }

        PhoneAccountHandle handle = getPhoneAccount(context); // the app specific phone account

        Bundle myExtrasBundle = new Bundle();
        myExtrasBundle.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
        myExtrasBundle.putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, event.toBundle());
        myExtrasBundle.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                getUri(event.getConferenceCallId().toString()));

        TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (tm != null) {
            tm.addNewIncomingCall(handle, myExtrasBundle);
        }
    }

    /**
     * False when TelecomManager is missing or isAPIO is false; otherwise telecom decides for the
     * app's own handle.
     */
    public static boolean isOutgoingCallPermitted() {
        Context context = MainApplication.getAppContext();
        TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (tm == null || !ApiHelper.isAPIO()) {
            return false;
        }

        PhoneAccountHandle handle = getPhoneAccount(context); // the app specific phone account
        return tm.isOutgoingCallPermitted(handle);
    }

    /**
     * The checks short-circuit left to right, so isInManagedCall runs only after the API level,
     * service and READ_PHONE_STATE permission checks all pass. Any failed check returns false.
     */
    @SuppressLint("NewApi")
    public static boolean inSelfManagedCall () {
        Context context = MainApplication.getAppContext();
        TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        return ApiHelper.isAPIO() &&
                tm != null &&
                PermissionChecker
                        .checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                tm.isInManagedCall();
    }

    /**
     * Shared by the outgoing and incoming paths, so both build one address format from a
     * conference call id.
     */
    private static Uri getUri(String conferenceCallId) {
        return Uri.fromParts(SCHEME_ELDENOR, conferenceCallId + "@calls", "");
    }

    /**
     * Returns null unless isAPIO is true. Each call builds a new handle from the same component
     * and app name, so it names the account that registerPhoneAccount registered.
     */
    public static PhoneAccountHandle getPhoneAccount(Context context) {
        if (ApiHelper.isAPIO()) {
            // create phone account handle for app.
            ComponentName cn = new ComponentName(context, EldeNorConnectionService.class);
            String appName = getApplicationName(context);
            return new PhoneAccountHandle(cn, appName);
        }

        return null;
    }

    /**
     * Uses the label resource when labelRes is non-zero, otherwise the raw nonLocalizedLabel.
     * Because this name is also the handle id, a changed label yields a different handle.
     */
    private static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int labelId = applicationInfo.labelRes;
        return labelId == 0 ? applicationInfo.nonLocalizedLabel.toString() :
                context.getString(labelId);
    }

    /**
     * Decides whether outgoing calls go through placeCall; true only when isAPIP is true.
     */
    public static boolean allowPlacingCall() {
        return ApiHelper.isAPIP();
    }

    /**
     * Cancels the incoming notification and queues a caller-answered task only when a user context
     * is active. The ringtone is always stopped, without a call id, unlike telecomAnswerCall,
     * which passes one.
     */
    public static void acceptCall(Long callId) {
        IncomingCallNotification.cancelNotification(callId);

        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (sdkContext != null) {
            ConferenceCallerOperations.createCallerAnsweredTask(sdkContext, callId);
        }

        RingtonePlayer.stopRingtone();
    }

    /**
     * Synchronized on the class, so two rejections never overlap. The reject action goes through
     * the notify service with a user id and call id bundle, then the ringtone stops.
     */
    public synchronized static void rejectCall(Context context, String sdkUserId, Long callId) {
        NotifyServiceLauncher.startNotifyCallIntent(context, sdkUserId, "REJECT_CAL",
                createBundleForCaller(sdkUserId, callId));

        RingtonePlayer.stopRingtone();
    }

    /**
     * callId is unboxed for putLong, so it must be non-null.
     */
    private static Bundle createBundleForCaller(String sdkUserId, Long callId) {
        Bundle bundle = new Bundle();
        bundle.putString("sdk_user_id", sdkUserId);
        bundle.putLong("EXTRAS_CALL_ID", callId);
        return bundle;
    }

    /**
     * Stops only this call's ringtone after the connection is answered.
     */
    @SuppressLint("NewApi")
    @Override
    public void telecomAnswerCall( Long callId) {
        EldeNorConnectionService.answerCall(callId);
        RingtonePlayer.stopRingtone(callId);
    }

    @SuppressLint("NewApi")
    @Override
    public void telecomRejectCall( Long callId) {
        EldeNorConnectionService.rejectCall(callId);
        RingtonePlayer.stopRingtone(callId);
    }

    /**
     * Changes only the connection; no ringtone call is made here.
     */
    @SuppressLint("NewApi")
    @Override
    public  void telecomMissedCall( Long callId) {
        EldeNorConnectionService.missedCall(callId);
    }

    /**
     * Stops the ringtone without a call id, covering every call, since every connection ends.
     */
    @SuppressLint("NewApi")
    @Override
    public void telecomDisconnectAllConnections() {
        EldeNorConnectionService.disconnectAllConnections();
        RingtonePlayer.stopRingtone();
    }

    @SuppressLint("NewApi")
    @Override
    public void telecomDisconnectConnection( Long callId) {
        EldeNorConnectionService.disconnectConnection(callId);
    }
    /**
     * Marking a call active also silences its ringtone, because it is no longer ringing.
     */
    @SuppressLint("NewApi")
    @Override
    public void telecomSetCallActive( Long callId) {
        EldeNorConnectionService.setCallActive(callId);
        RingtonePlayer.stopRingtone(callId);
    }

    /**
     * Hold and unhold only forward to the connection service; the ringtone is untouched.
     */
    @SuppressLint("NewApi")
    @Override
    public void telecomHoldCall( Long callId) {
        EldeNorConnectionService.holdCall(callId);
    }

    @SuppressLint("NewApi")
    @Override
    public void telecomUnHoldCall( Long callId) {
        EldeNorConnectionService.unHoldCall(callId);
    }

    /**
     * Starts ringtone and vibration for this call id; telecomCancelRingtone, telecomSetCallActive
     * or an answer or reject stops it.
     */
    @SuppressLint("NewApi")
    @Override
    public void telecomRinging( Long callId) {
        EldeNorConnectionService.setRinging(callId);
        RingtonePlayer.playRingtoneAndVibrate(callId);
    }

    @SuppressLint("NewApi")
    @Override
    public void telecomDialing( Long callId) {
        EldeNorConnectionService.setDialing(callId);
    }

    /**
     * Stops the ringtone without touching the connection state.
     */
    @Override
    public void telecomCancelRingtone( Long callId) {
        RingtonePlayer.stopRingtone(callId);
    }

}
