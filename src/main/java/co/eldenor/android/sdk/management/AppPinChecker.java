/*
 * Checks the user's app PIN against one of four policy kinds chosen at construction: PIN required,
 * PIN type, minimum length and maximum lock timeout. checkStatus passes the earlier status through
 * for a logged-out user. Otherwise the required check asks PasscodeOperations whether a passcode
 * is enabled. Each other check runs its own comparison first and then also requires the passcode
 * to be enabled.
 */
package co.eldenor.android.sdk.management;

import android.util.Log;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.model.api.PolicyStatementModel;
import co.eldenor.android.sdk.operation.PasscodeOperations;
import co.eldenor.android.sdk.util.ArgUtils;

public class AppPinChecker extends BasePolicyChecker {
	private static final String TAG = AppPinChecker.class.getName();

	/**
	 * Field selectors; unrecognised values make checkStatus log and return "unknown".
	 */
	public static final int REQUIRED = 0;
	public static final int TYPE = 1;
	public static final int LENGTH = 2;
	public static final int TIMEOUT = 3;

	private final int mField;

	public AppPinChecker(int field) {
		mField = field;
	}

	@Override
	public String checkStatus(PolicyStatementModel policy) {
		ArgUtils.notNull(policy.getUser(), "policy.user");
		ArgUtils.notNull(policy.getUser().getId(), "policy.user.id");

		SdkContext context = SdkContext.getInstance(policy.getUser().getId());
		if (context == null) {
			return handleLoggedOutUser(policy);
		}

		switch (mField) {
			case REQUIRED:
				return checkAppPinEnabled(context, policy);
			case TYPE:
				// Only an "enforced" sub-result goes on to the enabled check. Both "violated" and
				// "unknown" (from a bad parameter) are reported as "violated".
				return ((checkAppPinType(context, policy).equals("enforced"))
					? checkAppPinEnabled(context, policy)
					: "violated");
			case LENGTH:
				return ((checkAppPinLength(context, policy).equals("enforced"))
					? checkAppPinEnabled(context, policy)
					: "violated");
			case TIMEOUT:
				return ((checkAppPinTimeout(context, policy).equals("enforced"))
					? checkAppPinEnabled(context, policy)
					: "violated");
			default:
				Log.w(TAG, "Unknown policy status checker type: " + mField);
				return "unknown";
		}
	}

	private String checkAppPinEnabled(SdkContext context, PolicyStatementModel policy) {
		return (PasscodeOperations.isPasscodeEnabled(context.getUserId()))
			? "enforced"
			: "violated";
	}

	private String checkAppPinType(SdkContext context, PolicyStatementModel policy) {
		// "numeric" needs a numeric passcode and "text" needs a non-numeric one. The constant is
		// compared first, so a null parameter falls to the unknown branch.
		if ("numeric".equals(policy.getParameter())) {
			return (PasscodeOperations.isPasscodeNumeric(context.getUserId()))
				? "enforced"
				: "violated";
		}
		else if ("text".equals(policy.getParameter())) {
			// Any non-numeric pin satisfies a text pin policy
			return (PasscodeOperations.isPasscodeNumeric(context.getUserId()))
				? "violated"
				: "enforced";
		}
		else {
			Log.w(TAG, "Unknown pin type '" + policy.getParameter() + "' in policy statement");
			return "unknown";
		}
	}

	private String checkAppPinLength(SdkContext context, PolicyStatementModel policy) {
		int passcodeLength = PasscodeOperations.getPasscodeLength(context.getUserId());
		try {
			int minLength = Integer.parseInt(policy.getParameter());
			// Inclusive minimum: with parameter 6, a 6-character PIN is enforced and a 4-character
			// PIN is violated.
			return (passcodeLength >= minLength)
				? "enforced"
				: "violated";
		} catch (NumberFormatException e) {
			Log.w(TAG, "Failed to parse pin length parameter '"
				+ policy.getParameter() + "' as an integer");
			return "unknown";
		}
	}

	private String checkAppPinTimeout(SdkContext context, PolicyStatementModel policy) {
		int timeout = PasscodeOperations.getPasscodeInterval(context.getUserId());
		try {
			int maxTimeout = Integer.parseInt(policy.getParameter());
			// Inclusive maximum: with parameter 300, an interval of 300 is enforced and 600 is
			// violated.
			return (timeout <= maxTimeout)
				? "enforced"
				: "violated";
		} catch (NumberFormatException e) {
			Log.w(TAG, "Failed to parse pin timeout parameter '"
				+ policy.getParameter() + "' as an integer");
			return "unknown";
		}
	}
}
