/*
 * Picks the first screen after launch. onCreate continues at once when the SDK is already loaded;
 * otherwise it runs LoadInstancesOperation and continues in that operation's callback.
 * displayNextActivity then routes on whether a user context is active and on the launch intent's
 * action. The welcome route and the forwarding route both finish this activity.
 */
package co.eldenor.android.messenger.launch;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.LoadInstancesOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.signup.BaseLoginActivity;
import co.eldenor.messenger.R;

/**
 * The launcher: shows the launch view until the SDK is loaded, then opens the welcome screen when
 * no user is active, or the main screen with the launch intent's action and extras.
 */
public class LaunchActivity extends BaseLoginActivity {
    private static final String TAG = LaunchActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setActionBarMode(ACTION_BAR_MODE_NONE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        if (MainApplication.isSdkLoaded()) {
            displayNextActivity();
        } else {
            // The application has asked for the SDK already; loadSdk runs once, so this only
            // waits for it.
            LoadInstancesOperation.execute(getApplicationContext(), new OperationCallback() {
                @Override
                public void onPreExecute() {
                }

                @Override
                public void onPostExecute(Object result, Exception e) {
                    // A failed load is only logged. Routing still happens and then depends only on
                    // whether an active user context exists.
                    if (e != null) {
                        Log.w(TAG, "SDK load failed", e);
                    }
                    displayNextActivity();
                }
            }).registerFor(this);
        }
    }

    private void displayNextActivity() {
        // With no active user, the welcome screen opens and this activity is finished, so Back
        // does not return to the launch view.
        if (MainApplication.getActiveUserContext() == null) {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
            return;
        }

        // The action decides between the plain-launch path and forwarding.
        String action = getIntent().getAction();
        // A null action counts as a plain launch, the same as ACTION_MAIN; any other action is
        // forwarded.
        if (action == null || Intent.ACTION_MAIN.equals(action)) {
            // Plain launch: the main screen asks for the passcode if the app is locked.
            displayMainActivity(true);
        } else {
            // Notification or call: the action and extras (cnv_, sdk_user_id, call extras,
            // app_may_be_locked) go on to the main screen.
            startActivity(MainActivity.class);
            finish();
        }
    }
}
