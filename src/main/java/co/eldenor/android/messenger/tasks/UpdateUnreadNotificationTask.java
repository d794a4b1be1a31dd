package co.eldenor.android.messenger.tasks;

import android.os.AsyncTask;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.worker.WorkerFactory;

public class UpdateUnreadNotificationTask extends AsyncTask<Void, Void, Void> {
    /**
     * Update the unread message notification (badge) if a user is active.
     */
    @Override
    public Void doInBackground(Void... params) {
        if (MainApplication.getActiveUserContext() != null) {
            // Runs on the AsyncTask worker thread. With no active user, the badge is left as it
            // is.
            WorkerFactory.getInstance().createBadgeWorker().doWork();
        }
        return null;
    }
}
