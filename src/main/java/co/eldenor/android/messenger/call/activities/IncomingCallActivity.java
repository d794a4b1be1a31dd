/*
 * Shows one ringing call on a full screen. It reads the caller name, conversation title, user id,
 * call id and SDK user id from the launch intent extras and draws the caller's avatar. A countdown
 * started in onCreate reports a missed call and closes the screen when it completes. Rejecting,
 * accepting, a matching end event, the timeout and destroy all reset that countdown. Accepting
 * opens the main or launch screen with an answer action that carries the call id.
 */
package co.eldenor.android.messenger.call.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.eldenor.android.messenger.avatar.AvatarBinder;
import co.eldenor.android.messenger.call.EldeNorTelecomHelper;
import co.eldenor.android.messenger.call.ringtone.RingtonePlayer;
import co.eldenor.android.messenger.common.activity.AbstractLoggedInActivity;
import co.eldenor.android.messenger.launch.LaunchActivity;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.ObserveOperation;
import co.eldenor.android.sdk.event.EndIncomingCallEvent;
import co.eldenor.android.sdk.helper.TelecomHelper;
import co.eldenor.android.sdk.util.BundleUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

import com.squareup.otto.Subscribe;

public class IncomingCallActivity extends AbstractLoggedInActivity {

    @BindView(R.id.nameTV)
    TextView mDisplayNameTextView;

    @BindView(R.id.subjectTV)
    TextView mSubjectTextView;

    @BindView(R.id.callStatusTV)
    TextView mCallStatusTextView;

    @BindView(R.id.otherCallsTV)
    TextView mOtherCallsLabelTV;

    @BindView(R.id.end_call_button)
    FrameLayout mEndCallFrame;

    @BindView(R.id.accept_call_button)
    FrameLayout mAcceptCallFrame;

    @BindView(R.id.incoming_call_recycler_view)
    RecyclerView mIncomingCallRecyclerView;

    @BindView(R.id.avatarLayout)
    RelativeLayout mAvatarLayout;

    private Long mCallId;
    private String mSdkUserId;

    private ObserveOperation mObserveOperation;
    private AvatarBinder mAvatarBinder;

    @OnClick(R.id.end_call_button)
    public void onClickRejectCall(View view) {
        // The rejection is sent with the stored SDK user id and call id before the countdown is
        // reset and the screen closes.
        EldeNorTelecomHelper.rejectCall(this, mSdkUserId, mCallId);
        resetObserveOperation();
        finish();
    }

    @OnClick(R.id.accept_call_button)
    public void onClickAcceptCall(View view) {
        // The answer screen is started before the accept is reported. This handler resets the
        // countdown but does not finish the activity itself.
        startAnswerActivity();
        EldeNorTelecomHelper.acceptCall(mCallId);
        resetObserveOperation();
    }

    @Subscribe
    public void onEndIncomingCall(EndIncomingCallEvent endIncomingCallEvent) {
        // Ignores a missing event, an event with no call id, and the end of any other call. The
        // ids are compared as long values because both are boxed Longs, and == on them would
        // compare references.
        if (endIncomingCallEvent == null
                || endIncomingCallEvent.getCallId() == null
                || mCallId.longValue() != endIncomingCallEvent.getCallId().longValue()) {
            return;
        }
        resetObserveOperation();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setActionBarMode(0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_incoming_call);
        ButterKnife.bind(this);

        // Must follow ButterKnife.bind because it writes into the bound views. It also sets
        // mCallId, which the telecom ringing report below and the timer callback read.
        updateUi();

        // Keeps the display on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mCallStatusTextView.setTextColor(Color.WHITE);
        mCallStatusTextView.setText("Incoming call...");

        // times out the incoming call after 25 ticks without an answer
        mObserveOperation = new ObserveOperation(
                "TIMER",
                25,
                0,
                new ObserveOperation.ObserveCallBack() {
                    @Override
                    public void onCompletion() {
                        // When the countdown runs out, the call is reported as missed and the
                        // screen closes.
                        callTimedOut();
                    }

                    // Errors and per-tick values are ignored, so only completion affects the call.
                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onNext(Long value) {

                    }
                });

        // Reports ringing only after the UI and the countdown exist, using the call id read from
        // the extras.
        TelecomHelper.getInstance().telecomRinging(mCallId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also resets the countdown when the screen is destroyed without any button press or end
        // event.
        resetObserveOperation();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Switches on the event's own key code. Power and volume-down only silence the ringtone
        // and return true, so the call keeps ringing on screen and the default handling for those
        // keys does not run. Every other key goes to the superclass.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                RingtonePlayer.stopRingtone();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    private void updateUi() {
        // If there are no extras, every field stays unset and the views keep their layout text.
        // Bundle.getLong returns 0 for a missing key, so an intent without EXTRAS_CALL_ID gives a
        // call id of 0 rather than null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String displayName = extras.getString("EXTRAS_DISPLAY_NAME");
            String conversationTitle = extras.getString("EXTRAS_CONVERSATION_NAME");
            Long userId = extras.getLong("EXTRAS_USER_ID");
            mCallId = extras.getLong("EXTRAS_CALL_ID");
            mSdkUserId = BundleUtils.extractSdkUserId(extras);

            mDisplayNameTextView.setText(displayName);
            mSubjectTextView.setText(conversationTitle);

            mAvatarBinder = new AvatarBinder(this);
            loadAvatar(displayName, userId);
        }
    }

    /**
     * Reports a missed call for the current id, then clears the countdown and closes the screen,
     * in that order.
     */
    private void callTimedOut() {
        TelecomHelper.getInstance().telecomMissedCall(mCallId);
        resetObserveOperation();
        finish();
    }

    /**
     * The null check lets any exit path call this, including one that runs before the countdown is
     * created.
     */
    private void resetObserveOperation() {
        if (mObserveOperation != null) {
            mObserveOperation.reset();
        }
    }

    private void loadAvatar(String userName, Long userId) {
        String userInitials = StringUtils.toInitials(userName);
        mAvatarBinder.bindAvatarViews(mAvatarLayout, userId, userInitials);
    }

    private void startAnswerActivity() {
        // With no active user context the launch screen is opened; otherwise the main screen is
        // opened.
        Intent activityIntent = new Intent(
                this,
                MainApplication.getActiveUserContext() == null ? LaunchActivity.class : MainActivity.class
        );
        // REORDER_TO_FRONT brings an already running instance of the target activity in this task
        // to the front instead of stacking a new copy.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activityIntent.setAction("android.intent.action.ANSWER");
        Bundle extras = new Bundle();
        // Only the call id is passed on; names and the SDK user id stay behind in this screen.
        extras.putLong("EXTRAS_CALL_ID", mCallId);
        activityIntent.putExtras(extras);
        startActivity(activityIntent);
    }
}
