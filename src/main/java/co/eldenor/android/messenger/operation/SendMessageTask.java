/*
 * Saves a draft message for a conversation in the background, after emojifying its text, and then
 * starts a SendMessageOperation for the saved model. While the save runs, a progress spinner and
 * its frame are shown and the send button is hidden; onPostExecute restores them. The views are
 * held through weak references, so each UI step checks for null before touching them.
 */
package co.eldenor.android.messenger.operation;

import android.os.AsyncTask;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import co.eldenor.android.messenger.emoji.EmojiFactory;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.model.api.MessageModel;
import co.eldenor.android.sdk.operation.MessageOperations;

import java.lang.ref.WeakReference;

public class SendMessageTask extends AsyncTask<Void, Void, MessageModel> {

    private static final String TAG = SendMessageTask.class.getSimpleName();

    private MessageModel mDraftMessage;
    private Long mConversationId;
    private MainApplication mContext;
    private SdkContext mSdkContext;
    private boolean mSend;
    private WeakReference<FrameLayout> mFrame;
    private WeakReference<ProgressBar> mSpinner;
    private WeakReference<ImageButton> mSendButton;

    public SendMessageTask(MainApplication context, Long conversationId,
            MessageModel draftMessage, boolean send, FrameLayout spinnerFrame,
            ImageButton sendButton, ProgressBar spinner) {
        mContext = context;
        // The SDK context is captured at construction, so the draft is saved and sent for the user
        // who was active when the task was created.
        mSdkContext = MainApplication.getActiveUserContext();
        mDraftMessage = draftMessage;
        mConversationId = conversationId;
        mSend = send;
        mSpinner = new WeakReference<>(spinner);
        mFrame = new WeakReference<>(spinnerFrame);
        mSendButton = new WeakReference<ImageButton>(sendButton);
    }

    @Override
    public void onPreExecute() {
        showSpinner();
    }

    @Override
    public MessageModel doInBackground(Void... params) {
        // Emojify outgoing text, then save the draft message.
        EmojiFactory.emojifyMessage(mDraftMessage);
        // The send flag is passed through to saveDraft; a null return skips the send step below.
        return MessageOperations.saveDraft(mSdkContext, mConversationId, mDraftMessage,
                mSend);
    }

    @Override
    public void onPostExecute(MessageModel msg) {
        if (msg != null) {
            // No callback is given, so the outcome of the send is not reported back to this task.
            SendMessageOperation job = new SendMessageOperation(mContext, mSdkContext, msg,
                    null);
            job.execute();
        }

        // Runs whether or not a send was started, so the controls come back even when saving
        // returned null.
        hideSpinner();
    }

    private void showSpinner() {
        if (mFrame.get() != null
                && (mFrame.get().getVisibility() == View.GONE || mFrame.get().getVisibility() == View.INVISIBLE)) {
            mFrame.get().setVisibility(View.VISIBLE);
        }

        if (mSpinner.get() != null
                && (mSpinner.get().getVisibility() == View.GONE || mSpinner.get().getVisibility() == View.INVISIBLE)) {
            mSpinner.get().setVisibility(View.VISIBLE);
        }

        // The button is hidden only from VISIBLE, and hideSpinner shows it again only from GONE or
        // INVISIBLE, so the two methods mirror each other.
        if (mSendButton.get() != null && mSendButton.get().getVisibility() == View.VISIBLE) {
            mSendButton.get().setVisibility(View.GONE);
        }
    }

    private void hideSpinner() {
        if (mFrame.get() != null && mFrame.get().getVisibility() == View.VISIBLE) {
            mFrame.get().setVisibility(View.GONE);
        }

        if (mSpinner.get() != null && mSpinner.get().getVisibility() == View.VISIBLE) {
            mSpinner.get().setVisibility(View.GONE);
        }

        if (mSendButton.get() != null
                && (mSendButton.get().getVisibility() == View.GONE || mSendButton.get().getVisibility() == View.INVISIBLE)) {
            mSendButton.get().setVisibility(View.VISIBLE);
        }
    }

}
