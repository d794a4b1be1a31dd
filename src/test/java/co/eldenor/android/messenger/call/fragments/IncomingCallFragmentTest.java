/*
 * Runs the incoming call path with Build.VERSION.SDK_INT reporting Android 8.1 for each test.
 * MainActivity is started here, the other user calls in, and sync runs until IncomingCallFragment
 * is on top. The activity is then sent through a pause, stop and restart cycle before the caller's
 * name is checked and accept is tapped. The test passes once the call screen has a started call
 * and the server marks this user's conference caller as accepted.
 */
package co.eldenor.android.messenger.call.fragments;

import android.os.Build;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.call.CallTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.model.api.ConferenceUserModel;
import co.eldenor.messenger.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Before Android 9 the app rings incoming calls itself, without Telecom's connection service: the
 * incoming call screen is a fragment over the running app. The device is made an Android 8.1 one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class IncomingCallFragmentTest {
    /**
     * Holds the real SDK_INT for the After method; the field is static, so without the restore the
     * override would outlive this test.
     */
    private int mSdkInt;

    @Before
    public void androidEightOne() {
        mSdkInt = Build.VERSION.SDK_INT;
        // After this write, code that reads SDK_INT sees O_MR1 until restoreSdkInt runs.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
    }

    @After
    public void restoreSdkInt() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", mSdkInt);
    }

    /**
     * The incoming call shows over the app with the caller's name, also after the user has
     * switched away and back; "accept" opens the call screen.
     */
    @Test
    public void acceptInApp() throws Exception {
        SdkContext sdk = CallTestSupport.logInWithCalls("callee70");
        long conversation = CallTestSupport.conversationWith(sdk, "caller70");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = app.get();
        // Read before the call arrives; its id finds this user's conference_callers entry at the
        // end.
        ConferenceUserModel own = CallTestSupport.ownConferenceUser(sdk);
        CallTestSupport.callFrom("caller70", CallTestSupport.serverId(sdk, conversation));
        CallTestSupport.syncUntil(sdk, "the incoming call screen", () -> main.getTopFragment() instanceof IncomingCallFragment);

        // Backgrounds the activity and brings it back, so the checks below run on the fragment as
        // it stands after the restart.
        app.pause().stop().restart().start().resume();
        assertNotNull(AppTestSupport.findText(main.getTopFragment().getView(), "Test User"));
        main.getTopFragment().getView().findViewById(R.id.acceptCallFrame).performClick();

        AppTestSupport.waitUntil("the call screen", () -> main.getTopFragment() instanceof CallFragment
                && main.getConferenceViewManager().hasAnyCallStarted());
        // Looks the entry up by user rather than by call and takes the first match.
        assertEquals("accepted", CallTestSupport.onServer("conference_callers", "user", own.getId())
                .get(0).path("status").asText());
    }
}
