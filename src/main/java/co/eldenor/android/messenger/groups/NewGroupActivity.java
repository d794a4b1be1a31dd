/*
 * Screen for creating a group: the user types a name and picks contacts that appear as chips, and
 * the contact list is searched with the chip holder's text. The create button shows only while
 * there is a name and at least one chip; createGroup validates again and, on success, returns the
 * new group's id under EXTRA_NEW_GROUP_ID and finishes. setAdapter, shouldFilterContact and
 * addChip override hooks of AbstractContactSelectActivity, and the name watcher is attached only
 * between onResume and onPause.
 */
package co.eldenor.android.messenger.groups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.common.component.SimpleTextWatcher;
import co.eldenor.android.messenger.contact.AbstractContactSelectActivity;
import co.eldenor.android.messenger.contact.ContactItem;
import co.eldenor.android.messenger.contact.chip.ChipDetails;
import co.eldenor.android.messenger.contact.chip.ChipHolder;
import co.eldenor.android.messenger.contact.chip.ContactChipDetails;
import co.eldenor.android.messenger.conversation.adapters.ContactSearchListAdapter;
import co.eldenor.android.messenger.operation.CreateGroupOperation;
import co.eldenor.android.messenger.operation.callback.CreateOperationCallback;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

import com.getbase.floatingactionbutton.FloatingActionButton;

import java.util.List;

public class NewGroupActivity extends AbstractContactSelectActivity {

    /**
     * Key for the created group's id in the result intent; the value is -1 if the creation
     * callback never reported an id.
     */
    public static final String EXTRA_NEW_GROUP_ID = "new_group_id";

    @BindView(R.id.chip_holder) ChipHolder mChipHolder;
    @BindView(R.id.group_name_edittext) EditText mGroupName;
    @BindView(R.id.contact_list_view) ListView mContactList;
    @BindView(R.id.fab_create_group) FloatingActionButton mCreateButton;

    private TextWatcher mNameFieldWatcher;
    private ContactSearchListAdapter mAdapter;

    /**
     * Set by onPostCreate before onPostExecute reads it into the result.
     */
    private long mNewGroupId = -1L;

    @Override
    public void setAdapter(ContactSearchListAdapter adapter) {
        mAdapter = adapter;
        // The list may not be bound yet; the adapter is still kept for item clicks.
        if (mContactList != null) {
            mContactList.setAdapter(mAdapter);
        }
    }

    @Override
    public boolean shouldFilterContact(ContactItem contact) {
        // Hides contacts already chosen by checking a probe chip with the contact's id and an
        // empty label against the holder; returns false while the holder is not bound.
        return mChipHolder != null && mChipHolder.containsChip(new ContactChipDetails(contact.getContactId(), ""));
    }

    @Override
    public void addChip(ChipDetails details) {
        if (mChipHolder != null) {
            mChipHolder.addChip(details);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_group);

        ButterKnife.bind(this);

        setupActionBar(3);
        // Must follow ButterKnife.bind, since it uses the bound views without null checks.
        setupListeners();
        setFlags(4);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The watcher is created once in setupListeners during onCreate and is attached only while
        // resumed.
        if (mGroupName != null && mNameFieldWatcher != null) {
            mGroupName.addTextChangedListener(mNameFieldWatcher);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mGroupName != null && mNameFieldWatcher != null) {
            mGroupName.removeTextChangedListener(mNameFieldWatcher);
        }

        // Hide the soft keyboard
        InputMethodManager imm;
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mGroupName.getWindowToken(), 0);
    }

    private void setupListeners() {
        mContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mAdapter != null && mChipHolder != null) {
                    // position indexes the adapter's current items; the chip holder's search text
                    // is passed along with the chosen contact.
                    final ContactItem ci = (ContactItem) mAdapter.getItem(position);
                    selectContact(ci, mChipHolder.getSearchText());
                }
            }
        });

        mChipHolder.setOnChangeListener(new ChipHolder.OnChangeListener() {
            @Override
            public void onSearchTextChanged(String newVal) {
                searchContacts(newVal);
            }

            @Override
            public void onChipAdded(ChipDetails details) {
                updateFabVisibility();
            }

            @Override
            public void onChipRemoved(ChipDetails details) {
                // Re-running the search after a removal lets that contact appear in the results
                // again.
                updateFabVisibility();
                if (mChipHolder != null) {
                    searchContacts(mChipHolder.getSearchText());
                }
            }
        });

        mCreateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current name and chips go to createGroup, which checks them again.
                if (mGroupName != null && mChipHolder != null) {
                    createGroup(mGroupName.getText().toString(), mChipHolder.getChipDetails());
                }
            }
        });

        // Only created here; onResume attaches it.
        if (mNameFieldWatcher == null) {
            mNameFieldWatcher = new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    updateFabVisibility();
                }
            };
        }
    }

    private void updateFabVisibility() {
        if (mCreateButton != null && mGroupName != null && mChipHolder != null) {
            // Example: name Team with no chips keeps the button hidden, and adding one chip shows
            // it; a name of only spaces also counts, but createGroup then rejects it.
            boolean okToShow = mGroupName.getText().length() > 0 && mChipHolder.getChipCount() > 0;
            mCreateButton.setVisibility(okToShow ? View.VISIBLE : View.GONE);
        }
    }

    private void createGroup(String groupName, List<ChipDetails> selectedContacts) {
        // Only the first failing rule is reported, because the checks form an else-if chain.
        String errorMessage = "";
        if (StringUtils.isBlank(groupName)) {
            errorMessage += "\n- Please give this group a name";
        } else if (CollectionUtils.isEmpty(selectedContacts)) {
            errorMessage += "\n- At least one other group member must be added";
        } else if (selectedContacts.size() + 1 > 50) {
            errorMessage += "\n- New groups may have at most 50 members";
        }

        if (!StringUtils.isBlank(errorMessage)) {
            errorMessage = "Please correct the following errors: " + errorMessage;
            showLongToast(errorMessage);
        } else {
            // The name is trimmed before sending, so " Team " becomes "Team".
            CreateGroupOperation.execute(groupName.trim(), selectedContacts, new CreateOperationCallback() {
                @Override
                public void onPreExecute() {
                    showProgress(getString(R.string.creating_group));
                }

                @Override
                public void onPostCreate(long createdId) {
                    mNewGroupId = createdId;
                }

                @Override
                public void onPostExecute(Object result, Exception exception) {
                    hideProgress();

                    if (exception != null) {
                        showException(exception);
                    } else {

                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_NEW_GROUP_ID, mNewGroupId);

                        // When hosted inside a parent activity, the result is set on the parent.
                        if (getParent() == null) {
                            setResult(Activity.RESULT_OK, intent);
                        } else {
                            getParent().setResult(Activity.RESULT_OK, intent);
                        }

                        finish();
                    }
                }
            }).registerFor(this);
        }
    }
}
