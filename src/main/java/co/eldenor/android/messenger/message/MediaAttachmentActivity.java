/*
 * Hosts FullGalleryFragment in the activity's fragment layout and passes it the maximum count
 * extra as its limit; setting the result is left to the gallery. Back walks the fragment back
 * stack and cancels once only the gallery is left.
 */
package co.eldenor.android.messenger.message;

import android.app.Activity;
import android.os.Bundle;

import co.eldenor.android.messenger.common.activity.AbstractReturningActivity;
import co.eldenor.android.messenger.gallery.FullGalleryFragment;
import co.eldenor.android.messenger.main.MainActivity;

/**
 * Picks attachments from the media library for the message composer (request 110). It hosts the
 * full gallery in selection mode, limited by extra_max_attachment_count; the gallery's Done sets
 * RESULT_OK with extra_selected_attachments and sdk_user_id and closes this activity.
 */
public class MediaAttachmentActivity extends AbstractReturningActivity {

    public static final String EXTRA_MAX_ATTACHMENT_COUNT = "extra_max_attachment_count";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(USE_FRAGMENT_LAYOUT);
        setupActionBar(ACTION_BAR_MODE_BACK);

        // The gallery is added only on first creation. After recreation the fragment manager
        // restores it, and adding it again would stack a second gallery.
        if (savedInstanceState == null) {
            // A missing extra gives 0, which is passed to the gallery as the limit unchanged.
            int limit = getIntent().getIntExtra(EXTRA_MAX_ATTACHMENT_COUNT, 0);
            addFragment(FullGalleryFragment.newInstance(limit), MainActivity.FRAGMENT_TAG_ATTACH_MEDIA);
        }
    }

    @Override
    public boolean manageFragmentBackStack() {
        return true;
    }

    /**
     * Back from the gallery itself cancels the pick instead of leaving an empty screen.
     */
    @Override
    public void onBackPressed() {
        // The gallery is taken as the first back stack entry, so above one entry Back pops as
        // usual.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            super.onBackPressed();
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }
}
