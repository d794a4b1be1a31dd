/*
 * Shows a full-screen splash while instances load, then either reveals the logged-in UI or sends
 * the user to the welcome screen. The action bar is hidden on create and shown again only when
 * loading finishes with an active user context. Each resume starts a fresh load. Its callback pops
 * the splash off the back stack only when the splash is the top entry, and other code can use the
 * static check to test for that.
 */
package co.eldenor.android.messenger.splash;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import co.eldenor.android.messenger.common.activity.AbstractLoggedInActivity;
import co.eldenor.android.messenger.common.activity.BaseToolbarActivity;
import co.eldenor.android.messenger.common.fragment.BaseFragment;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.LoadInstancesOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.utils.ConferencingUtil;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.messenger.R;

public class SplashScreenFragment extends BaseFragment {

    private static final String TAG = "SplashScreenFragment";

    public static final String FRAGMENT_SPLASH_SCREEN_TAG = "Splash Screen Tag";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the host is an AppCompatActivity; any other host makes this cast throw.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.fragment_splash_screen, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        LoadInstancesOperation.execute(MainApplication.getAppContext(), new OperationCallback() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(Object result, Exception ex) {
                Log.d(SplashScreenFragment.class.getSimpleName(), "hide splash screen");
                AbstractLoggedInActivity abstractLoggedInActivity = (AbstractLoggedInActivity) getActivity();

                // The load can outlive the fragment, so a detached or hidden splash ignores the
                // result.
                if (abstractLoggedInActivity == null || !isVisible()) {
                    return;
                }

                // The loaded result and any exception are not inspected; the branch depends only
                // on whether an active user context exists.
                final SdkContext sdkContext = MainApplication.getActiveUserContext();
                if ( sdkContext != null) {
                    ConferencingUtil.updateCallFunctionSettings(sdkContext, getAbstractActivity());
                    showActionBar(abstractLoggedInActivity);
                    FragmentManager fragmentManager = abstractLoggedInActivity.getSupportFragmentManager();
                    if (isSplashScreenOnTopOfStack(fragmentManager) ) {
                        // popBackStack throws IllegalStateException once the activity state has
                        // been saved; the error is printed and the splash stays in place.
                        try {
                            fragmentManager.popBackStack();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    abstractLoggedInActivity.launchWelcomeActivity();
                }
            }
        });
    }

    private void showActionBar(BaseToolbarActivity abstractLoggedInActivity) {
        ActionBar actionBar = abstractLoggedInActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }

    /**
     * Returns false for a null manager or an empty stack; otherwise it returns true only when the
     * name of the top entry, at index count minus one, equals the splash tag.
     */
    public static boolean isSplashScreenOnTopOfStack(final FragmentManager fragmentManager) {
        return fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0 &&
                FRAGMENT_SPLASH_SCREEN_TAG.equals(
                        fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName());
    }
}
