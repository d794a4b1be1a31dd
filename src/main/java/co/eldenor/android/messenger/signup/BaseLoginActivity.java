/*
 * Routes a user onward after login. If there are enrollments the user has not accepted, a consent
 * screen is opened for a result, and accepting it leads to the main screen; with none pending the
 * main screen opens at once. Request code 100 links the consent launch to its result check.
 */
package co.eldenor.android.messenger.signup;

import android.app.Activity;
import android.content.Intent;

import co.eldenor.android.messenger.common.activity.AbstractAsyncActivity;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.operation.OrganizationOperations;

public class BaseLoginActivity extends AbstractAsyncActivity {
    public void checkOrgEnrollments(SdkContext sdkContext) {
        if(OrganizationOperations.hasUnacceptedEnrollments(sdkContext)) {
            Intent consentIntent = new Intent();
            consentIntent.setClass(this, OrgEnrollmentConsentActivity.class);
            startActivityForResult(consentIntent, 100);

        } else {
            displayMainActivity(false);
        }

    }

    /**
     * After the consent screen: accepted goes on to the main screen; otherwise this screen stays.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            displayMainActivity(false);
        }
    }

    public void displayMainActivity(boolean appMayBeLocked) {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);

        if (appMayBeLocked) {
            intent.putExtra("app_may_be_locked", true);

        } else {
            // Without the may-be-locked flag the main screen starts in a fresh task, clearing
            // every earlier screen of the app so back cannot return to login. With the flag, only
            // the extra is added. Either way finish() then closes this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(intent);
        finish();
    }
}
