/*
 * Shows a list of selectable user statuses in a plain dialog and sends the chosen one as a profile
 * update. The constructor builds the dialog and its list before it sets up the click listener, so
 * setupView must run first. A click reads the status text from the tapped row and sends a
 * UserModel with the user's ref, id and new status through UpdateUserProfileOperation. When the
 * operation finishes it reports through onException or onSet, then closes both the progress dialog
 * and the status dialog.
 */
package co.eldenor.android.messenger.avatar;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import co.eldenor.android.messenger.common.dialog.AbstractCallbackDialog;
import co.eldenor.android.messenger.common.dialog.DialogCallback;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.UpdateUserProfileOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.UserModel;
import co.eldenor.client.api.ApiUser;
import co.eldenor.messenger.R;

import java.util.ArrayList;
import java.util.List;

public class ChangeStatusDialog extends AbstractCallbackDialog<Dialog> {
    private static final String TAG = ChangeStatusDialog.class.getName();

    private final SdkContext mSdkContext;
    private final String mCurrentStatus;

    private Dialog mDialog;
    private ListView mStatusList;

    private ProgressDialog mProgress;

    public ChangeStatusDialog(Context context, SdkContext sdkContext, String currentStatus, DialogCallback callback) {
        super(context, callback);
        this.mSdkContext = sdkContext;
        this.mCurrentStatus = currentStatus;

        setupView();
        setupListeners();
    }

    private void setupView() {
        mDialog = new Dialog(getContext());
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_change_status);
        setupStatusList();
    }

    private void setupStatusList() {
        mStatusList = (ListView) mDialog.findViewById(R.id.dialog_change_status_list);
        if (mStatusList != null) {
            List<AvatarStatusItem> statusItems = new ArrayList<>();
            for (ApiUser.Status status : ApiUser.Status.values()) {

                // Custom and offline are left out, so each other ApiUser.Status value becomes one
                // row, in enum order.
                if (status == ApiUser.Status.STATUS_CUSTOM || status == ApiUser.Status.STATUS_OFFLINE)
                    continue;

                // The row whose status matches mCurrentStatus by its toString form is marked
                // selected; if nothing matches, no row is selected.
                boolean selected = status.toString().equals(mCurrentStatus) ? true : false;

                statusItems.add(new AvatarStatusItem(status, AvatarBinder.getStatusColor(status.toString()), selected));
            }

            AvatarStatusAdapter avatarStatusAdapter = new AvatarStatusAdapter(getContext(), statusItems);
            mStatusList.setAdapter(avatarStatusAdapter);
        }
    }

    @Override
    public void setupListeners() {
        super.setupListeners();
        mStatusList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                changeStatus(view);
            }
        });
    }

    private void changeStatus(View view) {
        TextView tv = (TextView) view.findViewById(R.id.my_status_text_view);
        // The status comes from the row's text in lower case, not from the adapter position, so
        // the value sent is whatever that row displays.
        final String newStatus = tv == null ? null : tv.getText().toString().toLowerCase();

        if (newStatus == null) {
            Log.w(TAG, "Failed to extract new status from view, unable to change user status");
            return;
        }

        final UserModel updateUserModel = new UserModel();
        // The ref is looked up in the local user store by the account's user id and self user id,
        // while the id set on the model is the SDK user id.
        updateUserModel.setRef(EldeNorOrm.userModelAccess().getRef(mSdkContext.getUserId(), mSdkContext.getSelfUserId()));
        updateUserModel.setId(mSdkContext.getUserId());
        updateUserModel.setStatus(newStatus);

        // Register parent dialog ui context in case we get destroyed
        UpdateUserProfileOperation.execute(MainApplication.getAppContext(), updateUserModel, new OperationCallback() {
            @Override
            public void onPreExecute() {
                mProgress = ProgressDialog.show(getContext(), null, "Changing status...", true);
            }

            @Override
            public void onPostExecute(Object result, Exception e) {
                // An exception takes priority; otherwise the callback receives the new status
                // string.
                if (e != null)
                    onException(e);
                else
                    onSet(newStatus);

                if (mProgress != null)
                    mProgress.dismiss();
                // The status dialog closes on both success and failure.
                mDialog.dismiss();
            }
        }).registerFor(this);
    }

    @Override
    public Dialog getDialog() {
        return mDialog;
    }
}
