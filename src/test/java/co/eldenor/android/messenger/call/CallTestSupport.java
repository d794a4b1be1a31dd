/*
 * Chains the steps of a call test. logInWithCalls and conversationWith prepare the accounts. The
 * app is then brought up through openConversation or startMain, and then a call is made: inCall
 * for an outgoing call, or incomingCallFrom, ringingScreenFor and ringingNewUser for an incoming
 * one. Entities for the other account are built as Jackson object nodes, with references written
 * as {"_id": …} objects, and stored directly on the server; onServer reads plain fields and such
 * references alike. syncUntil is the shared wait that keeps pushing. The Telecom side goes through
 * ShadowTelecomManager. The call UI side goes through the React context that ReactContextUtils
 * holds, which callUiListens replaces.
 */
package co.eldenor.android.messenger.call;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.TelecomManager;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.call.activities.IncomingCallActivity;
import co.eldenor.android.messenger.call.connection.EldeNorConnectionService;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.message.fragments.MessageListFragment;
import co.eldenor.android.messenger.push.FcmIntentService;
import co.eldenor.android.sdk.calls.ReactContextUtils;
import co.eldenor.android.sdk.calls.sync.SyncModule;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.ClientModel;
import co.eldenor.android.sdk.model.api.ConferenceUserModel;
import co.eldenor.android.sdk.operation.ConferenceSettingsOperations;
import co.eldenor.android.sdk.prefs.SdkContextPrefs;
import co.eldenor.stub.server.MessengerServer;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowTelecomManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared setup of the call tests: a logged-in user with calls turned on, a conversation with a
 * second account, that account's calls (put on the server as its own device would sync them),
 * pushes that make the app sync, and the parts that can't run here played by the test: Telecom
 * connecting a call, and the call UI (JS) reporting through its Sync module.
 */
public final class CallTestSupport {
    /**
     * Both accounts in a test use this password.
     */
    public static final String PASSWORD = "secret-1";
    /**
     * The same provider is used for the settings, the conference user lookup and every entity put
     * on the server, so they all match.
     */
    public static final String PROVIDER = ClientModel.Provider.JINGLE.toString();

    private CallTestSupport() {
    }

    /**
     * Logs a new account in and turns calls on as the conference settings screen does (provider
     * and conference mode of this client), then waits until the app allows calls.
     */
    public static SdkContext logInWithCalls(String login) throws Exception {
        SdkContext sdk = AppTestSupport.logInNewUser(login, PASSWORD);
        // These two calls change the account's settings. The app enables calls only after it
        // syncs, so pushes are repeated until the call preference reads true.
        ConferenceSettingsOperations.updateProvider(sdk, PROVIDER);
        ConferenceSettingsOperations.updateConferenceMode(sdk, ClientModel.ConferenceMode.AUDIO_VIDEO.toString());
        syncUntil(sdk, "calls turned on",
                () -> SdkContextPrefs.getInstance().getAccountCallFunctionPref(sdk.getUserId()));
        // This keeps the shadow TelecomManager from refusing a call the app places later.
        telecom().setIsOutgoingCallPermitted(true);
        return sdk;
    }

    /** A new account `other`, made a contact of the user, and a conversation of the two. */
    public static long conversationWith(SdkContext sdk, String other) throws Exception {
        AppTestSupport.createUser(other, PASSWORD);
        // The title embeds the other login, so for "bob" it is "Call with bob". The returned value
        // is the local conversation id.
        return AppTestSupport.startConversation("Call with " + other, "hello",
                AppTestSupport.addContact(sdk, other));
    }

    /** Opens the conversation in MainActivity, as a tap on a new-message notification does. */
    public static MainActivity openConversation(long conversationId) throws InterruptedException {
        Intent intent = new Intent(MainActivity.ACTION_CONVERSATION_VIEW);
        intent.putExtra(MainActivity.EXTRA_CONVERSATION_ID, conversationId);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppTestSupport.waitUntil("the conversation", () -> main.getTopFragment() instanceof MessageListFragment);
        return main;
    }

    /**
     * The user starts a call in the conversation ("Start call"), Telecom connects it, and the call
     * UI reports that the user has joined the started call: the app is then in an active call.
     */
    public static MainActivity inCall(SdkContext sdk, long conversationId) throws InterruptedException {
        MainActivity main = openConversation(conversationId);
        // Only the wait matters here: the menu item is triggered once the app has the user's
        // conference user with a server id.
        ownConferenceUser(sdk);
        main.getTopFragment().onOptionsItemSelected(new RoboMenuItem(1));
        // The placed call is held by the shadow until it is allowed. Allowing it makes the
        // connection service create the outgoing connection.
        telecomConnectsOutgoingCall();
        AppTestSupport.waitUntil("the call on the call screen",
                () -> main.getConferenceViewManager().getConferenceView() != null
                        && main.getConferenceViewManager().getConferenceView().getFirstCallPackage() != null);
        CallPackage call = main.getConferenceViewManager().getConferenceView().getFirstCallPackage();
        // The change set carries the started call's id with status started and the own caller's id
        // with status joined, for example
        // {"conference_calls":[{"_id":"c1","status":"started"}],"conference_callers":[{"_id":"u1","status":"joined"}]}.
        // The ids are inserted without escaping.
        callUiSyncs("{\"conference_calls\":[{\"_id\":\"" + call.getConferenceCall().getId()
                + "\",\"status\":\"started\"}],\"conference_callers\":[{\"_id\":\""
                + call.getConferenceCaller().getId() + "\",\"status\":\"joined\"}]}");
        AppTestSupport.waitUntil("the joined call", () -> main.getActivityCallHandler().inActiveCall());
        return main;
    }

    /** The user's own conference user, once the server has it (MainActivity makes it at start). */
    public static ConferenceUserModel ownConferenceUser(SdkContext sdk) throws InterruptedException {
        // A one-element array lets the lambda keep the model it found. The database lookup repeats
        // until a model with a server id exists.
        ConferenceUserModel[] own = new ConferenceUserModel[1];
        AppTestSupport.waitUntil("own conference user", () -> {
            own[0] = EldeNorOrm.conferenceUserModelAccess()
                    .getConferenceUserSelf(sdk.getUserId(), PROVIDER, sdk.getSelfUserId());
            return own[0] != null && own[0].getId() != null;
        });
        return own[0];
    }

    public static String serverId(SdkContext sdk, long conversationId) {
        // This maps the local conversation id to the server's id, which server-side entities use
        // to refer to the conversation.
        return EldeNorOrm.conversationModelAccess().get(sdk.getUserId(), conversationId).getId();
    }

    /** The server's copies of a collection's entities whose `field` is `value`. */
    public static List<ObjectNode> onServer(String collection, String field, String value) {
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode entity : server().entities(collection)) {
            // A field holding an object is compared by its _id, and any other field by its text.
            // So onServer("conference_callers", "user", id) matches an entity containing
            // {"user":{"_id":id}}.
            String text = entity.path(field).isObject() ? entity.path(field).path("_id").asText()
                    : entity.path(field).asText();
            if (value.equals(text)) {
                found.add(entity);
            }
        }
        return found;
    }

    /**
     * The account `other` starts a call in the conversation from its own device: its conference
     * user, the started call and its joined caller, as that device's sync leaves them on the
     * server. Returns the call.
     */
    public static ObjectNode callFrom(String other, String conversationServerId) {
        // The login must already exist on the server; get(0) fails otherwise.
        String userId = onServer("users", "login", other).get(0).get("_id").asText();
        ObjectNode conferenceUser = object();
        conferenceUser.putObject("user").put("_id", userId);
        conferenceUser.put("provider", PROVIDER);
        conferenceUser.put("status", "created");
        // addEntity returns the stored entity with its _id, and that id links the call and the
        // caller to this conference user.
        String conferenceUserId = server().addEntity("conference_users", conferenceUser).get("_id").asText();

        ObjectNode call = object();
        call.put("provider", PROVIDER);
        call.putObject("started_by").put("_id", conferenceUserId);
        call.putObject("conversation").put("_id", conversationServerId);
        call.put("status", "started");
        call.put("started_at", iso(System.currentTimeMillis()));
        // The call is reassigned to the stored copy so that its _id is available for the caller
        // and for the return value.
        call = server().addEntity("conference_calls", call);

        ObjectNode caller = object();
        caller.putObject("call").put("_id", call.get("_id").asText());
        caller.putObject("user").put("_id", conferenceUserId);
        caller.put("status", "joined");
        server().addEntity("conference_callers", caller);
        return call;
    }

    /** The account that started the call ends it: the server marks the call finished. */
    public static void callFinished(ObjectNode call) {
        // The deep copy keeps the call's _id and all other fields and leaves the caller's node
        // unchanged; only status and finished_at differ.
        ObjectNode finished = call.deepCopy();
        finished.put("status", "finished");
        finished.put("finished_at", iso(System.currentTimeMillis()));
        server().addEntity("conference_calls", finished);
    }

    /**
     * Waits for the condition while the server pushes to this device now and then; each push makes
     * the app sync (a push that arrives during a running sync is dropped by the app).
     */
    public static void syncUntil(SdkContext sdk, String what, BooleanSupplier condition) throws InterruptedException {
        // One-element arrays hold state across the lambda's calls. The condition is checked first,
        // so no push is sent once it holds. After that, a push goes out at most once a second and
        // only when the previous push thread has ended. Each push runs on its own thread, so the
        // wait keeps polling while the app syncs.
        long[] lastPush = {0};
        Thread[] pushing = {null};
        AppTestSupport.waitUntil(what, () -> {
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() - lastPush[0] > 1000 && (pushing[0] == null || !pushing[0].isAlive())) {
                lastPush[0] = System.currentTimeMillis();
                // A new service instance handles each push. The message carries the device id
                // under ed_id and the user id under eu_id.
                FcmIntentService service = Robolectric.buildService(FcmIntentService.class).create().get();
                RemoteMessage push = new RemoteMessage.Builder("app").addData("ed_id", sdk.getDeviceId())
                        .addData("eu_id", sdk.getUserId()).build();
                pushing[0] = new Thread(() -> service.onMessageReceived(push));
                pushing[0].start();
            }
            return false;
        });
    }

    /**
     * The account `other` calls the user in the conversation: after the app's sync, Telecom rings
     * the call and the app shows its incoming call notification, which is returned.
     */
    public static Notification incomingCallFrom(SdkContext sdk, String other, long conversationId)
            throws InterruptedException {
        callFrom(other, serverId(sdk, conversationId));
        // After the sync, the app has added the call to Telecom; only then can it be rung.
        syncUntil(sdk, "the incoming call", () -> !telecom().getAllIncomingCalls().isEmpty());
        telecomRingsIncomingCall();
        Notification[] shown = new Notification[1];
        AppTestSupport.waitUntil("the incoming call notification",
                () -> (shown[0] = shownIncomingCallNotification()) != null);
        return shown[0];
    }

    /** The incoming call notification the app shows, or null. */
    public static Notification shownIncomingCallNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = null;
        // The last notification on the incoming call channel wins.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if ("incoming_calls_notification_id".equals(notification.getChannelId())) {
                shown = notification;
            }
        }
        return shown;
    }

    /**
     * As incomingCallFrom, and the full-screen incoming call screen the notification opens on a
     * locked or idle device.
     */
    public static IncomingCallActivity ringingScreenFor(SdkContext sdk, String other, long conversationId)
            throws InterruptedException {
        Notification notification = incomingCallFrom(sdk, other, conversationId);
        return Robolectric.buildActivity(IncomingCallActivity.class, intentOf(notification.fullScreenIntent))
                .setup().get();
    }

    /**
     * A new user `login` with calls on, a conversation with the new account `caller`, the main screen up (it makes
     * the user's conference user), and `caller` calling: the full-screen incoming call screen (ringingScreenFor).
     */
    public static IncomingCallActivity ringingNewUser(String login, String caller) throws Exception {
        SdkContext sdk = logInWithCalls(login);
        long conversation = conversationWith(sdk, caller);
        AppTestSupport.startMain();
        ownConferenceUser(sdk);
        return ringingScreenFor(sdk, caller, conversation);
    }

    /** The intent a notification's pending intent starts. */
    public static Intent intentOf(PendingIntent pendingIntent) {
        // Robolectric keeps the intent a pending intent was made with. The intent is read here
        // without being sent.
        return shadowOf(pendingIntent).getSavedIntent();
    }

    /** Telecom lets the call the app placed through: the connection service makes its connection. */
    public static Connection telecomConnectsOutgoingCall() throws InterruptedException {
        AppTestSupport.waitUntil("a call placed with Telecom", () -> !telecom().getAllOutgoingCalls().isEmpty());
        // allowOutgoingCall makes the connection service create the connection and returns it.
        return telecom().allowOutgoingCall(telecom().getLastOutgoingCall());
    }

    /**
     * Telecom takes the incoming call the app added and rings it: the connection service makes
     * its connection from the call's extras and is asked to show the incoming call.
     */
    public static Connection telecomRingsIncomingCall() throws InterruptedException {
        AppTestSupport.waitUntil("an incoming call added to Telecom", () -> !telecom().getAllIncomingCalls().isEmpty());
        ShadowTelecomManager.IncomingCallRecord record = telecom().getLastIncomingCall();
        // The request is rebuilt from what the app gave addNewIncomingCall: the phone account, the
        // address under EXTRA_INCOMING_CALL_ADDRESS, and a copy of the inner extras bundle.
        ConnectionRequest request = new ConnectionRequest(record.phoneAccount,
                record.extras.<Uri>getParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS),
                new Bundle(record.extras.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS)));
        Connection connection = Robolectric.buildService(EldeNorConnectionService.class).create().get()
                .onCreateIncomingConnection(record.phoneAccount, request);
        // The service is asked directly to show the call's UI, as Telecom does for a ringing call.
        connection.onShowIncomingCallUi();
        return connection;
    }

    /**
     * Stands in for the call UI's JS runtime from now on: takes over the call view's React context,
     * starts listening on the Sync module as the JS does, and returns the list that collects the
     * sync messages native sends to it.
     */
    public static List<String> callUiListens() {
        // The list is copy-on-write because native code may emit while the test reads it.
        List<String> received = new CopyOnWriteArrayList<>();
        // Only "sync" events are kept; all other device events are dropped.
        ReactApplicationContext js = new ReactApplicationContext(RuntimeEnvironment.getApplication()) {
            @Override
            public void emitDeviceEvent(String eventName, Object data) {
                if ("sync".equals(eventName)) {
                    received.add((String) data);
                }
            }
        };
        SyncModule sync = new SyncModule(js);
        js.addNativeModule(sync);
        // After this, ReactContextUtils hands out this context, so later lookups of SyncModule
        // find this module. onStart is the point where the JS begins listening.
        ReactContextUtils.setReactContext(js);
        sync.onStart();
        return received;
    }

    /** The call UI reports a change set to native, as its JS does through the Sync module. */
    public static void callUiSyncs(String changeSetJson) throws InterruptedException {
        // The call waits until the current React context has a Sync module, provided either by
        // callUiListens or by the app's call view.
        AppTestSupport.waitUntil("the call UI", () -> ReactContextUtils.getNativeModule(SyncModule.class) != null);
        ReactContextUtils.getNativeModule(SyncModule.class).onSync(changeSetJson);
    }

    public static ShadowTelecomManager telecom() {
        return shadowOf((TelecomManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELECOM_SERVICE));
    }

    private static MessengerServer server() {
        return AppTestSupport.server();
    }

    private static String iso(long millis) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. Under
        // UTC, the Z part of the pattern prints +0000.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static ObjectNode object() {
        return JsonNodeFactory.instance.objectNode();
    }
}
