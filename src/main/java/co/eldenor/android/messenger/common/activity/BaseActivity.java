/*
 * Base activity for the app. It registers itself on the application's event bus from onCreate to
 * onDestroy, leaves OperationRegistry on destroy, and hides the soft keyboard on pause unless a
 * subclass opts out. Helpers start activities from a class while carrying over parts of the
 * current intent, and another locks the screen orientation.
 */
package co.eldenor.android.messenger.common.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.OperationRegistry;
import co.eldenor.android.sdk.util.StringUtils;

public class BaseActivity extends AppCompatActivity {

    protected static final String TAG = BaseActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering the activity itself lets subclasses receive bus events through their own
        // subscriber methods.
        getApplicationContext().getEventBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (closeSoftKeyboardOnPause()) {
            hideSoftKeyboard();
        }
    }

    @Override
    public void onDestroy() {
        final MainApplication application = getApplicationContext();

        application.getEventBus().unregister(this);
        OperationRegistry.unregister(this);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
            Log.e(TAG, "Exception caught during onBackPressed", e);
            // When the back press throws IllegalStateException, the activity finishes through
            // supportFinishAfterTransition instead of crashing.
            supportFinishAfterTransition();
        }
    }

    @Override
    public MainApplication getApplicationContext() {
        return MainApplication.getAppContext();
    }

    public void startActivity(Class activityClass) {
        // The whole current intent is copied, so action, data, flags and extras carry over; only
        // the target class changes.
        Intent intent = (getIntent() == null ? new Intent() : new Intent(getIntent()));
        intent.setClass(this, activityClass);
        String action = intent.getAction();
        if (!StringUtils.isBlank(action)) {
            Log.d(TAG, "Set action - " + action);
            if (action.equals("co.eldenor.android.messenger.main.intent.action.CONVERSATION_VIEW")) {
                // Writes the conversation extra explicitly, storing -1 when the current intent
                // lacks it.
                intent.putExtra("cnv_", getIntent().getLongExtra("cnv_", -1L));
            }
        } else {
            Log.d(TAG, "Intent had no action");
        }
        startActivity(intent);
    }

    public void startActivityWithPassedBundle(Class activityClass) {
        Intent intent = new Intent();
        // Only the action and extras carry over here; data and flags from the current intent do
        // not.
        intent.setAction(getIntent().getAction());
        if(getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        intent.setClass(this, activityClass);
        startActivity(intent);
    }

    public void startActivityForResult(Class activityClass, int requestCode) {
        // A blank intent, so nothing from the current one is passed on.
        Intent intent = new Intent();
        intent.setClass(this, activityClass);
        startActivityForResult(intent, requestCode);
    }

    public void hideSoftKeyboard() {
       InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            // Only hide input methods if there is one to hide.
            if (imm.isAcceptingText()) {
                View focussedView = getCurrentFocus();
                if (null != focussedView) {
                    // Needs the focused view's window token; with nothing focused, the keyboard
                    // stays open.
                    imm.hideSoftInputFromWindow(focussedView.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * Lock the rotation of UI to be the current rotation of the device.
     */
    public void lockCurrentOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The sensor variants still allow a 180-degree flip within the locked orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    public boolean closeSoftKeyboardOnPause() {
        // Subclasses return false to keep the keyboard open when the activity pauses.
        return true;
    }
}
