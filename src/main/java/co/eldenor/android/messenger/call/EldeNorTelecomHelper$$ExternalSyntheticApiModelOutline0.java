/*
 * Declares an empty final class with no fields or methods.
 */
package co.eldenor.android.messenger.call;

public final class EldeNorTelecomHelper$$ExternalSyntheticApiModelOutline0 {
}
