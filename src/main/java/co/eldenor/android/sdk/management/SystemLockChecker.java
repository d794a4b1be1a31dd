/*
 * Reports the OS lock policy as "enforced" when the device is secured and as "unknown" otherwise,
 * never "violated". It reads device state through the ORM's context, so no signed-in user is
 * needed.
 */
package co.eldenor.android.sdk.management;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;

import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.PolicyStatementModel;

public class SystemLockChecker extends BasePolicyChecker {

	/**
	 * Reports the policy as enforced when the device has a secure lock,
	 * otherwise the status is unknown.
	 */
	@Override
	public String checkStatus(final PolicyStatementModel policy) {
		if (isSystemLockEnabled()) {
			return "enforced";
		}
		else {
			return "unknown";
		}
	}

	@TargetApi(23)
	private boolean isSystemLockEnabled() {
		KeyguardManager keyguardManager = (KeyguardManager) EldeNorOrm.context()
			.getSystemService(Context.KEYGUARD_SERVICE);

		// isDeviceSecure exists from API 23; older devices fall back to isKeyguardSecure.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return keyguardManager.isDeviceSecure();
		}
		else {
			return keyguardManager.isKeyguardSecure();
		}
	}
}
