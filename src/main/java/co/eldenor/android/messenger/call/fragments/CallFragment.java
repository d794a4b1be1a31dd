package co.eldenor.android.messenger.call.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.eldenor.android.messenger.call.EldeNorTelecomHelper;
import co.eldenor.android.messenger.call.CallPackage;
import co.eldenor.android.messenger.call.views.ConferenceViewManager;
import co.eldenor.android.messenger.common.fragment.BaseFragment;
import co.eldenor.android.messenger.main.ActivityCallHandler;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.utils.SystemUiHelper;
import co.eldenor.android.sdk.calls.ReactActivityLifecycleCallbacks;
import co.eldenor.android.sdk.event.HoldCallsEvent;
import co.eldenor.android.sdk.event.RemoveCallViewEvent;
import co.eldenor.android.sdk.event.SdkEventBus;
import co.eldenor.android.sdk.helper.ApiHelper;
import co.eldenor.android.sdk.helper.TelecomHelper;

import com.squareup.otto.Subscribe;

/**
 * Hosts the shared conference view while a call is shown, and pops itself when a
 * RemoveCallViewEvent arrives, deferring the pop until resumed if it is not in the foreground.
 */
public class CallFragment extends BaseFragment {

    public static final String TAG = "CallFragment";

    private ConferenceViewManager mConferenceViewManager;

    private boolean mStartingCall;

    private boolean mBeingRemoved;

    /**
     * Set when a remove event arrives while not resumed; onResume then replays the removal.
     */
    private boolean mRemoveFragmentAfterResume;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The conference view manager is only taken from a MainActivity with a call handler;
        // otherwise it stays null and every call-specific step in the lifecycle is skipped.
        if (context instanceof MainActivity) {
            ActivityCallHandler activityCallHandler = ((MainActivity) context).getActivityCallHandler();
            if (activityCallHandler != null) {
                mConferenceViewManager = activityCallHandler.getConferenceViewManager();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        changeActivityBackgroundColor(true);
        // Registered here and unregistered in onDestroyView, so removal events are received only
        // while the view exists.
        SdkEventBus.getInstance().register(this);
        if(mConferenceViewManager != null) {
            // The conference view is reused across fragment instances and is created only when the
            // manager holds none.
            View conferenceView = (mConferenceViewManager.getConferenceView() == null) ? null
                    : mConferenceViewManager.getConferenceView().getConferenceView();
            if (conferenceView == null) conferenceView = mConferenceViewManager.createConferenceView(getActivity());

            // detach the reused conference view from its previous parent
            if (conferenceView.getParent() != null) {
                ((ViewGroup) conferenceView.getParent()).removeView(conferenceView);
            }
            return conferenceView;
        } else {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Marks a call that is still being set up, which suppresses the immersive listener until
        // the first pause clears the flag.
        if (mConferenceViewManager != null && (!mConferenceViewManager.inActiveCall())) mStartingCall = true;
        addImmersiveListener();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mConferenceViewManager != null && getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();

            mainActivity.getActivityCallHandler().changeCallBarBackground(true);

            ReactActivityLifecycleCallbacks.onHostResume(mainActivity);

            changeActivityBackgroundColor(true);
            mainActivity.getActivityCallHandler().updateUiForConferenceView();
            mainActivity.getActivityCallHandler().removeGlobalLayoutListener();

            updateHold(mainActivity);

            if (mainActivity.getActivityCallHandler().inActiveCall()) {
                mainActivity.getActivityCallHandler().hideCallProgressDialogView();
            }
        }

        // Replays a removal that arrived while paused; mBeingRemoved keeps it from popping twice.
        if(mRemoveFragmentAfterResume) {
            onRemoveView(new RemoveCallViewEvent());
        }

        setupReactDebug();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mConferenceViewManager != null && getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.showToolbar();
            // shows the call bar again when leaving the call page.
            mainActivity.getActivityCallHandler().showCallBar();

            // If the user is on call, when leaving the call page we keep the call bar as visible.
            // When user is just a caller waiting for the receiver of call to pickup, we hide the call bar.
            if (!mConferenceViewManager.inActiveCall()) {
                // Without an active call, the call bar stays only while the caller is in the
                // accepted or created state.
                if (!mConferenceViewManager.isCallerInAcceptedOrCreatedState()) {
                    // The user is not in a connected call, there is no active connection
                    mainActivity.getActivityCallHandler().hideCallBar();
                }
            }

            // change call bar background
            mainActivity.getActivityCallHandler().changeCallBarBackground(false);
            // change main activity background color
            changeActivityBackgroundColor(false);
            // Paired with onHostResume in onResume so the React host sees matching pause and
            // resume calls.
            ReactActivityLifecycleCallbacks.onHostPause(getAbstractActivity());
            removeImmersiveListener();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        SdkEventBus.getInstance().unregister(this);
    }

    private void updateHold(MainActivity mainActivity) {
        // On API O and later the first held call is unheld through telecom; on older versions a
        // HoldCallsEvent(false) is posted instead.
        if(ApiHelper.isAPIO()) {
            CallPackage unHoldedCallPackage = mainActivity.getConferenceViewManager().getFirstHoldCallPackage();

            // unhold the first held call unless a self-managed call is in progress
            if (!EldeNorTelecomHelper.inSelfManagedCall() && unHoldedCallPackage != null) {
                TelecomHelper.getInstance().telecomUnHoldCall(unHoldedCallPackage.getConferenceCall().getLocalId());
            }
        } else {
            SdkEventBus.getInstance().post(new HoldCallsEvent(false));
        }
    }

    private void changeActivityBackgroundColor(boolean colorDarkState) {
        if (getActivity() instanceof MainActivity) {
            // change main activity background color to dark or back
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.activityBackGroundColorDark(colorDarkState);
        }
    }

    private void addImmersiveListener() {
        // Not added while a call is starting; removeImmersiveListener resets mStartingCall so
        // later views add it.
        if (!mStartingCall) SystemUiHelper.addImmersiveListener();
    }

    private void removeImmersiveListener() {
        mStartingCall = false;
        SystemUiHelper.removeImmersiveListener(getAbstractActivity());
    }

    private void setupReactDebug() {
    }

    /*********************** EVENT BUS REGION START ************************/

    /**
     * See here {@link SdkEventBus#post(Object)}
     *
     * @param event An event that should be called when there is a need to be removed
     */
    @Subscribe
    public void onRemoveView(RemoveCallViewEvent event) {
        // pops this fragment off the top, or defers that until it is resumed
        if (getAbstractActivity() == null || mBeingRemoved) {
            return;
        }

        // Popping is done only while resumed; otherwise it is deferred by flag to onResume.
        if(isResumed()) {
            mBeingRemoved = true;
            getAbstractActivity().popTopFragment();
        } else {
            mRemoveFragmentAfterResume = true;
        }
    }

    /*********************** EVENT BUS REGION END ************************/
}
