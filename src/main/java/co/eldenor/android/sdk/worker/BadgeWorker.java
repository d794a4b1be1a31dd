/*
 * Supplies a BaseWorker whose doWork does nothing when run.
 */
package co.eldenor.android.sdk.worker;

public class BadgeWorker extends BaseWorker {

    @Override
    public void doWork() {
    }
}
