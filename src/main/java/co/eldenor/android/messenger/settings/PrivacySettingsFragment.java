/*
 * Shows one privacy row that reflects and toggles whether the active user appears in global search
 * results. getSettingsOptions rebuilds the shared static OPTIONS from the stored user model. A tap
 * negates the flag on a loaded model and sends it through UpdateUserProfileOperation.
 * refreshOptions rereads the flag into the existing row right after the tap and again when the
 * operation calls back.
 */
package co.eldenor.android.messenger.settings;

import android.content.res.Configuration;
import android.util.Log;
import android.view.MenuItem;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.UpdateUserProfileOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.UserModel;
import co.eldenor.client.api.ApiUser;

import java.util.ArrayList;
import java.util.List;

public class PrivacySettingsFragment extends AbstractSettingsFragment {
    private static final String TAG = PrivacySettingsFragment.class.getName();
    /**
     * Static and shared across instances. It is rebuilt for the active user, under its own lock.
     */
    private static final ArrayList<SettingItem> OPTIONS = new ArrayList<SettingItem>();

    /**
     * Serves as both the row's id and, in processSettings, its position. That holds because it is
     * the only row.
     */
    private static final int GLOBALLY_SEARCHABLE = 0;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Appends without clearing, so callers must clear first. The user id is passed as both lookup
     * keys, and a null searchable flag counts as false.
     */
    private void populateOptions(String sdkUserId) {
        ApiUser user = EldeNorOrm.userModelAccess().get(sdkUserId, sdkUserId);
        boolean searchable = Boolean.TRUE.equals(user.getSearchable());
        OPTIONS.add(new SettingItem(GLOBALLY_SEARCHABLE,
                "Appear in global search results", SettingType.CHECKBOX, false, searchable));
    }

    @Override
    public List<SettingItem> getSettingsOptions() {
        // With no active user, the list is returned as it was left, either empty or holding rows
        // from an earlier build.
        synchronized (OPTIONS) {
            SdkContext currentContext = MainApplication.getActiveUserContext();
            if (currentContext != null) {
                OPTIONS.clear();
                populateOptions(currentContext.getUserId());
            }
            return OPTIONS;
        }
    }

    @Override
    public void processSettings(int position) {
        SdkContext currentContext = MainApplication.getActiveUserContext();
        if (currentContext == null) {
            return;
        }

        // Switches on the position itself, not on the row's id.
        switch (position) {
            case GLOBALLY_SEARCHABLE:
                UserModel userModel = EldeNorOrm.userModelAccess()
                        .get(currentContext.getUserId(), currentContext.getUserId());
                // The stored flag is negated with null read as false, so a null flag becomes true.
                boolean searchable = !Boolean.TRUE.equals(userModel.getSearchable());
                changeSearchableValue(currentContext, searchable);
                refreshOptions();
                break;
            default:
                Log.w(TAG, "Unknown privacy settings option selected: " + position);
                break;
        }
        refreshOptions();
    }

    /**
     * Updates the row in place from the stored user model without rebuilding the list. Logs and
     * returns if no user is active.
     */
    private void refreshOptions() {
        SdkContext currentContext = MainApplication.getActiveUserContext();
        if (currentContext == null) {
            Log.w(TAG, "Active user context is null");
            return;
        }

        UserModel userModel = EldeNorOrm.userModelAccess()
                .get(currentContext.getUserId(), currentContext.getUserId());
        ApiUser user = userModel;

        boolean searchable = Boolean.TRUE.equals(user.getSearchable());

        refreshAdapter();
        for (SettingItem item : OPTIONS) {
            if (item.getSettingId() == GLOBALLY_SEARCHABLE) {
                item.setValue(searchable);
            }
        }
        refreshAdapter();
    }

    /**
     * Sets the new flag on a freshly loaded model and hands it to the profile update. The callback
     * refreshes the row when the operation finishes; it does not inspect the result or the
     * exception.
     */
    private void changeSearchableValue(SdkContext context, boolean searchable) {
        UserModel userModel = EldeNorOrm.userModelAccess()
                .get(context.getUserId(), context.getUserId());
        userModel.setSearchable(searchable);
        UpdateUserProfileOperation.execute(MainApplication.getAppContext(), userModel,
                new OperationCallback() {
            @Override
            public void onPreExecute() { }
            @Override
            public void onPostExecute(Object result, Exception e) {
                refreshOptions();
            }
        }).registerFor(this);
    }

}
