package co.eldenor.android.sdk.event;

import co.eldenor.android.sdk.model.local.EnvironmentModel;

/**
 * An event for when the environment has been synced. It is sent for the base SDK user.
 */
public class EnvironmentSynced extends BaseSdkEvent {

    public EnvironmentSynced(EnvironmentModel env)
    {
        // Always reported under the fixed SDK user id "base", not a signed-in user.
        super("base");
        mEnv = env;
    }

    public EnvironmentModel getEnvironment()
    {
        return mEnv;
    }

    private final EnvironmentModel mEnv;
}
