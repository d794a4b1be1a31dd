/*
 * Finds conference calls that became active in the last 30 seconds and still need the user's
 * attention, turns them into IncomingCallEvents and posts them together as one RecentCallsEvent on
 * the SDK event bus. doInBackground runs three steps in order: it queries recent active calls,
 * drops calls already dealt with, then builds an event for each remaining call. The call id given
 * to the constructor marks a call the user already answered, so that call is never announced
 * again.
 */
package co.eldenor.android.messenger.tasks;

import android.os.AsyncTask;

import co.eldenor.android.messenger.event.RecentCallsEvent;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.api.ConferenceCallerAccess;
import co.eldenor.android.sdk.event.IncomingCallEvent;
import co.eldenor.android.sdk.event.SdkEventBus;
import co.eldenor.android.sdk.model.api.ClientModel;
import co.eldenor.android.sdk.model.api.ConferenceCallModel;
import co.eldenor.android.sdk.model.api.ConferenceUserModel;
import co.eldenor.android.sdk.prefs.SdkContextPrefs;
import co.eldenor.android.sdk.sync_handler.ConferenceCallSyncHandler;
import co.eldenor.client.api.ApiEntity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CheckForRecentIncomingCallsTask extends AsyncTask<Void, Void, RecentCallsEvent> {

  /**
   * Local id of the call the user has answered. When it is null, no call is skipped on this basis.
   */
  private Long mAnsweredCallId;

  public CheckForRecentIncomingCallsTask(Long answeredCallId) {
    mAnsweredCallId = answeredCallId;
  }

  @Override
  public RecentCallsEvent doInBackground(Void... voids) {
    SdkContext sdkContext = MainApplication.getActiveUserContext();
    if (sdkContext!= null) {
      List<ConferenceCallModel> callsInTheLast30 = checkForActiveCallsInTheLast30Sec(sdkContext);
      List<ConferenceCallModel> activeCalls =
          filterOutCallsThatHaveBeenAddressed(sdkContext, callsInTheLast30);
      List<IncomingCallEvent> incomingCalls = getIncomingCallEvents(sdkContext, activeCalls);
      return new RecentCallsEvent(incomingCalls);
    }
    // With no active user no event is built, and onPostExecute then posts nothing.
    return null;
  }


  @Override
  public void onPostExecute(RecentCallsEvent calls) {
    if (calls!= null){
      SdkEventBus.getInstance().post(calls);
    }
  }

  /**
   * A call is kept only if none of four checks matches: the user started it, it is the answered
   * call, a caller row exists for this client, or it was answered on another client. If the user's
   * own conference record is missing, the result is empty, so nothing is announced.
   */
  private List<ConferenceCallModel> filterOutCallsThatHaveBeenAddressed(
      SdkContext context, List<ConferenceCallModel> calls) {
    List<ConferenceCallModel> filteredCalls = new ArrayList<>();
    ConferenceCallerAccess callerAccess = EldeNorOrm.conferenceCallerModelAccess();
    ApiEntity self = getConferenceUserSelf(context);
    ClientModel client = EldeNorOrm.clientModelAccess().get(context.getUserId(),
        context.getClientId(), false, false);

    if (self == null) {
      return filteredCalls;
    }

    for (ConferenceCallModel call : calls) {
      // Calls the user placed are never treated as incoming.
      if (call.getStartedBy().getId().equals(self.getId())) {
        continue;
      } else if (mAnsweredCallId != null && mAnsweredCallId.equals(call.getLocalId())) {
        continue;

        // filters out out-going call to group and ones that are answered on other clients
      } else if (callerAccess.doesCallerExistForCall(
          context.getUserId(), client.getLocalId(), call.getLocalId())) {
        continue;
      } else if (callerAccess.hasCallerAnsweredOnOtherClient(context.getUserId(), call.getLocalId())){
        continue;
      }

      filteredCalls.add(call);
    }
    return filteredCalls;
  }

  public ConferenceUserModel getConferenceUserSelf(SdkContext sdkContext) {
    String provider = SdkContextPrefs.getInstance().getProviderPref(sdkContext.getUserId());
    return EldeNorOrm.conferenceUserModelAccess().getConferenceUserSelf(
        sdkContext.getUserId(), provider, sdkContext.getSelfUserId());
  }


  private List<IncomingCallEvent> getIncomingCallEvents(
      SdkContext sdkContext, List<ConferenceCallModel> activeRecentCalls) {
    List<IncomingCallEvent> incomingCalls = new ArrayList<>();
    // A missing own record yields an empty list, so the posted event then holds no calls.
    ApiEntity self = getConferenceUser(sdkContext);
    if (self == null) {
      return incomingCalls;
    }
    for (ConferenceCallModel call : activeRecentCalls) {
      IncomingCallEvent incomingCall =
          ConferenceCallSyncHandler.getIncomingCallEvent(sdkContext.getUserId(), self.getId(), call.getLocalId());
      // Calls for which no event can be built are left out rather than added as null.
      if (incomingCall != null) {
        incomingCalls.add(incomingCall);
      }
    }
    return incomingCalls;
  }


  /**
   * Performs the same lookup as getConferenceUserSelf: the provider pref for this user selects
   * which own conference record is read.
   */
  private ConferenceUserModel getConferenceUser(SdkContext sdkContext) {
    String provider = SdkContextPrefs.getInstance().getProviderPref(sdkContext.getUserId());
    return EldeNorOrm.conferenceUserModelAccess().getConferenceUserSelf(
        sdkContext.getUserId(), provider, sdkContext.getSelfUserId());
  }

  /**
   * The cutoff is now minus 30 seconds, so a task run at t = 100 s asks for calls active since t =
   * 70 s.
   */
  private List<ConferenceCallModel> checkForActiveCallsInTheLast30Sec(SdkContext sdkContext) {
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.SECOND, -30);
    return EldeNorOrm.conferenceCallModelAccess().getActiveCallsSince(sdkContext, calendar);
  }
}
