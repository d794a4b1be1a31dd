/*
 * Reports status for data and key wipe actions. Once the action's user and user id pass the
 * non-null checks, the answer is "started".
 */
package co.eldenor.android.sdk.management;

import co.eldenor.android.sdk.model.api.ManagementActionModel;
import co.eldenor.android.sdk.util.ArgUtils;

public class DataWipeChecker extends BaseActionChecker {
	private static final String TAG = DataWipeChecker.class.getName();

	/**
	 * Set through the constructor; the action registry passes true for wipeout_keys.
	 */
	private final boolean mWipeKeys;

	public DataWipeChecker(boolean includeKeys) {
		mWipeKeys = includeKeys;
	}

	@Override
	public String checkStatus(ManagementActionModel action) {
		ArgUtils.notNull(action.getUser(), "action.user");
		ArgUtils.notNull(action.getUser().getId(), "action.user.id");

		// A wipe is always reported as started
		return "started";
	}
}
