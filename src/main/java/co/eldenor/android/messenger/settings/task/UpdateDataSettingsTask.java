/*
 * Refreshes the data settings screen. In the background it reads the aged-message policy and the
 * user's saved maximum message age. On the main thread it builds the subtitle text for the third
 * setting item and asks the fragment to redraw. Both values pass through fields from
 * doInBackground to onPostExecute. The fragment is held weakly, so nothing is updated once it is
 * gone.
 */
package co.eldenor.android.messenger.settings.task;

import android.os.AsyncTask;

import co.eldenor.android.messenger.settings.DataSettingsFragment;
import co.eldenor.android.messenger.settings.MessageAgeHelper;
import co.eldenor.android.messenger.settings.SettingItem;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.api.ClientAccess;
import co.eldenor.android.sdk.model.api.PolicyStatementModel;
import co.eldenor.android.sdk.worker.DeleteAgedMessagesWorker;

import java.lang.ref.WeakReference;
import java.util.List;

public class UpdateDataSettingsTask extends AsyncTask<Void, Void, Void> {
    private SdkContext mSdkContext;
    private WeakReference<DataSettingsFragment> mFragmentRef;
    private PolicyStatementModel mPolicyStatementModel;
    private Long mSavedMessageAge;

    public UpdateDataSettingsTask(SdkContext sdkContext, DataSettingsFragment fragment) {
        this.mSdkContext = sdkContext;
        this.mFragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public Void doInBackground(Void... unused) {
        ClientAccess clientAccess = EldeNorOrm.clientModelAccess();
        mPolicyStatementModel = DeleteAgedMessagesWorker.getPolicyDataAged(mSdkContext.getUserId());
        mSavedMessageAge = clientAccess.getUserMaxAge(mSdkContext.getUserId(), mSdkContext.getClientId());

        return null;
    }

    @Override
    public void onPostExecute(Void unused) {
        super.onPostExecute(unused);

        DataSettingsFragment fragment = mFragmentRef.get();
        if(fragment != null) {
            List<SettingItem> options = fragment.getOptions();
            //set the message retention length subtitle with the current saved length
            String savedRetainAge = MessageAgeHelper.convertSecondsToMonthAndDaysString(mSavedMessageAge);
            StringBuilder retentionLengthString = new StringBuilder();
            // Example: a saved age formatted as X gives "Set: X". With a known policy formatted as
            // Y, this becomes "Set: X", then a tab, a space and a tab, then "Policy length: Y".
            retentionLengthString.append("Set: ").append(savedRetainAge);

            //if there is a policy, also display its age max; an "unknown" one (its parameter is
            //not a number) counts as no policy, as in the retention length dialog
            if(mPolicyStatementModel != null && !"unknown".equals(mPolicyStatementModel.getStatus())) {
                String policyRetainAge = MessageAgeHelper.convertSecondsToMonthAndDaysString(
                        Long.valueOf(mPolicyStatementModel.getParameter()));

                retentionLengthString.append("\t \t")
                        .append("Policy length: ").append(policyRetainAge);
            }
            // The retention item is expected at index 2. With fewer than three items or a null
            // entry the text is skipped, but the adapter is still refreshed.
            if(options.size() >= 3 && options.get(2) != null) {
                options.get(2).setValue(retentionLengthString.toString());
            }
            fragment.refreshAdapter();
        }


    }

}
