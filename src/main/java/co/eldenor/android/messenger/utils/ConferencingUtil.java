package co.eldenor.android.messenger.utils;

import android.content.Context;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.notification.InCallNotification;
import co.eldenor.android.sdk.notification.IncomingCallNotification;
import co.eldenor.android.sdk.prefs.SdkClientPrefHelper;
import co.eldenor.android.sdk.prefs.SdkContextPrefs;
import co.eldenor.android.sdk.service.SdkServiceLauncher;

public class ConferencingUtil {
    /**
     * Conferencing is allowed only if SdkClientPrefHelper disables neither the stored provider nor
     * the stored conference mode.
     */
    public static boolean isConferencingPermittedByPolicy(SdkContext ctx) {
        SdkContextPrefs prefs = SdkContextPrefs.getInstance();
        String provider = prefs.getProviderPref(ctx.getUserId());

        String conferenceMode = prefs.getConferenceModePref(ctx.getUserId());
        boolean providerDisabled = SdkClientPrefHelper.isProviderDisabled(provider);
        boolean conferenceModeDisabled = SdkClientPrefHelper.isConferenceModeDisabled(conferenceMode);

        return !providerDisabled && !conferenceModeDisabled;
    }

    public static boolean updateCallFunctionSettings(SdkContext ctx, Context androidContext) {
        SdkContextPrefs prefs = SdkContextPrefs.getInstance();

        // the call function is enabled only if both the user's preference and the policy allow it
        boolean userpref = prefs.getUserCallFunctionPref(ctx.getUserId());
        // The previous account value is read before it is overwritten below, so a change from on
        // to off can be detected.
        boolean wasEnabled = prefs.getAccountCallFunctionPref(ctx.getUserId());
        boolean nowEnabled =
                userpref
                        &&
                        ConferencingUtil.isConferencingPermittedByPolicy(ctx);

        prefs.setAccountCallFunctionPref(ctx.getUserId(), nowEnabled);

        // if call function was on for this account but has since been turned off,
        // turn it off in user prefs, end any and all calls, and cancel any
        // notifications associated with those calls
        if (wasEnabled && !nowEnabled) {
            prefs.setUserCallFunctionPref(ctx.getUserId(), false);

            SdkServiceLauncher.endAllCalls(
                    androidContext,
                    MainApplication.getActiveUserContext()
            );
            IncomingCallNotification.cancelAllNotifications();
            InCallNotification.cancelAllNotifications();
        }
        return  nowEnabled;
    }
}
