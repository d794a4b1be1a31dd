/*
 * Full-screen viewer that pages through image attachments. onCreate reads the attachment id from
 * the intent, requires an active user context, starts an AttachmentModelsFetchTask for that id,
 * and creates one FullImageWorker shared by all pages. When an AttachmentModelsFetchEvent arrives
 * through the Otto subscription, the pager receives an adapter that builds one FullImageFragment
 * per model, and each fragment gets the worker through getFullImageWorker. The lifecycle callbacks
 * pause and resume the worker's tasks and close its cache, and a click on any view wired to this
 * activity closes it.
 */
package co.eldenor.android.messenger.image.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import co.eldenor.android.messenger.common.activity.AbstractReturningActivity;
import co.eldenor.android.messenger.event.AttachmentModelsFetchEvent;
import co.eldenor.android.messenger.image.worker.FullImageWorker;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.tasks.AttachmentModelsFetchTask;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.model.api.MessageAttachmentModel;
import co.eldenor.messenger.R;

import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * Shows image attachments in full screen
 */
public class FullImageActivity extends AbstractReturningActivity implements View.OnClickListener {

    private static final String TAG = FullImageActivity.class.getName();

    /**
     * Must carry a long attachment id; if it is absent, getLongExtra returns -1 and onCreate
     * finishes the activity.
     */
    public static final String EXTRA_ATTACHMENT = "extra_attachment";
    public static final String EXTRA_MESSAGE = "extra_message";

    /**
     * Stays null when onCreate returns early, which is why every lifecycle method checks it before
     * use.
     */
    private FullImageWorker mFullImageWorker;

    /**
     * Builds a new adapter from the event's list each time an event arrives, goes full screen, and
     * always opens at position 0.
     */
    @Subscribe
    public void onAttachmentModelsFetch(AttachmentModelsFetchEvent event) {
        List<MessageAttachmentModel> attachments = event.getAttachments();
        ImagePagerAdapter imagePagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), attachments);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Set up ViewPager and backing adapter
        final ExceptionHandlingViewPager mPager = findViewById(R.id.pager);
        if (mPager != null) {
            mPager.setAdapter(imagePagerAdapter);
            mPager.setPageMargin((int) getResources().getDimension(R.dimen.fullscreen_image_pager_margin));
            // Keeps two pages on each side of the current one alive, so up to five fragments exist
            // at once.
            mPager.setOffscreenPageLimit(2);
            mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            mPager.setCurrentItem(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_detail_pager);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        Intent intent = getIntent();
        // -1 serves as the marker for "no id passed", so that value can never be shown.
        long attachmentId = intent.getLongExtra(EXTRA_ATTACHMENT, -1L);
        if (attachmentId == -1L) {
            Log.e(TAG, "Attachment id must be passed to display attachments");
            finish();
            return;
        }
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (sdkContext == null) {
            Log.w(TAG, "Active user context is null");
            finish();
            return;
        }
        // Nothing is read back from the task here; the pager is filled only when
        // onAttachmentModelsFetch receives the event.
        AttachmentModelsFetchTask model = new AttachmentModelsFetchTask();
        model.execute(Long.valueOf(attachmentId));
        mFullImageWorker = new FullImageWorker(this, sdkContext);
        // FIT_CENTER scales the whole image to fit inside the view without cropping.
        mFullImageWorker.setImageFadeIn(false);
        mFullImageWorker.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mFullImageWorker != null) {
            mFullImageWorker.setExitTasksEarly(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mFullImageWorker != null) {
            // While paused, the worker is told to exit its tasks early; onResume clears the flag
            // again.
            mFullImageWorker.setExitTasksEarly(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mFullImageWorker != null) {
            // The cache is closed once, when the activity is destroyed, so the worker must not be
            // used after this point.
            mFullImageWorker.closeCache();
        }
    }

    /**
     * ViewPager whose touch interception swallows IllegalArgumentException from the base class and
     * returns false, so that event is not intercepted and continues to the child view.
     */
    public static class ExceptionHandlingViewPager extends ViewPager {
        public ExceptionHandlingViewPager(Context context) {
            super(context);
        }

        public ExceptionHandlingViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
    }

    /**
     * Creates a fragment per attachment model on demand; as a FragmentStatePagerAdapter it may
     * destroy fragments that leave the offscreen limit and keep only their saved state.
     */
    public static final class ImagePagerAdapter extends FragmentStatePagerAdapter {

        private final List<MessageAttachmentModel> mModels;

        public ImagePagerAdapter(FragmentManager fm, List<MessageAttachmentModel> models) {
            super(fm);
            mModels = models;
        }

        @Override
        public int getCount() {
            return mModels.size();
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = FullImageFragment.newInstance(mModels.get(position));
            // newInstance returns null for a null model, a missing user context or an unknown
            // local id; an empty Fragment keeps the page count matching the model list, so that
            // page shows blank.
            return fragment != null ? fragment : new Fragment();
        }
    }

    /**
     * Returns null if onCreate finished early; FullImageFragment checks for that before loading.
     */
    public FullImageWorker getFullImageWorker() {
        return mFullImageWorker;
    }

    @Override
    public void onClick(View view) {
        // Any click ends the viewer, including a tap on a page's image, which FullImageFragment
        // wires to this listener.
        finish();
    }
}
