/*
 * Maps management action names to the checkers that report their status, built once when the class
 * loads. getChecker looks up the action's name and falls back to a checker that answers
 * "not_supported".
 */
package co.eldenor.android.sdk.management;

import co.eldenor.android.sdk.model.api.ManagementActionModel;
import co.eldenor.android.sdk.util.ArgUtils;

import java.util.HashMap;
import java.util.Map;

public final class ActionCheckerRegistry {
	private static final Map<String, BaseActionChecker> MAPPING = initMapping();

	private ActionCheckerRegistry() {
		// hidden ctor
	}

	/**
	 * Static initializer creates a static final map during class load
	 */
	private static Map<String, BaseActionChecker> initMapping() {
		Map<String, BaseActionChecker> map = new HashMap<>();

		map.put("logout_user", new UserLogoutChecker());
		// One checker class serves both lock and unlock, told apart by its constant.
		map.put("lock_client", new ClientLockChecker(ClientLockChecker.LOCK));
		map.put("unlock_client", new ClientLockChecker(ClientLockChecker.UNLOCK));
		map.put("wipeout_data", new DataWipeChecker(false));
		map.put("wipeout_keys", new DataWipeChecker(true));

		// Known actions without a checker
		map.put("delete_client", null);
		map.put("lock_device", null);
		map.put("unlock_device", null);
		map.put("delete_device", null);
		map.put("configure_push", null);
		map.put("refresh_config", null);
		map.put("report_client_status", null);

		return map;
	}

	public static StatusChecker<ManagementActionModel> getChecker(ManagementActionModel model) {
		ArgUtils.notNull(model, "action");

		// A null name finds no entry in the HashMap, so it also falls back.
		StatusChecker checker = MAPPING.get(model.getName());
		if (checker == null) {
			checker = new NoOpChecker("not_supported");
		}
		return checker;
	}
}
