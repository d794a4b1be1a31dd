package co.eldenor.android.sdk.event;

import android.view.MotionEvent;

/**
 * The event posted to pass on a screen touch.
 */
public class TouchEvent {

    private MotionEvent event;

    /**
     * The MotionEvent is held by reference.
     */
    public TouchEvent(MotionEvent event) {
        this.event = event;
    }

    public MotionEvent getEvent() { return event; }
}
