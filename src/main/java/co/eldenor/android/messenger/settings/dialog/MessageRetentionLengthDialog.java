/*
 * Shows a single-choice list of retention lengths inside an AlertDialog. onCreateDialog builds a
 * FrameLayout holding a ProgressBar and a ListView, then starts GetPolicyTask with this fragment.
 * hideSpinnerAndSetPolicyLength fills mOfferedLengths and the matching labels, and swaps the
 * spinner for the list. A tap saves the length at the same position, and showSpinner covers the
 * list while SaveClientMaxAgeOperation runs. mPrevMaxAge must be set before the list is filled for
 * the right row to be checked.
 */
package co.eldenor.android.messenger.settings.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.settings.MessageAgeHelper;
import co.eldenor.android.messenger.settings.operation.SaveClientMaxAgeOperation;
import co.eldenor.android.messenger.settings.task.GetPolicyTask;
import co.eldenor.android.messenger.utils.ToastUtils;
import co.eldenor.android.sdk.context.SdkContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick how long messages are kept on this client. While GetPolicyTask loads the
 * saved age and any aged-message policy a spinner is shown; then only the lengths the policy
 * allows are offered. The choice is saved with SaveClientMaxAgeOperation.
 */
public class MessageRetentionLengthDialog extends AppCompatDialogFragment {

    /**
     * Told after a new length has been saved.
     */
    public interface OnAgeSelectedListener {
        void onAgeSelected();
    }

    /**
     * Lengths offered, in seconds; 0 keeps messages forever.
     */
    private static final long[] LENGTHS_SECONDS = {
            0,
            MessageAgeHelper.SECONDS_PER_DAY,
            7 * MessageAgeHelper.SECONDS_PER_DAY,
            MessageAgeHelper.SECONDS_PER_MONTH,
            3 * MessageAgeHelper.SECONDS_PER_MONTH,
            6 * MessageAgeHelper.SECONDS_PER_MONTH,
            12 * MessageAgeHelper.SECONDS_PER_MONTH,
    };

    private OnAgeSelectedListener mOnAgeSelectedListener;
    private Long mPrevMaxAge;
    /**
     * Positions here match the list rows one to one, which is how a tapped row is turned into a
     * length.
     */
    private final List<Long> mOfferedLengths = new ArrayList<>();
    private ProgressBar mSpinner;
    private ListView mLengthList;

    public void setOnAgeSelectedListener(OnAgeSelectedListener listener) {
        mOnAgeSelectedListener = listener;
    }

    public void setPrevMaxAge(Long prevMaxAge) {
        mPrevMaxAge = prevMaxAge;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FrameLayout container = new FrameLayout(getActivity());
        mSpinner = new ProgressBar(getActivity());
        mLengthList = new ListView(getActivity());
        // Single-choice mode is what lets the previously saved length show as checked.
        mLengthList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        container.addView(mSpinner, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER));
        container.addView(mLengthList);

        mLengthList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap saves straight away; the dialog has no OK button.
                saveMaxAge(mOfferedLengths.get(position));
            }
        });

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle("Message retention length")
                .setView(container)
                .setNegativeButton("Cancel", null)
                .create();

        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (sdkContext != null) {
            new GetPolicyTask(sdkContext, this).execute();
        } else {
            // With no active user, the full preset list is shown, as if there were no policy.
            hideSpinnerAndSetPolicyLength(-1);
        }
        return dialog;
    }

    public void showSpinner() {
        // The views exist only after onCreateDialog, so earlier calls are ignored.
        if (mSpinner != null) {
            mSpinner.setVisibility(View.VISIBLE);
            mLengthList.setVisibility(View.GONE);
        }
    }

    /**
     * With a policy (any value but -1), "Forever" and lengths above the policy are left out, and
     * the policy length itself is offered when it is not one of the presets.
     */
    public void hideSpinnerAndSetPolicyLength(long policyLength) {
        // The policy can arrive after the dialog was closed or the fragment detached. In that case
        // nothing is touched.
        if (mSpinner == null || getActivity() == null) {
            return;
        }
        mOfferedLengths.clear();
        boolean hasPolicy = policyLength != -1;
        for (long length : LENGTHS_SECONDS) {
            // Presets must be strictly below the policy, so a preset equal to it is skipped here
            // and appears only once, from the add below. Example: a 45-day policy (3,888,000)
            // keeps 1 day, 7 days and 1 month, then adds 3,888,000, shown as "1 month 15 days".
            if (!hasPolicy || (length > 0 && length < policyLength)) {
                mOfferedLengths.add(length);
            }
        }
        if (hasPolicy) {
            // The policy length is always added last, as the longest choice.
            mOfferedLengths.add(policyLength);
        }

        List<String> labels = new ArrayList<>();
        for (Long length : mOfferedLengths) {
            labels.add(MessageAgeHelper.convertSecondsToMonthAndDaysString(length));
        }
        mLengthList.setAdapter(new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_single_choice, labels));

        // A null previous age is treated as 0, meaning forever. Under a policy, 0 is not offered,
        // so in that case no row is checked.
        long prevAge = mPrevMaxAge == null ? 0 : mPrevMaxAge;
        int checked = mOfferedLengths.indexOf(prevAge);
        if (checked >= 0) {
            mLengthList.setItemChecked(checked, true);
        }

        mSpinner.setVisibility(View.GONE);
        mLengthList.setVisibility(View.VISIBLE);
    }

    private void saveMaxAge(long maxAge) {
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        // Without an active user, the dialog closes without saving.
        if (sdkContext == null) {
            dismiss();
            return;
        }
        // The listener is captured now, so a later setOnAgeSelectedListener call does not change
        // who is told about this save.
        final OnAgeSelectedListener listener = mOnAgeSelectedListener;
        new SaveClientMaxAgeOperation(MainApplication.getAppContext(), sdkContext, maxAge,
                new OperationCallback<Boolean>() {
                    @Override
                    public void onPreExecute() {
                        showSpinner();
                    }

                    @Override
                    public void onPostExecute(Boolean saved, Exception e) {
                        if (e != null) {
                            // The application context is used, so the toast can still be shown
                            // after the fragment is gone.
                            ToastUtils.showExceptionToast(MainApplication.getAppContext(), e);
                        } else if (listener != null) {
                            // The listener hears only of a save that ended without an exception.
                            listener.onAgeSelected();
                        }
                        // The callback may arrive after the fragment was removed or its state was
                        // saved. That is why isAdded is checked and dismissAllowingStateLoss is
                        // used.
                        if (isAdded()) {
                            dismissAllowingStateLoss();
                        }
                    }
                }).execute();
    }
}
