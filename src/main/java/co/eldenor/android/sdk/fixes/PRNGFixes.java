/*
 * Offers a no-op apply() that startup code can call on every supported API level; the class cannot
 * be instantiated.
 */
package co.eldenor.android.sdk.fixes;

/**
 * Place of the fix for the weakly seeded default SecureRandom of Android 4.1 to 4.3 (API 16 to
 * 18). The app's minimum API is 21, where the platform generator needs no fix, so apply() does
 * nothing.
 */
public final class PRNGFixes {

    private PRNGFixes() {
        // prevent object creation
    }

    public static void apply() {
        // nothing to fix on API 21 and later
    }
}
