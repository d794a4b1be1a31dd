/*
 * Declares an empty final class with no members or behavior.
 */
package co.eldenor.android.sdk.management;

public final class SystemLockChecker$$ExternalSyntheticApiModelOutline0 {}
