/*
 * Maps policy names to their status checkers, built once when the class loads, so each mapped name
 * shares one checker instance. getChecker falls back to a checker that answers "unknown" for
 * unmapped names.
 */
package co.eldenor.android.sdk.management;

import co.eldenor.android.sdk.model.api.PolicyStatementModel;
import co.eldenor.android.sdk.util.ArgUtils;

import java.util.HashMap;
import java.util.Map;

public final class PolicyCheckerRegistry {
	/**
	 * Read as a map key at class load; the map keeps the value the field had at that moment.
	 */
	public static String POLICY_DATA_MAX_AGE = "client_data_max_age_of_messages";

	private static final Map<String, BasePolicyChecker> MAPPING = initMapping();

	private PolicyCheckerRegistry() {
		// Hidden ctor
	}

	private static Map<String, BasePolicyChecker> initMapping() {
		Map<String, BasePolicyChecker> map = new HashMap<>();

		map.put("os_lock_code_required", new SystemLockChecker());
		map.put("app_pin_code_required", new AppPinChecker(AppPinChecker.REQUIRED));
		map.put("app_pin_code_type", new AppPinChecker(AppPinChecker.TYPE));
		map.put("app_pin_code_length", new AppPinChecker(AppPinChecker.LENGTH));
		map.put("app_pin_code_timeout", new AppPinChecker(AppPinChecker.TIMEOUT));

		map.put("password_min_length", new AppPasswordChecker(AppPasswordChecker.MIN_LENGTH));
		map.put("password_max_length", new AppPasswordChecker(AppPasswordChecker.MAX_LENGTH));
		map.put(POLICY_DATA_MAX_AGE, new DataAgeChecker());

		return map;
	}

	public static StatusChecker<PolicyStatementModel> getChecker(PolicyStatementModel model) {
		ArgUtils.notNull(model, "policy");

		StatusChecker checker = MAPPING.get(model.getName());
		// Unmapped names get a new checker on each call, unlike the shared mapped instances.
		if (checker == null) {
			checker = new NoOpChecker("unknown");
		}
		return checker;
	}
}
