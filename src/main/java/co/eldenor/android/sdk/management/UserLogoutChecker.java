/*
 * Reports whether a user logout action has finished by looking up an SDK context for the action's
 * user id: no context means "executed", a live context means "started".
 */
package co.eldenor.android.sdk.management;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.model.api.ManagementActionModel;
import co.eldenor.android.sdk.util.ArgUtils;

public class UserLogoutChecker extends BaseActionChecker {
    private static final String TAG = UserLogoutChecker.class.getName();

    @Override
    public String checkStatus(ManagementActionModel action) {

        // The user is checked before its id, because the id is read from the user.
        ArgUtils.notNull(action.getUser(), "action.user");
        ArgUtils.notNull(action.getUser().getId(), "action.user.id");
        SdkContext sdkContext = SdkContext.getInstance(action.getUser().getId());
        //if the user is still there, then we haven't logged out yet
        if(sdkContext == null) {
            return "executed";
        }
        else {
            return "started";
        }
    }

}
