/*
 * Loads retention settings off the main thread for the retention length dialog. The background
 * step reads the user's saved maximum age and the aged-message policy. The main-thread step hands
 * both to the dialog. The dialog is held weakly, so a closed dialog can be collected and the
 * results are then dropped. mLoadedAge is written in doInBackground and read in onPostExecute,
 * which AsyncTask runs afterwards.
 */
package co.eldenor.android.messenger.settings.task;

import android.os.AsyncTask;

import co.eldenor.android.messenger.settings.dialog.MessageRetentionLengthDialog;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.PolicyStatementModel;
import co.eldenor.android.sdk.worker.DeleteAgedMessagesWorker;

import java.lang.ref.WeakReference;

public class GetPolicyTask extends AsyncTask<Void, Void, PolicyStatementModel> {
    private WeakReference<MessageRetentionLengthDialog> mDialogRef;
    private SdkContext mSdkContext;
    private Long mLoadedAge;

    public GetPolicyTask(SdkContext sdkContext, MessageRetentionLengthDialog dialog) {
        this.mDialogRef = new WeakReference<>(dialog);
        this.mSdkContext = sdkContext;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        mDialogRef.get().showSpinner();
    }

    @Override
    public PolicyStatementModel doInBackground(Void... unused) {
        // The saved age goes into a field rather than the return value, since the task's result
        // type carries only the policy.
        mLoadedAge = EldeNorOrm.clientModelAccess().getUserMaxAge(mSdkContext.getUserId(),
                mSdkContext.getClientId());
        return DeleteAgedMessagesWorker.getPolicyDataAged(mSdkContext.getUserId());
    }

    @Override
    public void onPostExecute(PolicyStatementModel policyStatementModel) {

        MessageRetentionLengthDialog dialog = mDialogRef.get();
        if(dialog != null) {
            dialog.setPrevMaxAge(mLoadedAge);
            //set the policy length, or -1 if there is no policy
            dialog.hideSpinnerAndSetPolicyLength(
                    policyStatementModel == null || policyStatementModel.getStatus().equals("unknown")
                            ? -1 : Long.parseLong(policyStatementModel.getParameter()));

        }
    }
}
