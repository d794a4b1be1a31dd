/*
 * Opens a conversation and changes the conference provider to COLIBRI, syncing until the stored
 * provider preference shows it. It then selects menu item 1 on the top fragment and has the
 * outgoing call connected. It waits until the top fragment is a CallFragment and the conference
 * view manager reports a started call.
 */
package co.eldenor.android.sdk.worker;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.call.CallTestSupport;
import co.eldenor.android.messenger.call.fragments.CallFragment;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.model.api.ClientModel;
import co.eldenor.android.sdk.operation.ConferenceSettingsOperations;
import co.eldenor.android.sdk.prefs.SdkContextPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class ConferenceCallWorkerTest {

    /**
     * The first call after the provider changed makes the user's conference user for the new
     * provider; once that is on the server, the worker sends the waiting call.
     */
    @Test
    public void firstCallAfterProviderChangeStarts() throws Exception {
        SdkContext sdk = CallTestSupport.logInWithCalls("switcher");
        long conversation = CallTestSupport.conversationWith(sdk, "other-switch");
        MainActivity main = CallTestSupport.openConversation(conversation);
        // Makes sure the user has a conference user before the provider changes; the one for the
        // new provider is what the call after the change must make.
        CallTestSupport.ownConferenceUser(sdk);
        String colibri = ClientModel.Provider.COLIBRI.toString();
        ConferenceSettingsOperations.updateProvider(sdk, colibri);
        // The preference is polled per user id, so the call is only placed once the new provider
        // has come back through sync.
        CallTestSupport.syncUntil(sdk, "the new provider", () -> colibri.equals(SdkContextPrefs.getInstance().getProviderPref(sdk.getUserId())));

        // Item id 1 is passed as it stands to the conversation fragment's onOptionsItemSelected to
        // start the call.
        main.getTopFragment().onOptionsItemSelected(new RoboMenuItem(1));
        // Must follow the menu choice: the outgoing call it connects is the one that choice asked
        // for.
        CallTestSupport.telecomConnectsOutgoingCall();

        AppTestSupport.waitUntil("the call screen", () -> main.getTopFragment() instanceof CallFragment
                && main.getConferenceViewManager().hasAnyCallStarted());
    }
}
