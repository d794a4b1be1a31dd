package co.eldenor.android.sdk.management;

import co.eldenor.android.sdk.model.api.ManagementActionModel;

/**
 * Base type for management action checkers, kept apart from policy checkers by generic type.
 */
public abstract class BaseActionChecker implements StatusChecker<ManagementActionModel> {
	// Nothing to do.  Inherited classes have a single checkStatus() implementation
}
