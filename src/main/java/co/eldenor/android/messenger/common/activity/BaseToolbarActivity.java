/*
 * Base activity that places each subclass layout inside a shared layout holding a toolbar and a
 * fragment container, and keeps the fragments in that container on a back stack whose entry names
 * match the fragment tags. A subclass can choose an action bar mode from initView, which onCreate
 * runs before super.onCreate and before setupActionBar applies the mode. Each activity started
 * through startActivity or startActivityForResult first asks the active user's app lock to let the
 * next activity through, unless the intent carries EXTRA_APP_MAY_BE_LOCKED. The lifecycle
 * callbacks also pass a state value to MainApplication on create, resume and pause.
 */
package co.eldenor.android.messenger.common.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import co.eldenor.android.messenger.common.fragment.BaseFragment;
import co.eldenor.android.messenger.common.fragment.FragmentCallbacks;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.passcode.AppLockManager;
import co.eldenor.android.messenger.utils.CompatUtils;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.messenger.R;

public abstract class BaseToolbarActivity extends BaseActivity {

    /**
     * Modes read by setupActionBar: NONE hides the bar, each other mode picks a home indicator,
     * and TRANSPARENT_X also clears the bar background.
     */
    protected static final int ACTION_BAR_MODE_NONE = 0;
    protected static final int ACTION_BAR_MODE_LOGO = 1;
    protected static final int ACTION_BAR_MODE_DRAWER = 2;
    protected static final int ACTION_BAR_MODE_BACK = 3;
    protected static final int ACTION_BAR_MODE_TRANSPARENT_X = 4;

    /**
     * Passed to setContentView to inflate only the base layout, leaving the fragment container
     * empty for fragments.
     */
    protected static final int USE_FRAGMENT_LAYOUT = -1;

    /** If a new activity is started with this extra, then it will not unlock the app (to ask for passcode if locked)
     */
    public static final String EXTRA_APP_MAY_BE_LOCKED = "app_may_be_locked";

    /**
     * Set in setContentView and null before it, which hideToolbar and showToolbar check for.
     */
    private Toolbar mToolbar;
    /**
     * Read by setupActionBar in onCreate and by setContentView, so a change only takes effect if
     * it is made before those run.
     */
    private int mActionBarMode = ACTION_BAR_MODE_LOGO;
    private static final String TAG = BaseToolbarActivity.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        initView();

        super.onCreate(savedInstanceState);
        MainApplication.setActivityState(1);
        // If setContentView has not installed the toolbar by now, getSupportActionBar is null and
        // setupActionBar returns without changes.
        setupActionBar(mActionBarMode);
        setupWindow();
    }

    @Override
    public void onResume() {
        super.onResume();
        MainApplication.setActivityState(2);
    }

    @Override
    public void onPause() {
        super.onPause();
        MainApplication.setActivityState(0);
    }

    public void initView(){
        // override me!
    }

    /**
     * Returning true lets onOptionsItemSelected handle Up by popping fragments.
     */
    public boolean manageFragmentBackStack(){
        // override me!
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (manageFragmentBackStack() && item.getItemId() == android.R.id.home) {
            FragmentManager fm = getSupportFragmentManager();
            // With two or more entries Up pops one; with one or none it finishes the activity only
            // in back mode, and otherwise falls to the default handling.
            if (fm.getBackStackEntryCount() > 1) {
                fm.popBackStack();
                return true;
            } else if (mActionBarMode == ACTION_BAR_MODE_BACK) {
                finish();
                return true;
            }
        }
        // default behavior
        return super.onOptionsItemSelected(item);
    }

    public Fragment getTopFragment() {
        FragmentManager fragMgr = getSupportFragmentManager();
        int backCount = fragMgr.getBackStackEntryCount();
        if (backCount > 0) {
            // Works because addFragment uses the same string as fragment tag and back stack name;
            // an entry added under another name resolves to null.
            FragmentManager.BackStackEntry topEntry = fragMgr.getBackStackEntryAt(backCount - 1);
            if (topEntry != null) {
                return fragMgr.findFragmentByTag(topEntry.getName());
            }
        }
        return null;
    }

    public Fragment getPrevFragment() {
        FragmentManager fragMgr = getSupportFragmentManager();
        int backCount = fragMgr.getBackStackEntryCount();
        // Needs at least two entries; the previous fragment is the entry just below the top.
        if (backCount > 1) {
            FragmentManager.BackStackEntry prevEntry = fragMgr.getBackStackEntryAt(backCount - 2);
            if (prevEntry != null) {
                return fragMgr.findFragmentByTag(prevEntry.getName());
            }
        }
        return null;
    }

    public void popTopFragment() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void setContentView(int layoutResId) {

        // The base layout must hold a FrameLayout with id ll_fragment_container and a Toolbar with
        // id toolbar, since both are cast without checks.
        View baseLayout = getLayoutInflater().inflate(getBaseLayoutId(), null);

        if (layoutResId != USE_FRAGMENT_LAYOUT) {
            FrameLayout flContainer = (FrameLayout) baseLayout.findViewById(R.id.ll_fragment_container);
            getLayoutInflater().inflate(layoutResId, flContainer, true);
        }

        super.setContentView(baseLayout);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (mActionBarMode == ACTION_BAR_MODE_NONE) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) actionBar.hide();
        }
    }

    @Override
    public void startActivity(Intent intent) {

        unlockNextActivityIfRequired(intent);
        super.startActivity(intent);
    }

    /**
     * Unlocks the next activity if required before starting it.
     * Failures other than ActivityNotFoundException are logged instead of thrown.
     * @param intent
     * @param requestCode
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {

        unlockNextActivityIfRequired(intent);

        try {
            super.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.e(TAG, "Failed to start activity for result", ex);
        }

    }

    public void hideToolbar(){
        // INVISIBLE keeps the toolbar's space in the layout, so the content below does not shift.
        if (mToolbar != null)
            mToolbar.setVisibility(View.INVISIBLE);
    }

    public void showToolbar(){
        if (mToolbar != null)
            mToolbar.setVisibility(View.VISIBLE);
    }

    public void replaceFragmentOnStack (BaseFragment fragment, String tag) {
        // onBackPressed removes the current top before the new fragment is added; if the back
        // press finishes the activity, the finishing check in addFragment skips the add.
        onBackPressed();
        addFragment(fragment, tag);
    }

    public void addFragment (FragmentCallbacks fragment, String tag) {
        addFragment(fragment, tag, null);
    }

    /**
     * The fragment argument must be a Fragment subclass, since it is cast for the transaction.
     */
    public void addFragment (FragmentCallbacks fragment, String tag, String title) {

        if (!isFinishing() && !isDestroyed()) {

            //Prevent adding duplicate fragment
            Fragment topFragment = getTopFragment();
            // Tags compare case-insensitively, so adding "Chat" while "chat" is on top does
            // nothing.
            if (topFragment != null && topFragment.getTag() != null &&
                    topFragment.getTag().equalsIgnoreCase(tag)) {
                Log.d(TAG, "Not adding fragment " + fragment.getClass().getSimpleName() + " because it is already showing");
                return;
            }

            try {
                // The tag serves as both fragment tag and back stack name, which getTopFragment
                // and getPrevFragment rely on; replace swaps out the container's current fragment,
                // and popping this entry brings it back.
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.none, R.anim.fade_in, R.anim.none)
                        .replace(R.id.ll_fragment_container, (Fragment) fragment, tag)
                        .addToBackStack(tag)
                        .commit();

            } catch (IllegalStateException ex) {
                // commit throws IllegalStateException once the activity state has been saved, and
                // the title is then left unset.
                Log.w(TAG, "Exception attempting to commit fragment -- parent activity is probably finished", ex);
                return;
            }

            // With no title given, the tag is used, so tag "Settings" passes "Settings" to
            // setTitle.
            if (title == null)
                title = tag;

            fragment.setTitle(title, null);
        } else {
            Log.w(TAG, "Skipping call to addFragment because current activity is finishing or destroyed");
        }
    }

    public void refreshCurrentFragment (String tag) {

        Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
        if (f != null) {
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            // Detaching and reattaching in one transaction tears down and rebuilds the fragment's
            // view; an unknown tag does nothing.
            tx.detach(f);
            tx.attach(f);
            tx.commit();
        }
    }

    public void clearBackStack() {
        FragmentManager fragMgr = getSupportFragmentManager();
        while (fragMgr.getBackStackEntryCount() > 0) {
            // popBackStackImmediate pops synchronously, so the count drops on each pass and the
            // loop ends.
            fragMgr.popBackStackImmediate();
        }
    }

    public static void unlockNextActivityIfRequired(Intent intent) {
        // A null intent, or one carrying the extra with any value, leaves the lock untouched.
        if (intent != null && !intent.hasExtra(EXTRA_APP_MAY_BE_LOCKED)) {
            unlockNextActivity();
        }
    }

    public static void unlockNextActivity() {
        SdkContext activeUserContext = MainApplication.getActiveUserContext();
        // Does nothing when there is no active user or no lock manager for that user.
        if (activeUserContext != null) {
            AppLockManager appLockManager = AppLockManager.getInstance(activeUserContext.getUserId());
            if (appLockManager != null) {
                appLockManager.getCurrentAppLock().allowNextActivity();
            }
        }
    }

    /**
     * Undoes unlockNextActivity on the active user's current lock, with the same no-op cases.
     */
    public static void clearUnlockNextActivity() {
        SdkContext activeUserContext = MainApplication.getActiveUserContext();
        if (activeUserContext != null) {
            AppLockManager appLockManager = AppLockManager.getInstance(activeUserContext.getUserId());
            if (appLockManager != null) {
                appLockManager.getCurrentAppLock().clearAllowNextActivity();
            }
        }
    }

    public void setActionBarMode(int mode) {
        // Only stores the mode; it applies at the next setupActionBar or setContentView call.
        mActionBarMode = mode;
    }

    public void setupActionBar(int actionBarMode) {
        // Configure action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        // Hiding is decided by the stored mode, while the indicator below comes from the argument.
        if (mActionBarMode == ACTION_BAR_MODE_NONE) {
            actionBar.hide();
            return;
        }
        actionBar.show();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        switch (actionBarMode) {
            // An unknown mode is logged and falls through to the logo indicator; passing NONE as
            // the argument while the stored mode is not NONE also lands here.
            default:
                Log.w(TAG, "Unknown ActionBar mode: " + actionBarMode + " - defaulting to logo");
            case ACTION_BAR_MODE_LOGO:
                actionBar.setHomeAsUpIndicator(R.drawable.btn_actionbar_home);
                break;
            case ACTION_BAR_MODE_DRAWER:
                actionBar.setHomeAsUpIndicator(R.drawable.btn_actionbar_home_drawer);
                break;
            case ACTION_BAR_MODE_BACK:
                actionBar.setHomeAsUpIndicator(R.drawable.btn_actionbar_home_back);
                break;
            case ACTION_BAR_MODE_TRANSPARENT_X:
                actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
                // Both the bar and its stacked background become transparent; the other modes
                // leave the background as it was.
                actionBar.setBackgroundDrawable(new ColorDrawable(CompatUtils.getColor(R.color.at_transparent)));
                actionBar.setStackedBackgroundDrawable(new ColorDrawable(CompatUtils.getColor(R.color.at_transparent)));
                break;
        }
    }

    public void setupWindow() {
        // Draw system bar backgrounds with a translucent status bar
        Window window = getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Override to use another base layout; it needs the same toolbar and container ids.
     */
    public int getBaseLayoutId() {
        return R.layout.activity_basic;
    }
}
