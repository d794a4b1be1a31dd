/*
 * Loads the active user's enrollments that are not yet accepted once in onCreate. That single list
 * backs both the displayed names and the accept loop. Accept walks the list one operation at a
 * time: each callback starts the next index, so requests never overlap. The first failure stops
 * the walk with the error shown and the screen left open. Decline logs out and answers 200
 * whatever the logout returns.
 */
package co.eldenor.android.messenger.signup;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import co.eldenor.android.messenger.common.activity.AbstractAsyncActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.OrgEnrollmentAcceptanceOperation;
import co.eldenor.android.messenger.operation.UserLogoutOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.view.OrgEnrollmentView;
import co.eldenor.messenger.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the organizations the user was enrolled in and not yet accepted (request 100 from
 * MainActivity and BaseLoginActivity). Accept accepts them all and answers RESULT_OK; decline logs
 * the user out and answers 200.
 */
public class OrgEnrollmentConsentActivity extends AbstractAsyncActivity {
    /**
     * This is the 200 that callers test for to learn the user logged out instead of accepting.
     */
    private static final int RESULT_LOGGED_OUT = 200;

    private List<OrgEnrollmentView> mEnrollments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so the mode is already in place while the base class's
        // onCreate runs.
        setActionBarMode(ACTION_BAR_MODE_NONE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_enrollment_consent);

        SdkContext sdkContext = MainApplication.getActiveUserContext();
        // The selection keeps only enrollments not marked accepted.
        mEnrollments = EldeNorOrm.orgEnrollmentViewAccess().getAll(sdkContext.getUserId(), null,
                "accepted != 1", null, null, false);
        // names is built in the same order as mEnrollments, so list position i shows enrollment i.
        List<String> names = new ArrayList<>();
        for (OrgEnrollmentView enrollment : mEnrollments) {
            names.add(enrollment.getOrganizationName());
        }
        ListView listView = (ListView) findViewById(R.id.org_enrollment_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));

        findViewById(R.id.org_enrollment_accept_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                acceptEnrollment(0);
            }
        });
        findViewById(R.id.org_enrollment_decline_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
            }
        });
    }

    /**
     * Accepts the enrollments one after the other, from the given index on.
     */
    private void acceptEnrollment(final int index) {
        // This is the base case. With two enrollments the calls go 0, 1, then 2 ends with
        // RESULT_OK. An empty list finishes on the first tap.
        if (index >= mEnrollments.size()) {
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }

        OrgEnrollmentAcceptanceOperation.execute(getApplicationContext(),
                mEnrollments.get(index).getLocalId(), new OperationCallback() {
                    @Override
                    public void onPreExecute() {
                        showProgressDelayed("Accepting...");
                    }

                    @Override
                    public void onPostExecute(Object result, Exception e) {
                        hideProgress();
                        // The walk stops at the failing index. Tapping accept again restarts at 0
                        // with the same list loaded in onCreate.
                        if (e != null) {
                            showException(e);
                        } else {
                            // The next call is made only from this callback, after the previous
                            // acceptance has returned.
                            acceptEnrollment(index + 1);
                        }
                    }
                }).registerFor(this);
    }

    private void logout() {
        UserLogoutOperation.execute(getApplicationContext(), MainApplication.getActiveUserContext(), 1,
                new OperationCallback() {
                    @Override
                    public void onPreExecute() {
                        showProgressDelayed("Logging out...");
                    }

                    @Override
                    public void onPostExecute(Object result, Exception e) {
                        hideProgress();
                        // RESULT_LOGGED_OUT is set even when e is non-null.
                        setResult(RESULT_LOGGED_OUT);
                        finish();
                    }
                }).registerFor(this);
    }
}
