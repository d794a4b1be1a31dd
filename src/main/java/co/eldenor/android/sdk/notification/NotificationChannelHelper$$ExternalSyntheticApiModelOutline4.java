/*
 * Declares an empty final class with no fields or methods.
 */
package co.eldenor.android.sdk.notification;

public final class NotificationChannelHelper$$ExternalSyntheticApiModelOutline4 {}
