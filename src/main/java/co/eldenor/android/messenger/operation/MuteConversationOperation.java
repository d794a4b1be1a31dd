/*
 * Flips the muted flag of one conversation member through the SDK for the currently active user,
 * and reports a Boolean result or, on failure, the exception.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.operation.ConversationOperations;

public final class MuteConversationOperation extends BaseOperation<Boolean> {

    private static final String TAG = MuteConversationOperation.class.getName();

    private final long mMemberId;
    private final boolean mMute;

    private MuteConversationOperation(MainApplication application, long memberId, boolean mute,
                                      OperationCallback callback) {
        super(application, callback);
        mMemberId = memberId;
        mMute = mute;
    }

    /**
     * Builds the operation and starts it at once, then returns it so the caller can hold on to it
     * or register it.
     */
    public static MuteConversationOperation execute(MainApplication application, long memberId,
                                                    boolean mute, OperationCallback callback) {
        MuteConversationOperation operation = new MuteConversationOperation(application, memberId,
                mute, callback);
        operation.execute();
        return operation;
    }

    @Override
    public Boolean doInBackground(String... strings) {
        try {
            // The active user context is read here, when the work runs, not when the operation is
            // built, so a user switch between creation and execution changes which account is
            // updated.
            return ConversationOperations.updateMuted(MainApplication.getActiveUserContext(),
                    mMemberId, mMute);
        } catch (Exception e) {
            Log.e(TAG, "Failed to mute conversation", e);
            setException(e);
        }
        // A failed update also returns FALSE, so callers must check getException() to tell an
        // error from a server-reported false.
        return Boolean.FALSE;
    }
}
