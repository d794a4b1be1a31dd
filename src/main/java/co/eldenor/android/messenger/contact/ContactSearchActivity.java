/*
 * Lets the user search for people and add one of them as a contact. Typed text goes to the
 * inherited searchContacts, and the list shows results through the adapter passed to setAdapter.
 * Tapping a result whose contact id is zero and that carries a contact opens a confirmation
 * dialog. Confirming runs AddContactOperation, which shows the progress bar while it runs, then
 * either toasts the error or toasts success and closes the activity.
 */
package co.eldenor.android.messenger.contact;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.common.component.BasicSearchBar;
import co.eldenor.android.messenger.conversation.adapters.ContactSearchListAdapter;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.AddContactOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.utils.ToastUtils;

import co.eldenor.android.messenger.R;

/**
 * Activity to allow searching for a new contact by name.
 */
public class ContactSearchActivity extends AbstractContactSearchActivity {

  /**
   * The search bar id comes from co.eldenor.android.messenger.R while the other ids use the app's R, so
   * both must resolve to the same layout.
   */
  @BindView(R.id.search_bar)
  BasicSearchBar mSearchBar;

  @BindView(co.eldenor.messenger.R.id.contacts)
  ListView mContactList;

  @BindView(co.eldenor.messenger.R.id.progress_bar)
  ProgressBar mProgressBar;

  /**
   * Kept so the item click listener can look up the tapped row; it must be set before the first
   * click.
   */
  private ContactSearchListAdapter mAdapter;

  @Override
  public void setAdapter(ContactSearchListAdapter adapter) {
    mAdapter = adapter;
    // The adapter can arrive before the list has been bound. In that case it is only stored here
    // and is not attached to the ListView by this method.
    if (mContactList != null) {
      mContactList.setAdapter(adapter);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(co.eldenor.messenger.R.layout.activity_contact_search);
    // Binding must follow setContentView, because the views it looks up exist only once the layout
    // is inflated. It must also precede the listener setup, which dereferences those views.
    ButterKnife.bind(this);

    setupActionBar(3);
    setupListeners();
    setFlags(2);

    mSearchBar.setHint(getResources().getString(co.eldenor.messenger.R.string.search_by_first_last_or_full_name));
    mSearchBar.requestFocus();
  }

  private void setupListeners() {
    mSearchBar.setOnSearchTextChangedListener(new BasicSearchBar.OnSearchTextChangedListener() {
      @Override
      public void onSearchTextChanged(String query) {
        searchContacts(query);
      }
    });
    mContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ContactItem contact = (ContactItem) mAdapter.getItem(position);
        // Rows with no item or with a negative contact id are ignored.
        if (contact != null && contact.getContactId() >= 0) {
          selectContact(contact);
        }
      }
    });
  }

  private void selectContact(final ContactItem contactItem) {
    // Only a result with id zero and a non-null contact prompts to add. For example, id 0 with a
    // contact opens the dialog, while id 7 passes the click filter but does nothing here.
    if (contactItem.getContactId() == 0 && contactItem.getContact() != null) {
      hideSoftKeyboard();
      new AlertDialog.Builder(this)
          .setTitle("Add Contact")
          .setMessage("Would you like to add " + contactItem.getDisplayName() + " to your contacts?")
          .setPositiveButton("Add", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              createContact(contactItem);
            }
          })
          .setNegativeButton("Cancel", null)
          .show();
    }
  }

  private void createContact(ContactItem contactItem) {
    AddContactOperation.execute(MainApplication.getAppContext(), contactItem.getContact(), new OperationCallback() {
          @Override
          public void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
          }

          @Override
          public void onPostExecute(Object data, Exception error) {
            // The progress bar is hidden on both outcomes before the result is handled.
            mProgressBar.setVisibility(View.GONE);
            if (error != null) {
              ToastUtils.showExceptionToast(getApplicationContext(), error);
            } else {
              ToastUtils.showShortToast(getApplicationContext(), getApplicationContext()
                  .getResources()
                  .getString(co.eldenor.messenger.R.string.new_contact_added));
              // The activity closes only on success; on error it stays open.
              finish();
            }
          }
        })
        .setOwner(ContactSearchActivity.this);
  }
}
