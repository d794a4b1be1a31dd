/*
 * Marker event with no fields of its own beyond BaseEvent's.
 */
package co.eldenor.android.messenger.event;

public class ActiveUserChangeEvent extends BaseEvent {
}
