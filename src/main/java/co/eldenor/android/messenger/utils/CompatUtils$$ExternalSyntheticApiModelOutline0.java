/*
 * Declares an empty final class with no members or behavior.
 */
package co.eldenor.android.messenger.utils;

public final class CompatUtils$$ExternalSyntheticApiModelOutline0 {}
