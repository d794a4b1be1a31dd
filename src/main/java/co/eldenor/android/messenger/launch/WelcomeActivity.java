/*
 * Builds the logged-out screen. On creation it clears the pending-logout flag and wires each
 * button to its target. A forced logout reason is kept in MainPreferences, where -1 means none.
 * That reason is reset only in the dialog's onComplete, so until onComplete runs the dialog
 * appears again every time this screen is created.
 */
package co.eldenor.android.messenger.launch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import co.eldenor.android.messenger.common.activity.AbstractAsyncActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.main.MainPreferences;
import co.eldenor.android.messenger.signup.ChangeServerUrlDialog;
import co.eldenor.android.messenger.signup.ForcedLogoutDialog;
import co.eldenor.android.messenger.signup.LoginActivity;
import co.eldenor.android.messenger.signup.SignupActivity;
import co.eldenor.messenger.R;

/**
 * The logged-out screen: log in, sign up or set the server URL. After a forced logout it first
 * explains why the user was logged out.
 */
public class WelcomeActivity extends AbstractAsyncActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setActionBarMode(ACTION_BAR_MODE_NONE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // The logout is served: the next login's screens are not sent back here.
        MainApplication.setLogoutPending(false);

        findViewById(R.id.welcome_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Login and signup are pushed on top of this screen, which stays below them in the
                // back stack.
                startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
            }
        });
        findViewById(R.id.welcome_signup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(WelcomeActivity.this, SignupActivity.class));
            }
        });
        findViewById(R.id.welcome_server_url_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is shown over this activity; no new screen is opened.
                new ChangeServerUrlDialog(WelcomeActivity.this).show();
            }
        });

        // Declared final because the dialog's onComplete writes through it.
        final MainPreferences preferences = MainPreferences.getInstance();
        int forcedLogoutReason = preferences.getForcedLogoutReason();
        // -1 is the value for no reason; any other value is passed to the dialog unchanged.
        if (forcedLogoutReason != -1) {
            new ForcedLogoutDialog(this, forcedLogoutReason) {
                @Override
                public void onComplete() {
                    // Explained once.
                    preferences.setForcedLogoutReason(-1);
                }
            }.show();
        }
    }
}
