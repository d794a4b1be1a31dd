package co.eldenor.android.messenger.common.activity;

/**
 * Base class activity that will mediate the logic to skip Device Syncs on return to the activity and
 * unlock passcode.
 *
 */
public abstract class AbstractReturningActivity extends AbstractLoggedInActivity {

    @Override
    public void finish() {
        // Called before super.finish so the skip and unlock flags are set before the activity
        // below resumes.
        super.skipDeviceSyncOnNextResume();
        BaseToolbarActivity.unlockNextActivity();
        super.finish();
    }
}
