/*
 * Sets the expiration date of one message for the active user on a worker thread. Failures are
 * only logged, and nothing is returned or posted.
 */
package co.eldenor.android.messenger.tasks;

import android.os.AsyncTask;
import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.util.ExpireMessageHelper;

import java.util.Date;

public class SetMessageExpirationTask extends AsyncTask<Void, Void, Void> {
  private static final String TAG = SetMessageExpirationTask.class.getSimpleName();

  private Date mMessageExpirationDate;
  private Long mMessageId;

  public SetMessageExpirationTask(Date messageExpirationDate, Long messageId) {
    mMessageExpirationDate = messageExpirationDate;
    mMessageId = messageId;
  }

  @Override
  public Void doInBackground(Void... v) {

    try {
      ExpireMessageHelper.setMessageExpiration(MainApplication.getActiveUserContext(), mMessageId, mMessageExpirationDate);
    }
    catch (Exception e) {
      // String.valueOf turns a null message into the text "null", so Log.e always gets a string.
      Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
    return null;
  }
}
