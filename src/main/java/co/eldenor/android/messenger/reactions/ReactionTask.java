/*
 * Replaces the active user's reaction on a message off the main thread. The user's existing
 * reactions on that message are deleted first, then, unless the task is a delete request, the new
 * reaction is created. The constructor chosen sets the mode: the String one leaves the delete flag
 * false, and the boolean one leaves the reaction null.
 */
package co.eldenor.android.messenger.reactions;

import android.os.AsyncTask;
import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.operation.ReactionOperations;

/**
 * Async task to save the Reaction
 */
public class ReactionTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = ReactionTask.class.getSimpleName();

    private Long mMessageId;
    private String mReaction;
    private boolean mDeleteReactions;

    public ReactionTask(Long messageId, String reaction) {
        this.mMessageId = messageId;
        this.mReaction = reaction;
    }

    public ReactionTask(Long messageId, boolean deleteReactions) {
        this.mMessageId = messageId;
        this.mDeleteReactions = deleteReactions;
    }

    /**
     * Calls the reaction create operation
     */
    @Override
    public Void doInBackground(Void... params) {
        // With no active user context, the task does nothing and returns.
        SdkContext context = MainApplication.getActiveUserContext();
        if(context != null) {
            try {
                // first delete current reactions for this user
                int deletedReactions = ReactionOperations.deleteAllReactionsForMessageForUser(context, mMessageId);
                Log.d(TAG, "Deleted " + deletedReactions + " reactions");

                // only save the new reaction if it was not a delete request
                if(!mDeleteReactions) {
                    ReactionOperations.create(context, mReaction, mMessageId);
                }
            } catch (Exception e) {
                // If create fails after the delete succeeded, the user is left with no reaction on
                // the message.
                Log.e(TAG, "Failed to create reaction", e);
            }
        }
        return null;
    }
}
