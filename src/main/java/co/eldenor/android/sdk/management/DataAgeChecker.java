package co.eldenor.android.sdk.management;

import android.util.Log;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.MessageModel;
import co.eldenor.android.sdk.model.api.PolicyStatementModel;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.android.sdk.util.StringUtils;

import java.util.Date;
import java.util.List;

public class DataAgeChecker extends BasePolicyChecker {
	private static final String TAG = DataAgeChecker.class.getName();

	private static final int QUERY_LIMIT = 100;

	/**
	 * How often this policy is enforced depends on the underlying client
	 * implementation (it is not an observable state) so just assume that it is
	 * enforcing.
	 */
	@Override
	public String checkStatus(PolicyStatementModel policy) {
		ArgUtils.notNull(policy.getUser(), "policy.user");
		ArgUtils.notNull(policy.getUser().getId(), "policy.user.id");

		SdkContext context = SdkContext.getInstance(policy.getUser().getId());
		if (context == null) {
			return handleLoggedOutUser(policy);
		}

		return "enforcing";
	}

	/**
	 * Returns the cutoff used, or null when no age limit applies and nothing was deleted.
	 */
	public static Date deleteAgedOutMessages(SdkContext context,
											 PolicyStatementModel ageOfMessagePolicy,
											 long defaultMessageAge) {
		Date ageCutoffDate = null;

		long maxAgeInSeconds = getMaxAgeInSeconds(ageOfMessagePolicy, defaultMessageAge);
		if (maxAgeInSeconds > 0) {
			// Example: 86400 seconds gives a cutoff 24 hours before now. A very large age
			// is capped so the cutoff does not fall before the epoch.
			long nowMillis = System.currentTimeMillis();
			long maxAgeInMillis = Math.min(maxAgeInSeconds, nowMillis / 1000) * 1000;
			ageCutoffDate = new Date(nowMillis - maxAgeInMillis);
			// Only the oldest 100 messages are marked per call, so callers repeat the call to
			// clear a larger backlog.
			List<MessageModel> removeList = queryAgedOutMessages(context.getUserId(), ageCutoffDate);

			if (CollectionUtils.isNotEmpty(removeList)) {
				removeAgedOutMessages(context, removeList);
			}
		}

		return ageCutoffDate;
	}

	private static long getMaxAgeInSeconds(PolicyStatementModel messageAgePolicy, long defaultMessageAge) {
		if (messageAgePolicy == null) {
			return defaultMessageAge;
		}
		else {
			try {
				return getLowestAgeLength(Long.parseLong(messageAgePolicy.getParameter()), defaultMessageAge);
			} catch (NumberFormatException e) {
				Log.w(TAG, "Failed to parse client_max_age_of_messages"
					+ " parameter '" + messageAgePolicy.getParameter() + "' as an integer");
			}

			// Max age is not set on the system
			return -1;
		}
	}

	/**
	 * Returns -1 for a missing or unparseable policy without logging.
	 */
	public static long getPolicyAge(PolicyStatementModel ageOfMessagePolicy) {
		long policyAge = -1L;

		if (ageOfMessagePolicy != null) {
			try {
				policyAge = Long.parseLong(ageOfMessagePolicy.getParameter());
			} catch (NumberFormatException e) {
				// Unparseable policy value, leave as unset
			}
		}

		return policyAge;
	}

	private static List<MessageModel> queryAgedOutMessages(String userId, Date ageCutoffDate) {
		String[] projection = {"_id", "created_at"};
		// The cutoff is compared as an ISO text string, so stored created_at values must use the
		// same format for ordering to hold.
		String selection = "created_at < '" + StringUtils.formatDateIso(ageCutoffDate) + "'";
		// The LIMIT is appended to the order clause because the query takes no separate limit
		// argument.
		String orderBy = "created_at LIMIT " + QUERY_LIMIT;

		return EldeNorOrm.messageModelAccess()
			.getAll(userId, projection, selection, null, orderBy, false);
	}

	private static void removeAgedOutMessages(SdkContext context, List<MessageModel> removeList) {
		for (MessageModel message : removeList) {
			// Messages are marked for destruction and saved, not deleted directly.
			message.setDestroy(Boolean.TRUE);
		}

		EldeNorOrm.messageModelAccess().save(context.getUserId(), removeList, true);
	}

	public static long itemsToDeleteCount(String userId, Date ageCutoffDate) {
		String selection = "created_at < '" + StringUtils.formatDateIso(ageCutoffDate) + "'";
		return EldeNorOrm.messageModelAccess().getCount(userId, selection, null);
	}

	/**
	 * Given the supplied policy max age, and default client max age, return the effective maximum length
	 * in seconds.  Values of zero or less indicate that the age is unlimited.
	 *
	 * @param policyAge		Management policy value configured for aged message deletion
	 * @param defaultAge	Client system setting for automatic message deletion
	 * @return				the smaller positive age, or -1 if neither is set
	 */
	public static long getLowestAgeLength(Long policyAge, Long defaultAge) {
		// If neither is set, then nothing will be deleted.
		if (policyAge <= 0L && defaultAge <= 0L) {
			return -1L;
		}

		// If either is not set, it indicates unlimited.  Treat that as a very large number.
		policyAge = (policyAge <= 0L) ? Long.MAX_VALUE : policyAge;
		defaultAge = (defaultAge <= 0L) ? Long.MAX_VALUE : defaultAge;

		// Return the smaller of the 2 ages.
		return Math.min(policyAge, defaultAge);
	}
}
