package co.eldenor.android.sdk.prefs;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.event.ConferencingSettingsUpdatedEvent;
import co.eldenor.android.sdk.model.api.ClientModel;
import co.eldenor.android.sdk.util.StringUtils;

import java.util.List;

/**
 * Sdk Client Helper Preferences wrapper that updates the Settings preferences. This class is
 * responsible for setting the initial settings defined by the user and the resulting "currently
 * active" settings which dictate how the SDK manages calls.
 *
 */
public class SdkClientPrefHelper {

    /**
     * Processes a list of clients to find the client of the current context. If found, its stored
     * conferencing settings will be retrieved and used to update our current settings preferences.
     *
     * @param userId    current user id or system id
     * @param clients   a list of clients for a user
     */
    public static void updateClientConferencingPrefs(final String userId,
                                                     final List<ClientModel> clients) {
        // If there is no context for this user, every client is skipped and no event is posted.
        final SdkContext context = SdkContext.getInstance(userId);
        for (final ClientModel client : clients) {
            // Only the entry whose ID equals the context's client ID is handled. Each client ID
            // must be non-null.
            if (context == null || !client.getId().equals(context.getClientId())) {
                continue;
            }
            // Should be given instance of the local client
            final ClientModel localClient = EldeNorOrm.clientModelAccess().get(userId, client.getId(), false, false);

            final SdkContextPrefs sdkPrefs = SdkContextPrefs.getInstance();

            // Provider and mode are read from the stored local client, not from the list entry.
            String providerPref = localClient.getConferenceProvider();
            String conferenceModePref = localClient.getConferenceMode();

            // Default to none and mode none
            if (!ClientModel.Provider.isSupportedProvider(providerPref)) {
                // A null or unsupported provider is replaced with the NONE string.
                providerPref = ClientModel.Provider.NONE.toString();
            }

            // A null or blank mode is replaced with the NONE string.
            if (StringUtils.isBlank(conferenceModePref)) {
                conferenceModePref = ClientModel.ConferenceMode.NONE.toString();
            }

            // On the first load with a provider and conferencing mode set, the user call function
            //  is enabled before the AccountCallFunction is computed below.
            handleFirstSettingsLoad(userId, sdkPrefs, providerPref, conferenceModePref);

            // Comparison ignores case. Stored values default to NONE, so a NONE/NONE client on a
            // fresh user counts as unchanged and nothing is written.
            final boolean providerChangePending =
                    !providerPref.equalsIgnoreCase(sdkPrefs.getProviderPref(userId));
            final boolean conferenceModePending =
                    !conferenceModePref.equalsIgnoreCase(sdkPrefs.getConferenceModePref(userId));

            if (providerChangePending || conferenceModePending) {
                // Each of these flags is true when its setting is off, for example when the
                // provider is NONE, null or rejected by isValidProvider.
                final boolean providerDisabled = isProviderDisabled(providerPref);
                final boolean conferenceModeDisabled = isConferenceModeDisabled(conferenceModePref);
                final boolean userDoesNotWantFunction = !sdkPrefs.getUserCallFunctionPref(userId);

                // The AccountCallFunction is true only if our provider and conferencing mode are
                // configured and the user call function is set to true.
                final boolean result = !(providerDisabled ||
                        conferenceModeDisabled || userDoesNotWantFunction);
                // Example: provider NONE makes this false whatever the user preference says. It is
                // true only when provider and mode are both usable and the user call preference is
                // true.
                sdkPrefs.setAccountCallFunctionPref(userId, result);

                sdkPrefs.setProviderPref(userId, providerPref);
                // This stores the local client's raw mode, which may differ from the normalized
                // conferenceModePref used in the comparison above.
                sdkPrefs.setConferenceModePref(userId, localClient.getConferenceMode());
                // Mic and cam preferences are refreshed only when the provider or mode changed.
                sdkPrefs.setMicPref(userId, localClient.getMicEnabled());
                sdkPrefs.setCamPref(userId, localClient.getCamEnabled());
            }

            // Send an event signifying we updated the settings (Provider/ConferencingMode)
            SdkContext.getEventBus()
                    .post(new ConferencingSettingsUpdatedEvent(userId, providerPref, conferenceModePref));
        }
    }

    /**
     * This runs before the change check, so a user call flag set here already counts in that
     * check's result.
     */
    private static void handleFirstSettingsLoad(final String userId, final SdkContextPrefs prefs,
                                                final String provider, final String conferenceMode) {
        // We will only load this on the first load
        final boolean firstload = prefs.getFirstConferenceLoadSettingsPref(userId);

        // If we have Provider and Conferencing mode defined the user would expect the function of
        //  Conferencing to work, so the user call function is enabled on the first load.
        if (!ClientModel.ConferenceMode.NONE.toString().equalsIgnoreCase(conferenceMode) &&
                !ClientModel.Provider.NONE.toString().equalsIgnoreCase(provider) && firstload) {
            // The first-load flag is cleared only when both provider and mode are non-NONE.
            // Otherwise it stays true and this can fire on a later load.
            prefs.setFirstConferenceLoadSettingsPref(userId, false);
            prefs.setUserCallFunctionPref(userId, true);
        }
    }

    private static boolean containsConferencingData(ClientModel client) {
        return !StringUtils.isBlank(client.getConferenceProvider()) ||
                !StringUtils.isBlank(client.getConferenceMode());
    }

    private static boolean isCurrentDevice(ClientModel client, SdkContext context) {
        return context != null && client.getDevice() != null &&
                client.getDevice().getId() != null &&
                context.getDeviceId().equals(client.getDevice().getId());
    }

    /**
     * Checks if the Conference Mode is disabled
     *
     * @param conferenceMode the current conference mode
     * @return true if disabled
     */
    public static boolean isConferenceModeDisabled(String conferenceMode) {
        // This compare is case-sensitive, unlike the equalsIgnoreCase checks in
        // updateClientConferencingPrefs.
        return conferenceMode == null ||
                ClientModel.ConferenceMode.NONE.toString().equals(conferenceMode);
    }

    /**
     * Checks if the Provider is disabled
     *
     * @param provider the current provider
     * @return true if disabled
     */
    public static boolean isProviderDisabled(String provider) {
        boolean providerDisabled = provider == null ||
                ClientModel.Provider.NONE.toString().equals(provider);
        // Any provider rejected by isValidProvider also counts as disabled, on top of null and
        // NONE.
        return providerDisabled || !ClientModel.Provider.isValidProvider(provider);
    }
}
