/*
 * Reports whether the signed-in user's stored password length meets a minimum or maximum length
 * policy. checkStatus resolves the user's SDK context and passes the earlier status through when
 * the user is logged out. Otherwise it dispatches on the field chosen at construction. Each length
 * check parses the policy parameter as an integer limit, reads password_length from the user's
 * row, and answers "enforced", "violated" or "unknown".
 */
package co.eldenor.android.sdk.management;

import android.util.Log;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.model.api.PolicyStatementModel;
import co.eldenor.android.sdk.model.api.UserModel;
import co.eldenor.android.sdk.util.ArgUtils;

public class AppPasswordChecker extends BasePolicyChecker {
	private static final String TAG = AppPinChecker.class.getName();

	/**
	 * Selector values for the constructor; any other value makes checkStatus log and return
	 * "unknown".
	 */
	public static final int MIN_LENGTH = 0;
	public static final int MAX_LENGTH = 1;

	private final int mField;

	/**
	 * Account password policy entries, with separate minimum and maximum
	 * length policies.
	 *
	 * @param field MIN_LENGTH or MAX_LENGTH
	 */
	public AppPasswordChecker(int field) {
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
			case MIN_LENGTH:
				return checkPasswordMinLength(context, policy);
			case MAX_LENGTH:
				return checkPasswordMaxLength(context, policy);
			default:
				Log.w(TAG, "Unknown policy status checker type: " + mField);
				return "unknown";
		}
	}

	private String checkPasswordMinLength(SdkContext context, PolicyStatementModel policy) {
		try {
			// The parameter is parsed before the database lookup, so a non-numeric parameter
			// returns "unknown" without querying.
			int limit = Integer.parseInt(policy.getParameter());
			long passwordLength = getUserPasswordLength(context);
			// A stored length of -1 is reported as "unknown" rather than compared.
			if (passwordLength == -1) {
				return "unknown";
			}
			else {
				// Inclusive bound: with limit 8, a length of 8 is enforced and 7 is violated.
				return (passwordLength >= limit)
					? "enforced"
					: "violated";
			}
		} catch (NumberFormatException e) {
			Log.w(TAG, "Failed to parse password min length parameter '"
				+ policy.getParameter() + "' as an integer");
			return "unknown";
		}
	}

	private String checkPasswordMaxLength(SdkContext context, PolicyStatementModel policy) {
		try {
			int limit = Integer.parseInt(policy.getParameter());
			long passwordLength = getUserPasswordLength(context);
			if (passwordLength == -1) {
				return "unknown";
			}
			else {
				// Inclusive bound: with limit 16, a length of 16 is enforced and 17 is violated.
				return (passwordLength <= limit)
					? "enforced"
					: "violated";
			}
		} catch (NumberFormatException e) {
			Log.w(TAG, "Failed to parse password max length parameter '"
				+ policy.getParameter() + "' as an integer");
			return "unknown";
		}
	}

	private long getUserPasswordLength(SdkContext context) {
		String[] projection = {
			"_id",
			"oid",
			"password_length"};

		// Selects the row whose oid equals the user id and reads only the columns the check needs.
		String selection = EldeNorMessengerProvider.columnEq("oid");
		String[] selectionArgs = EldeNorMessengerProvider.oidAsArgs(context.getUserId());

		UserModel model = EldeNorOrm.userModelAccess()
			.getFirst(context.getUserId(), projection, selection, selectionArgs, null);

		ArgUtils.notNull(model, "user");

		return model.getPasswordLength();
	}
}
