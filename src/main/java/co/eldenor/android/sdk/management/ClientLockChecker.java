/*
 * Reports how a lock or unlock client action is going, based on whether the user's passcode is
 * enabled. If the action's user has no SDK context, the status is "failed".
 */
package co.eldenor.android.sdk.management;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.model.api.ManagementActionModel;
import co.eldenor.android.sdk.operation.PasscodeOperations;
import co.eldenor.android.sdk.util.ArgUtils;

public class ClientLockChecker extends BaseActionChecker {
	private static final String TAG = ClientLockChecker.class.getName();

	public static final int LOCK = 0;
	public static final int UNLOCK = 1;

	private final int mAct;

	public ClientLockChecker(int act) {
		mAct = act;
	}

	@Override
	public String checkStatus(ManagementActionModel action) {
		ArgUtils.notNull(action.getUser(), "action.user");
		ArgUtils.notNull(action.getUser().getId(), "action.user.id");

		SdkContext context = SdkContext.getInstance(action.getUser().getId());
		if (context == null) {
			return "failed";
		}
		else {
			// An enabled passcode is what counts as the client being locked here.
			boolean locked = PasscodeOperations.isPasscodeEnabled(context.getUserId());
			return clientLockStatus(locked);
		}
	}

	/**
	 * With the passcode on, either action gives "started". With it off, LOCK gives "failed" and
	 * UNLOCK gives "executed".
	 */
	private String clientLockStatus(boolean isLocked) {
		return (isLocked)
			? "started"
			: (mAct == LOCK)
				? "failed"
				: "executed";
	}
}
