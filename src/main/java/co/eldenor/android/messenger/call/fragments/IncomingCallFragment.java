/*
 * Shows one incoming call with its caller name, subject and avatar, lets the user accept or reject
 * it, and removes itself after a 30-second timeout or when the SDK reports that call ended. The
 * event comes in through setIncomingCall, which may run before or after the view exists, so
 * whichever comes second runs updateUi. The timeout clock starts in onViewCreated and is re-armed
 * on each resume with only the time left. Accept, reject, timeout and end events all leave through
 * popIncomingCallFragment.
 */
package co.eldenor.android.messenger.call.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.eldenor.android.messenger.avatar.AvatarBinder;
import co.eldenor.android.messenger.call.EldeNorTelecomHelper;
import co.eldenor.android.messenger.call.adapters.IncomingCallsAdapter;
import co.eldenor.android.messenger.call.model.IncomingCallModel;
import co.eldenor.android.messenger.common.activity.AbstractAsyncActivity;
import co.eldenor.android.messenger.common.fragment.BaseFragment;
import co.eldenor.android.messenger.event.RecentCallsEvent;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.ObserveOperation;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.event.BaseConferenceCallEvent;
import co.eldenor.android.sdk.event.EndIncomingCallEvent;
import co.eldenor.android.sdk.event.IncomingCallEvent;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

import com.squareup.otto.Subscribe;

import io.reactivex.disposables.CompositeDisposable;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class IncomingCallFragment extends BaseFragment implements IncomingCallsAdapter.IncomingCallback {

    public static final String TAG = "Incoming Call";

    @BindView(R.id.displayNameTextView) TextView mDisplayNameTextView;
    @BindView(R.id.callSubjectTextView) TextView mSubjectTextView;
    @BindView(R.id.callStatusTextView) TextView mCallStatusTextView;
    @BindView(R.id.otherCallsLabel) TextView mOtherCallsLabelTV;
    @BindView(R.id.endCallFrame) FrameLayout mEndCallFrame;
    @BindView(R.id.acceptCallFrame) FrameLayout mAcceptCallFrame;
    @BindView(R.id.rv_incoming_call_list) RecyclerView mIncomingCallRecyclerView;

    private AvatarBinder mAvatarBinder;
    private CompositeDisposable mDisposable;

    /**
     * Current timeout timer; it is replaced on each resume and released in onDestroy.
     */
    private ObserveOperation mObserveOperation;

    /**
     * Wall-clock milliseconds when the view was created; handleResume measures the 30-second
     * timeout from this value.
     */
    private long mStartTime;
    private IncomingCallEvent mIncomingCallEvent;
    private Set<Long> mCallIds = new HashSet<>();

    /*
     * Lifecycle
     */

    /**
     * Just setting up the avatar manager on the fragment that is incoming
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAvatarBinder = new AvatarBinder(getActivity());
        // Registered once, as it is unregistered once in onDestroy.
        SdkContext.getEventBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_incoming_call, container, false);
        ButterKnife.bind(this, layout);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCallStatusTextView.setTextColor(Color.WHITE);
        mCallStatusTextView.setText("Incoming call...");

        // Set again whenever the view is recreated, so a recreated view starts with a fresh 30
        // seconds.
        mStartTime = Calendar.getInstance().getTimeInMillis();

        // setIncomingCall may have run before the view existed; in that case the fields are filled
        // now.
        if (mIncomingCallEvent != null) {
            updateUi();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        handleResume();
    }

    @Override
    public void onDestroy() {
        SdkContext.getEventBus().unregister(this);
        super.onDestroy();
        // Releases the timer in the same way resetObserveOperation does, but also clears the
        // field.
        if(mObserveOperation != null) {
            mObserveOperation.reset();
            mObserveOperation = null;
        }
    }

    /*
     * OnClick
     */

    @OnClick(R.id.endCallFrame)
    public void onClickEndCall(View v) {
        rejectCall();
    }

    @OnClick(R.id.acceptCallFrame)
    public void onClickAcceptCall(View v) {
        acceptCall();
    }

    /*
     * Interfaces
     */

    @Override
    public void onAccepted(BaseConferenceCallEvent event) {
        // Adapter callbacks act on the call in the given event, not on mIncomingCallEvent, and
        // unlike acceptCall they do not pop this fragment.
        EldeNorTelecomHelper.acceptCall(event.getConferenceCallId());
    }

    @Override
    public void onRejected(BaseConferenceCallEvent event) {
        EldeNorTelecomHelper.rejectCall(getContext(), event.getSdkUserId(), event.getConferenceCallId());
    }

    /*
     * Logic
     */

    private void handleResume() {
        // update the 30 second time out after resume
        long elapsedTime = Calendar.getInstance().getTimeInMillis() - mStartTime;
        // Example: a resume 12,000 ms after view creation starts a new timer for 18,000 ms; at
        // 30,000 ms or more the call times out at once and no timer is started.
        if (elapsedTime >= 30000L) {
            callTimedOut();
        } else {
            resetObserveOperation();
            // The remaining time is below 30,000 here, so the cast to int cannot overflow.
            startObserver((int) (30000L - elapsedTime));
        }
    }

    private void startObserver(int duration) {
        // Only completion matters: it is treated as the timeout, while ticks and errors are
        // ignored.
        mObserveOperation = new ObserveOperation("TIMER", duration, 0, new ObserveOperation.ObserveCallBack() {
            @Override
            public void onNext(Long aLong) {
            }

            @Override
            public void onError() {
            }

            @Override
            public void onCompletion() {
                callTimedOut();
            }
        });
    }

    /**
     * Pops nothing unless an IncomingCallFragment is on top, added and resumed, and
     * MainApplication reports activity state 2. Even then it pops one entry only if the back stack
     * is not empty.
     */
    public static void popIncomingCallFragment(AbstractAsyncActivity activity) {
        if (activity == null) return;

        Fragment topFragment = activity.getTopFragment();
        if (topFragment instanceof IncomingCallFragment) {
            if (topFragment.isAdded() && topFragment.isResumed() && MainApplication.getActivityState() == 2) {
                FragmentManager fm = activity.getSupportFragmentManager();
                if (fm.getBackStackEntryCount() > 0) fm.popBackStack();
            }
        }
    }

    /*
     * Helpers
     */

    public void setIncomingCall(IncomingCallEvent event) {
        // The latest event replaces any earlier one, so the screen and the accept and reject
        // buttons always refer to the most recent call.
        mIncomingCallEvent = event;
        mCallIds.add(event.getConferenceCallId());
        // Without a view, the UI update waits for onViewCreated.
        if (getView() != null) {
            updateUi();
        }
    }

    private void updateUi() {
        // Skips the update while the bound views are null, which is the case before binding and
        // after unbind.
        if (mSubjectTextView != null) {
            mSubjectTextView.setText(mIncomingCallEvent.getConversationSubject());
            mDisplayNameTextView.setText(mIncomingCallEvent.getDisplayName());
            loadAvatar(mIncomingCallEvent.getDisplayName(), mIncomingCallEvent.getUserId());
        }
    }

    /**
     * Unlike updateUi, this writes to the views without a null check, so it needs the view to be
     * bound.
     */
    public void setContact(IncomingCallModel model) {
        if (model == null) return;

        mDisplayNameTextView.setText(model.getDisplayName());
        mSubjectTextView.setText(model.getConversationSubject());
    }

    private void loadAvatar(String displayName, Long userId) {
        // The initials derived from the display name are passed along with the user id to the
        // avatar binder.
        String initials = StringUtils.toInitials(displayName);
        mAvatarBinder.bindAvatarViews(getView(), userId.longValue(), initials);
    }

    /**
     * Stops the time out timer
     */
    private void resetObserveOperation() {
        if(mObserveOperation != null) {
            mObserveOperation.reset();
        }
    }

    private void acceptCall() {
        if (mIncomingCallEvent != null) {
            // The accept is sent before the pop; with no event yet, a tap only dismisses the
            // screen.
            EldeNorTelecomHelper.acceptCall(mIncomingCallEvent.getConferenceCallId());
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).getActivityCallHandler().showCallProgressView(null);
            }
        }
        popIncomingCallFragment(getAbstractActivity());
    }

    private void rejectCall() {
        if (mIncomingCallEvent != null) {
            EldeNorTelecomHelper.rejectCall(getContext(), mIncomingCallEvent.getSdkUserId(), mIncomingCallEvent.getConferenceCallId());
            resetObserveOperation();
        }
        // removing the incoming call fragment here
        popIncomingCallFragment(getAbstractActivity());
    }

    private void callTimedOut() {
        // With no event set, a timeout leaves the screen in place.
        if (mIncomingCallEvent != null) {
            Log.d(TAG, "Incoming call timed out");
            resetObserveOperation();
            popIncomingCallFragment(getAbstractActivity());
        }
    }

    /*********************** EVENT BUS REGION START ************************/

    /**
     * See here {@link SdkContext#getEventBus()}
     *
     * @param event the incoming call that ended
     */
    @Subscribe
    public void onEndIncomingCall(EndIncomingCallEvent event) {
        // Only an end event for the call currently shown dismisses the screen. The ids are
        // compared as long values because == on two Long objects would compare references.
        if (event != null && event.getCallId() != null) {
            if (mIncomingCallEvent.getConferenceCallId().longValue() == event.getCallId().longValue()) {
                popIncomingCallFragment(getAbstractActivity());
            }
        }
    }

    @Subscribe
    public void onRecentCallsList(RecentCallsEvent event) {
    }

    /*********************** EVENT BUS REGION END ************************/
}
