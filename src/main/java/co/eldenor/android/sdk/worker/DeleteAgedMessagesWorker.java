/*
 * Deletes messages older than the user's data-age policy or the client's maximum age, then updates
 * the policy status and schedules the next step. doWork calls the synchronized deleteAgedMessages,
 * which loads the policy through getPolicyDataAged and the client limit. With neither it returns;
 * an unparsable policy is saved with status "unknown". Otherwise DataAgeChecker deletes and
 * supplies a count. A positive count marks the policy "enforcing" and starts another run at once;
 * zero marks it "enforced" and updates the alarm.
 */
package co.eldenor.android.sdk.worker;

import android.content.Context;
import android.util.Log;

import co.eldenor.android.sdk.alarm.DeleteAgedMessageAlarmHelper;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.event.PolicyStatementUpdated;
import co.eldenor.android.sdk.management.DataAgeChecker;
import co.eldenor.android.sdk.model.api.PolicyStatementModel;
import co.eldenor.android.sdk.model.local.BaseLocalModel;
import co.eldenor.android.sdk.operation.ManagementOperations;
import co.eldenor.android.sdk.service.SdkServiceLauncher;
import co.eldenor.android.sdk.util.StringUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;

public class DeleteAgedMessagesWorker extends BaseWorker
{
  private static String TAG = DeleteAgedMessagesWorker.class.getSimpleName();
  private SdkContext mSdkContext;
  private Context   mContext;
  private String    mBaseUrl;

  public static String INTENT_EXTRA_BASE_URL = "Base url";

  public DeleteAgedMessagesWorker( Context context, SdkContext sdkContext, String baseUrl)
  {
    mContext    = context;
    mSdkContext = sdkContext;
    mBaseUrl    = baseUrl;
  }

  @Override public void doWork()
  {
    deleteAgedMessages();
  }

  /**
   * Synchronized on this instance, so it only serializes calls on the same worker object.
   */
  private synchronized void deleteAgedMessages()
  {
    try {
      if(mSdkContext == null){
        return;
      }

      int itemsDeleted = 0;

      PolicyStatementModel dataAge = getPolicyDataAged(mSdkContext.getUserId());
      Long clientDataMaxAge = EldeNorOrm.clientModelAccess().getUserMaxAge(mSdkContext.getUserId(),mSdkContext.getClientId());
      // A missing client limit becomes 0, which the later checks treat as no client limit.
      long clientDataMaxAgeMillis  = clientDataMaxAge == null ? 0L : clientDataMaxAge;

      // With neither limit there is nothing to enforce, and no alarm is updated.
      if((dataAge == null) && (clientDataMaxAgeMillis == 0)){
        return;
      }

      if((dataAge != null) && ("unknown".equals(dataAge.getStatus()))){
        // save the unparsable policy with its unknown status and stop
        EldeNorOrm.policyStatementModelAccess().save(mSdkContext.getUserId(), dataAge, true, false, false);
        return;
      }
      // Reached when there is no policy or its parameter parsed as a number.
      itemsDeleted = deleteAgedMessages(dataAge, clientDataMaxAgeMillis);

      handlePolicyUpdate(dataAge,clientDataMaxAgeMillis,itemsDeleted);
      scheduleMoreWork(itemsDeleted);
    }
    catch(Exception e){
      Log.e(TAG, "Exception caught deleting aged out messages", e);
      // Every failure is logged and sent to Crashlytics, so nothing propagates out of doWork.
      FirebaseCrashlytics.getInstance().recordException(e);
    }
  }

  private int deleteAgedMessages(PolicyStatementModel dataAge, long clientDataMaxAgeMillis)
  {
    int itemsDeleted = 0;
    // A null deletion date leaves the count at 0.
    Date deletionDate = DataAgeChecker.deleteAgedOutMessages(mSdkContext, dataAge, clientDataMaxAgeMillis);
    if(deletionDate != null) {
      itemsDeleted += DataAgeChecker.itemsToDeleteCount(mSdkContext.getUserId(), deletionDate);
    }
    return itemsDeleted;
  }

  private void handlePolicyUpdate(PolicyStatementModel dataAge, long clientDataMaxAgeMillis, int itemsDeleted)
  {
    boolean updatePolicy = false;

    if(dataAge != null) {
      long policyAgeMilli = DataAgeChecker.getPolicyAge(dataAge);

      // Example: an enforced 30-day policy with a 7-day client limit returns here with no status
      // change.
      if (("enforced".equals(dataAge.getStatus())) && (policyAgeMilli != -1) && (clientDataMaxAgeMillis != 0) && (clientDataMaxAgeMillis < policyAgeMilli)) {
        // client limit is stricter than the enforced policy; leave the policy as is
        return;
      }

      // Example: status "created" with 0 items becomes "enforced"; any status but "enforcing" with
      // items left becomes "enforcing". Clearing synced flags the change for upload.
      if ((itemsDeleted > 0) && (!"enforcing".equals(dataAge.getStatus()))) {
        // stamp policy as enforcing
        updatePolicy = true;
        dataAge.setStatus("enforcing");
        dataAge.setSynced(false);
      }

      else if ((itemsDeleted <= 0) && (!"enforced".equals(dataAge.getStatus()))) {
        //stamp policy as enforced
        updatePolicy = true;
        dataAge.setStatus("enforced");
        dataAge.setSynced(false);
      }
    }
    if(updatePolicy) {
      // The save and the event both use the literal "base" as their user id.
      doPolicyUpdateAndSync(dataAge,"base");
    }
  }

  /**
   * Saves the policy, posts an event when the save returns a model, reports outstanding
   * violations, and starts device sync for the environment matching the base URL; sync errors,
   * including a missing environment, are only logged.
   */
  private void doPolicyUpdateAndSync(PolicyStatementModel policy,String userId )
  {
    PolicyStatementModel saved = EldeNorOrm.policyStatementModelAccess().save(userId,policy,true,false,false);
    if(saved != null) {
      SdkContext.getEventBus().post(new PolicyStatementUpdated(userId));
    }

    ManagementOperations.reportOutstandingViolations();

    try{
      if(!StringUtils.isBlank(mBaseUrl)){
        BaseLocalModel environment = EldeNorOrm.environmentModelAccess().getByUrl(mBaseUrl);
        SdkServiceLauncher.startDeviceSyncWork(mContext,environment.getLocalId());
      }
    }catch(Exception ex){
      Log.e(TAG,"Failed to perform device sync",ex);
    }
  }

  /**
   * Both branches require an SDK context; a zero count updates the alarm, a positive one starts
   * another run and creates an alarm.
   */
  private void scheduleMoreWork(int itemsDeleted)
  {
    // nothing deleted in this pass: update the alarm for messages that age out later
    if((itemsDeleted <= 0) && (mSdkContext != null)) {
      DeleteAgedMessageAlarmHelper.updateAlarm(mContext, mSdkContext.getUserId(), mSdkContext.getClientId(), mBaseUrl );
    }
    // more to delete: start another batch now
    if((itemsDeleted > 0) && (mSdkContext != null)) {
      SdkServiceLauncher.startDeleteAgedMessagesWork(mContext, mSdkContext.getUserId(), mBaseUrl );
      DeleteAgedMessageAlarmHelper.createDeleteAgedMessageAlarm(mContext, mSdkContext.getUserId(), mBaseUrl,0,0);
    }
  }

  /**
   * Returns null when no policy exists. A parameter that fails Long.parseLong, including a null
   * one, sets status "unknown"; otherwise a blank status becomes "created".
   */
  public static PolicyStatementModel getPolicyDataAged(String userId)
  {
    PolicyStatementModel dataAgePolicy = ManagementOperations.getPolicyDataMaxAge(userId);

    if (dataAgePolicy == null) {
      Log.d(TAG, "Max dataAgePolicy was null");
      return null;
    }
    try {
      Long.parseLong(dataAgePolicy.getParameter());
    } catch (java.lang.NumberFormatException e) {
      Log.w(TAG, "Failed to parse client_max_age_of_messages parameter '" + dataAgePolicy.getParameter() + "' as an integer");
      dataAgePolicy.setStatus("unknown");
      return dataAgePolicy;
      }

    if (StringUtils.isBlank(dataAgePolicy.getStatus())) {
      dataAgePolicy.setStatus("created");
    }
    return dataAgePolicy;
  }
}
