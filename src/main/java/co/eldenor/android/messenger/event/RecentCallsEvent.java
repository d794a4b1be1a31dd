package co.eldenor.android.messenger.event;

import co.eldenor.android.sdk.event.IncomingCallEvent;

import java.util.List;

/**
 * Event for when recent calls are received, service starts and is finished displaying any alerts
 */
public class RecentCallsEvent {

    /**
     * Unlike the other events, this class does not extend BaseEvent, so it has no exception or
     * event name.
     */
    private List<IncomingCallEvent> mRecentActiveCalls;

    public RecentCallsEvent(List<IncomingCallEvent> calls) {
        mRecentActiveCalls = calls;
    }

    public List<IncomingCallEvent> getRecentActiveCalls() {
        return mRecentActiveCalls;
    }
}
