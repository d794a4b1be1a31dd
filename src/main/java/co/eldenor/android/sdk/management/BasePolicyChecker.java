package co.eldenor.android.sdk.management;

import co.eldenor.android.sdk.model.api.PolicyStatementModel;
import co.eldenor.android.sdk.util.StringUtils;

/**
 * Base for policy checkers, sharing the logged-out fallback.
 */
public abstract class BasePolicyChecker implements StatusChecker<PolicyStatementModel> {
	/**
	 * Helper to generate a status for when a user is logged out.
	 */
	public String handleLoggedOutUser(PolicyStatementModel policy) {
		// Pass through current status as good as it gets without user context
		return (StringUtils.isBlank(policy.getStatus()) || "created".equals(policy.getStatus()))
			? "unknown"
			: policy.getStatus();
	}
}
