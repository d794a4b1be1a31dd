/*
 * Creates a contact for the active user and reports the outcome twice: to the caller's callback
 * and as a ContactAddEvent on the application event bus. The static execute factory builds and
 * starts the task. doInBackground records any failure with setException. onPostExecute turns the
 * result into the event, then hands off to the base class, which runs the callback first and posts
 * the event afterwards.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.event.ContactAddEvent;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.android.sdk.operation.ContactOperations;

/**
 * AsyncTask responsible for adding a contact.
 */
public final class AddContactOperation extends BaseOperation<ContactModel> {

  private static final String TAG = AddContactOperation.class.getName();

  private final ContactModel mContact;

  private AddContactOperation(MainApplication context, ContactModel contact,
      OperationCallback callback) {
    super(context, callback);

    // Setup members
    mContact = contact;
  }

  public static AddContactOperation execute(MainApplication context, ContactModel contact,
      OperationCallback callback) {
    AddContactOperation task = new AddContactOperation(context, contact, callback);
    task.execute();
    return task;
  }

  @Override
  public ContactModel doInBackground(String... params) {
    try {
      // Create contact
      return ContactOperations
          .create(MainApplication.getActiveUserContext(), mContact);
    } catch (Exception e) {
      // A failed create is logged and stored rather than rethrown, so the result becomes null and
      // the exception reaches both the callback and the event.
      Log.e(TAG, "Failed to create contact", e);
      setException(e);
    }

    return null;
  }

  /**
   * The event has to be set before the base call, because the base method posts it. For a failed
   * create the result is null, so the event carries contact id -1 together with the stored
   * exception.
   */
  @Override
  public void onPostExecute(ContactModel result) {
    // Get the id of the newly created contact
    long contactId = result != null ? result.getLocalId().longValue() : -1;

    // Post event
    setEventToPost(new ContactAddEvent(contactId, mContact.getUser().getId(), getException()));

    // Call base method
    super.onPostExecute(result);
  }
}
