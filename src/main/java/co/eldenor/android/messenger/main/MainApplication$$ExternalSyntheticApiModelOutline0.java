/*
 * Declares an empty final class in this package with no members.
 */
package co.eldenor.android.messenger.main;

public final /* synthetic */ class MainApplication$$ExternalSyntheticApiModelOutline0 {
}
