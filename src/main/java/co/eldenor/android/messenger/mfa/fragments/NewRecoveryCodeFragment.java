/*
 * Shows a newly issued recovery code, spaced one character apart, and lets Continue resume login
 * with the user context already held by MainApplication. It hides the toolbar's Up arrow and home
 * icon, and its Cancel button does nothing.
 */
package co.eldenor.android.messenger.mfa.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.messenger.R;

public class NewRecoveryCodeFragment extends BaseMFAFragment {

    /**
     * Argument key for the code passed to newInstance.
     */
    private static final String ARGS_NEW_RECOVERY_CODE = "new_recovery_code";

    @BindView(R.id.new_recovery_code)
    TextView mNewRecoveryCodeTV;

    public NewRecoveryCodeFragment() {
        // Required empty public constructor
    }

    @Override
    public void startLoginOperations() {
        // Uses the context stored on the application rather than running a new operation, so it
        // relies on an earlier step having set it.
        checkOrgEnrollmentAndStartNextActivity(MainApplication.getActiveUserContext());
    }

    @Override
    public void cancelLoginOperations() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Done in onCreate, once the host activity is attached.
        hideUpNavigation();
    }

    private void hideUpNavigation() {

        // Skipped for hosts that are not an AppCompatActivity.
        if (getActivity() instanceof AppCompatActivity) {
            ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            supportActionBar.setDisplayHomeAsUpEnabled(false);
            supportActionBar.setDisplayShowHomeEnabled(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ButterKnife.bind(this, view);
        String recoveryCode = getArguments().getString(ARGS_NEW_RECOVERY_CODE);
        mNewRecoveryCodeTV.setText(createSpacedText(recoveryCode));
    }

    /**
     * Joins the characters with single spaces. For example, "AB12" splits into A, B, 1 and 2, then
     * becomes "A B 1 2" once the trailing space is trimmed. A null gives an empty string.
     */
    private String createSpacedText(String text) {

        StringBuilder stringBuilder = new StringBuilder();
        if (text != null) {
            String[] textInSameCharacters = text.split("");

            for (String character : textInSameCharacters) {
                stringBuilder.append(character).append(" ");
            }
        }
        return stringBuilder.toString().trim();
    }

    public static NewRecoveryCodeFragment newInstance(String newRecoveryCode) {

        Bundle bundle = new Bundle();
        bundle.putString(ARGS_NEW_RECOVERY_CODE, newRecoveryCode);

        NewRecoveryCodeFragment fragment = new NewRecoveryCodeFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public int getFragmentView() {
        return R.layout.mfa_new_recovery_code_fragment;
    }
}
