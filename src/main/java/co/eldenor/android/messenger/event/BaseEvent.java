/*
 * Root event type holding an optional exception, which subclasses set from their constructors, and
 * the runtime class's simple name.
 */
package co.eldenor.android.messenger.event;

/**
 * Base event class for the messenger event system
 */
public class BaseEvent {

    private static String mTag = BaseEvent.class.getName();

    /**
     * getClass() yields the concrete subclass, e.g. "LoginEvent".
     */
    private final String mEventName = getClass().getSimpleName();
    private Exception mException;

    public BaseEvent() {
        if (mTag == null) {
            mTag = getClass().getName();
        }
    }

    public String getEventName() {
        return mEventName;
    }

    public Exception getException() { return mException; }

    public void setException(Exception exception) { mException = exception; }

}
