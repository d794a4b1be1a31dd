/*
 * Drives end-to-end app tests under Robolectric against a local MessengerServer. startServer sets
 * up the server and the app provider. The account helpers register and verify users and log them
 * in through the real login screen. The conversation, message and attachment helpers work either
 * through the app's own operations or through the SDK's calls. Nearly every helper ends in
 * waitUntil, which advances the main looper in 20 ms steps while background threads do real work,
 * so results they post back to the main thread get delivered. sServer is shared static state, so
 * startServer must run before anything that reads it.
 */
package co.eldenor.android.messenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.main.MainPreferences;
import co.eldenor.android.messenger.provider.MessengerAppProvider;
import co.eldenor.android.messenger.signup.LoginActivity;
import co.eldenor.android.messenger.signup.LoginActivity;
import co.eldenor.android.messenger.contact.chip.ChipDetails;
import co.eldenor.android.messenger.contact.chip.ContactChipDetails;
import co.eldenor.android.messenger.operation.CreateConversationOperation;
import co.eldenor.android.messenger.operation.callback.CreateOperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.android.sdk.model.api.ConversationModel;
import co.eldenor.android.sdk.model.api.GroupModel;
import co.eldenor.android.sdk.model.api.MessageModel;
import co.eldenor.android.sdk.operation.ConversationOperations;
import co.eldenor.android.sdk.service.SyncArguments;
import co.eldenor.android.sdk.worker.UserSyncWorker;
import co.eldenor.client.api.ApiSyncResponse;
import co.eldenor.android.sdk.worker.WorkerFactory;
import co.eldenor.android.sdk.operation.ContactOperations;
import co.eldenor.android.sdk.operation.MessageOperations;
import co.eldenor.android.sdk.operation.AccountOperations;
import co.eldenor.client.api.ApiSignupRequest;
import co.eldenor.client.api.ApiValidationRequest;
import co.eldenor.messenger.R;
import co.eldenor.messenger.R;
import co.eldenor.stub.server.MessengerServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * For tests under Robolectric: starts the server stand-in on a loopback port and points the app's
 * base-URL setting at it, and waits for the app's background work (real threads) and the main
 * looper.
 */
public final class AppTestSupport {
    /**
     * Created once per JVM by startServer and reused after that. It stays null until then, so
     * createUser, sendAttachment's callers and onServer throw NullPointerException if they run
     * before startServer.
     */
    private static MessengerServer sServer;

    /**
     * Only static helpers, so no instances.
     */
    private AppTestSupport() {
    }

    /**
     * Call before the main looper first runs (before building an activity): the application has
     * asked to load the SDK, which reads the base URL. Robolectric does not create the manifest's
     * providers before the application as a device does, so the app's provider (ORM, preferences,
     * base URL) is created here. One server serves the test JVM: the SDK keeps the first base URL
     * and its client for the process.
     */
    public static synchronized MessengerServer startServer() throws Exception {
        // Port 0 lets the system choose a free port. The server is kept for later calls because
        // the SDK holds on to the first base URL, so a second server would never be reached.
        if (sServer == null) {
            sServer = MessengerServer.start(0);
        }
        // The provider is created again on every call, before MainPreferences is read on the next
        // line, which relies on what the provider sets up.
        Robolectric.buildContentProvider(MessengerAppProvider.class).create();
        // The same URL goes into both the stored preferences and the application, so either reader
        // sees the server.
        MainPreferences.getInstance().setBaseUrl(sServer.getBaseUrl());
        MainApplication.setBaseUrl(sServer.getBaseUrl());
        return sServer;
    }

    /** The server stand-in started by startServer, e.g. to put another device's changes on it. */
    public static MessengerServer server() {
        return sServer;
    }

    /** A new, verified account on the server stand-in, made with the SDK's own account calls. */
    public static void createUser(String login, String password) {
        String email = login + "@example.com";
        ApiSignupRequest request = new ApiSignupRequest();
        request.setLogin(login);
        request.setFirstName("Test");
        request.setLastName("User");
        request.setEmail(email);
        // The server receives the login-salted hash, never the plain password. logIn later types
        // the plain password into the screen.
        request.setPassword(AccountOperations.saltAndHashPassword(login, password));
        request.setPasswordConfirmation(request.getPassword());
        assertTrue(AccountOperations.registerUser(request, sServer.getBaseUrl()).getSuccess());

        ApiValidationRequest validation = new ApiValidationRequest();
        validation.setEmail(email);
        // The code is the one the server recorded when the registration above was accepted, so
        // registration must come first.
        validation.setToken(sServer.lastValidationCode(email));
        assertTrue(AccountOperations.verifyUser(validation, sServer.getBaseUrl()).getSuccess());
    }

    /**
     * Starts the server, makes a new account and logs it in through the login screen (logIn);
     * returns the SDK context, which is then the app's active user.
     */
    public static SdkContext logInNewUser(String login, String password) throws Exception {
        // This also creates the app provider, so it runs before the login activity is built.
        startServer();
        createUser(login, password);
        // Login counts as finished once LoginActivity starts its next screen; that intent is
        // dropped.
        nextStartedActivity(logIn(login, password));
        return MainApplication.getActiveUserContext();
    }

    /**
     * A second user on this device (after logInNewUser): makes the account and logs it in through
     * the login screen; it becomes the active user. The earlier user stays logged in.
     */
    public static SdkContext logInAnotherNewUser(String login, String password) throws Exception {
        // The id is captured here because the next screen may start before the active user has
        // switched, so the wait below compares ids.
        String before = MainApplication.getActiveUserContext().getUserId();
        createUser(login, password);
        nextStartedActivity(logIn(login, password));
        waitUntil("the new user active", () -> !before.equals(MainApplication.getActiveUserContext().getUserId()));
        return MainApplication.getActiveUserContext();
    }

    /**
     * Makes the account `login` a contact of the user, found through the directory search as the
     * contact search screen does.
     */
    public static ContactModel addContact(SdkContext sdk, String login) {
        // Takes the first search hit. An empty result throws on get(0), e.g. when no account
        // `login` was made with createUser.
        ContactModel found = ContactOperations.search(sdk, login).get(0);
        return ContactOperations.create(sdk, found);
    }

    /**
     * A conversation of the active user with the contacts and `text` as its first message, made
     * as the new conversation screen makes it; waits until the message is stored and returns the
     * conversation's local id.
     */
    public static long startConversation(String subject, String text, ContactModel... contacts)
            throws Exception {
        // This always uses the active user, unlike sync and sendFrom, which take any user.
        SdkContext sdk = MainApplication.getActiveUserContext();
        // The message is encrypted for the keys the user knows, so the contacts' keys are fetched first.
        sync(sdk);
        // Each contact becomes a chip holding only its local id and display name. With no contacts
        // the list is empty.
        List<ChipDetails> members = new ArrayList<>();
        for (ContactModel contact : contacts) {
            members.add(new ContactChipDetails(contact.getLocalId(), contact.getDisplayName()));
        }
        // A null conversation id asks for a draft that is not yet tied to a conversation.
        MessageModel draft = MessageOperations.generateDraft(sdk, null);
        draft.setPlainContent(text);
        // A one-element array lets the anonymous callback write the id. -1 means "not created
        // yet", so the wait below checks for a value above 0.
        final long[] id = {-1};
        CreateConversationOperation.execute(subject, members, draft, new CreateOperationCallback() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostCreate(long conversationId) {
                id[0] = conversationId;
            }

            @Override
            public void onPostExecute(Object result, Exception e) {
            }
        });
        waitUntil("conversation created", () -> id[0] > 0);
        // The first message is queried by the conversation's local id for this user. It can be
        // stored after onPostCreate has run, so a second wait is needed.
        waitUntil("first message stored", () -> EldeNorOrm.messageModelAccess()
                .getAll(sdk.getUserId(), null, "conversation_id = ?",
                        new String[]{String.valueOf(id[0])}, null, false).size() > 0);
        // A sync running when the conversation was made leaves it for the next one.
        sync(sdk);
        return id[0];
    }

    /**
     * Runs the user's sync on a worker thread (as the push service does) until it has fetched the
     * server's changes once and nothing is left to send; the user need not be the active one.
     */
    public static void sync(SdkContext user) throws Exception {
        // Accumulated with |= across rounds: once any round's fetch succeeds the flag stays true,
        // and later rounds only have to drain the outgoing changes.
        final boolean[] fetched = {false};
        // One overall 60 s deadline across all rounds, on top of the 60 s limit inside each
        // waitUntil.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // A sync already running (of any user) makes this one return without syncing.
            waitUntil("no sync running", () -> runningSync() == null);
            // doWork blocks, so it runs through onBackground, which keeps the main looper turning
            // for any work the sync posts to it.
            onBackground(() -> {
                new UserSyncWorker(EldeNorOrm.context(), user) {
                    @Override
                    public void onGetCompleted(SyncArguments arguments, ApiSyncResponse response, boolean success) {
                        // Only a successful fetch counts. A failed one leaves the flag as it was,
                        // and the loop tries again.
                        fetched[0] |= success;
                        super.onGetCompleted(arguments, response, success);
                    }
                }.doWork();
                return null;
            });
            // Done when a fetch has succeeded and the user's transaction table is empty. For
            // example, if the fetch succeeds but one change is still queued, the count is 1 and
            // another round starts after 100 ms.
            if (fetched[0] && EldeNorOrm.transactionModelAccess().getCount(user.getUserId(), null, null) == 0) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("sync of " + user.getUserId() + " not done after 60 s");
            }
            // Between rounds the main looper runs 100 ms and the thread really sleeps 100 ms, so
            // posted work and other threads can advance.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /**
     * Reads UserSyncWorker's static sRunning field by reflection; a non-null value means a sync is
     * running. If the field is missing, the resulting IllegalStateException fails the test.
     */
    private static Object runningSync() {
        try {
            java.lang.reflect.Field running = UserSyncWorker.class.getDeclaredField("sRunning");
            running.setAccessible(true);
            return running.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The user sends a message with the file `fileName` attached into the conversation, as the
     * composer does: the draft is saved, the attachment saved against it, the draft sent. Waits
     * until the server has the attachment's content and a sync has told the app so (the transfer
     * work that uploads it is the one MainActivity starts); returns the attachment's local id.
     */
    public static long sendAttachment(SdkContext user, long conversationId, String fileName,
                                      String contentType, byte[] content) throws Exception {
        // Written to the app's cache directory under the given name; a later call with the same
        // name overwrites the file.
        java.io.File file = new java.io.File(MainApplication.getAppContext().getCacheDir(), fileName);
        java.nio.file.Files.write(file.toPath(), content);
        MessageModel draft = MessageOperations.generateDraft(user, conversationId);
        draft.setPlainContent("Here is " + fileName);
        // The draft is stored first, so the attachment below is saved against a stored draft.
        draft = MessageOperations.saveDraft(user, conversationId, draft, false);
        final co.eldenor.android.sdk.model.api.MessageAttachmentModel[] saved =
                new co.eldenor.android.sdk.model.api.MessageAttachmentModel[1];
        // The result arrives only through onPostExecute. If the task ends without a model, saved
        // stays null and the wait below times out after 60 s.
        new co.eldenor.android.messenger.operation.SavePartialAttachmentTask(MainApplication.getAppContext(),
                user, draft, new co.eldenor.android.sdk.attachment.AttachmentFileSource(
                        android.net.Uri.fromFile(file), contentType),
                new co.eldenor.android.messenger.operation.callback.OperationCallback<
                        co.eldenor.android.sdk.model.api.MessageAttachmentModel>() {
                    @Override
                    public void onPreExecute() {
                    }

                    @Override
                    public void onPostExecute(co.eldenor.android.sdk.model.api.MessageAttachmentModel full,
                                              Exception e) {
                        saved[0] = full;
                    }
                }, null).execute();
        waitUntil("the attachment to be saved", () -> saved[0] != null);
        // The same draft is saved again with the other flag value and then encrypted and sent.
        MessageOperations.encryptAndSend(user, MessageOperations.saveDraft(user, conversationId, draft, true));
        long attachmentId = saved[0].getLocalId();
        // The sync sends the message before the transfer work starts.
        sync(user);
        // Starts the transfer work for this user.
        co.eldenor.android.sdk.service.SdkServiceLauncher.startAttachmentTransferIntent(
                MainApplication.getAppContext(), user.getUserId());
        // A 30 s deadline. getContentAvailable may be null, and Boolean.TRUE.equals treats null as
        // "not yet". Each round syncs so the app learns what the server now holds.
        long end = System.currentTimeMillis() + 30000;
        while (!Boolean.TRUE.equals(EldeNorOrm.messageAttachmentModelAccess()
                .get(user.getUserId(), attachmentId).getContentAvailable())) {
            if (System.currentTimeMillis() > end) {
                fail("the attachment's content never became available");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            sync(user);
        }
        return attachmentId;
    }

    /**
     * `from`, a user logged in on this device besides the active one, starts a conversation with
     * its contact `to` and sends `texts` in it with the SDK's own calls, then syncs; returns the
     * conversation's server id.
     */
    public static String sendFrom(SdkContext from, ContactModel to, String subject, String... texts)
            throws Exception {
        // The messages are encrypted for the keys `from` knows, so `to`'s keys are fetched first.
        sync(from);
        // Creating and sending run off the main thread while the looper keeps going, as in sync.
        // Each text gets its own draft, saved and sent in order, e.g. two texts give two messages
        // in the order given.
        ConversationModel conversation = onBackground(() -> {
            ConversationModel created = ConversationOperations.create(from, subject,
                    Collections.singletonList(to), Collections.<GroupModel>emptyList());
            for (String text : texts) {
                MessageModel draft = MessageOperations.generateDraft(from, created.getLocalId());
                draft.setPlainContent(text);
                MessageOperations.encryptAndSend(from,
                        MessageOperations.saveDraft(from, created.getLocalId(), draft, true));
            }
            return created;
        });
        sync(from);
        // The server id is read from the stored conversation after the second sync, not from the
        // model returned by create, which predates it.
        return EldeNorOrm.conversationModelAccess().get(from.getUserId(), conversation.getLocalId()).getId();
    }

    /** Runs work on a background thread while the main looper keeps running; returns its result. */
    public static <T> T onBackground(Callable<T> work) throws Exception {
        // A new executor for every call, shut down in finally. shutdown does not interrupt work
        // that is still running after a timeout.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<T> future = executor.submit(work);
            waitUntil("background work", future::isDone);
            // This does not block, because the future is done. An exception thrown by the work
            // comes out wrapped in ExecutionException.
            return future.get();
        } finally {
            executor.shutdown();
        }
    }

    /** The first shown TextView under root whose text contains `text`, or null. */
    public static TextView findText(View root, String text) {
        // An invisible or gone view hides its whole subtree from the search. The search is
        // depth-first, with children in index order.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Changes the network state and broadcasts it as the system does. */
    public static void setConnected(boolean connected) throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is reported as WIFI, subtype 0, available, and connected exactly when
        // `connected` is true.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The condition is always true, so this idles the main looper just once for 20 ms, which
        // delivers the broadcast to the receivers registered for it.
        waitUntil("the broadcast delivered", () -> true);
    }

    /** Runs the main looper until the condition holds; fails after 60 seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 60 s of wall-clock time, while idleFor advances the looper's own clock.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Advancing the clock also runs posted-delayed work (work items, animations, delayed
            // progress and fragment launches).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The condition is checked only after idling, so even one that already holds lets the
            // looper run once.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // The latest toast's text is added to the failure message, since the app often
                // shows its errors that way.
                fail("Timed out waiting for " + what + "; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
            // A real sleep gives background threads time to run between idles.
            Thread.sleep(20);
        }
    }

    /** In the expiry date and time pickers that are showing, picks tomorrow at this time, as the user does. */
    public static void pickTomorrowAtThisTime() throws InterruptedException {
        // Calendar.add rolls over month and year, e.g. Dec 31 becomes Jan 1 of the next year.
        // MONTH is 0-based, as updateDate also expects.
        java.util.Calendar tomorrow = java.util.Calendar.getInstance();
        tomorrow.add(java.util.Calendar.DAY_OF_MONTH, 1);
        waitUntil("the date picker", () -> shown(android.app.DatePickerDialog.class) != null);
        android.app.DatePickerDialog date = shown(android.app.DatePickerDialog.class);
        date.updateDate(tomorrow.get(java.util.Calendar.YEAR), tomorrow.get(java.util.Calendar.MONTH),
                tomorrow.get(java.util.Calendar.DAY_OF_MONTH));
        // Confirming the date brings up the time picker, which is awaited next.
        date.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the time picker", () -> shown(android.app.TimePickerDialog.class) != null);
        android.app.TimePickerDialog time = shown(android.app.TimePickerDialog.class);
        time.updateTime(tomorrow.get(java.util.Calendar.HOUR_OF_DAY), tomorrow.get(java.util.Calendar.MINUTE));
        time.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The showing dialog of this type, or null (a late progress dialog may have come up over it). */
    private static <T extends android.app.Dialog> T shown(Class<T> type) {
        // Dialogs that were shown and then dismissed stay in this list, so isShowing filters them
        // out; the first match wins.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) {
                return type.cast(dialog);
            }
        }
        return null;
    }

    /**
     * Opens the welcome screen as `welcome` starts it after a forced logout: it explains the logout (its message
     * holds `why`), and once the user has continued, the next welcome screen does not.
     */
    public static void assertLogoutExplainedOnce(Intent welcome, String why) {
        // The given intent becomes the activity's launch intent, carrying the forced-logout
        // details.
        Robolectric.buildActivity(co.eldenor.android.messenger.launch.WelcomeActivity.class, welcome).setup();
        android.app.AlertDialog explained = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(explained.isShowing() && shadowOf(explained).getMessage().toString().contains(why));
        explained.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The second welcome screen is built without that intent. If it showed no new alert, the
        // latest alert is still the first one, which the check below relies on.
        Robolectric.buildActivity(co.eldenor.android.messenger.launch.WelcomeActivity.class).setup();
        assertTrue(explained == org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Opens the login screen, types user name and password and taps "Log in". */
    public static LoginActivity logIn(String username, String password) {
        // setup takes the activity through create, start and resume, so its views exist.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(username);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // The click only starts the login; callers wait for the outcome with nextStartedActivity.
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    /** Waits for the activity to start another one and returns its intent. */
    public static Intent nextStartedActivity(Activity activity) throws InterruptedException {
        final Intent[] next = new Intent[1];
        waitUntil("an activity started from " + activity.getClass().getSimpleName(), () -> {
            // getNextStartedActivity consumes the intent it returns, so each call sees the next
            // started activity.
            next[0] = shadowOf(activity).getNextStartedActivity();
            return next[0] != null;
        });
        return next[0];
    }

    /**
     * Waits for the activity to start one of `target`, passing over any other it starts first, and
     * returns that intent.
     */
    public static Intent nextStartedActivity(Activity activity, Class<? extends Activity> target)
            throws InterruptedException {
        // Non-matching intents are consumed and dropped. Implicit intents have no component and
        // are skipped. Each wait has its own 60 s limit, so the loop ends only on a match or a
        // timeout failure.
        while (true) {
            Intent next = nextStartedActivity(activity);
            if (next.getComponent() != null
                    && target.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
    }

    /**
     * Opens MainActivity's drawer, runs `tap` (e.g. a click on the header) and closes the drawer,
     * as the user does; the screen chosen is launched when the drawer has closed. Drawer animations
     * never finish under Robolectric (nothing is drawn), so opening and closing are not animated.
     */
    public static void useDrawer(Activity main, Runnable tap) {
        androidx.drawerlayout.widget.DrawerLayout drawer = main.findViewById(R.id.hamburger_nav);
        // false opens the drawer without animation.
        drawer.openDrawer(androidx.core.view.GravityCompat.START, false);
        tap.run();
        drawer.closeDrawer(androidx.core.view.GravityCompat.START, false);
    }

    /** Picks the drawer menu item (e.g. R.id.navigation_item_contacts) as the user does. */
    public static void openFromDrawer(Activity main, int menuItemId) {
        com.google.android.material.navigation.NavigationView nav = main.findViewById(R.id.left_drawer);
        // Flags 0 dispatch the item as an ordinary tap through the menu's callback.
        useDrawer(main, () -> nav.getMenu().performIdentifierAction(menuItemId, 0));
    }

    /** Builds MainActivity for the logged-in user and waits until its conversation list is shown. */
    public static co.eldenor.android.messenger.main.MainActivity startMain() throws InterruptedException {
        co.eldenor.android.messenger.main.MainActivity main =
                Robolectric.buildActivity(co.eldenor.android.messenger.main.MainActivity.class).setup().get();
        // Startup completes once the top fragment is the conversation list.
        waitUntil("conversation list", () -> main.getTopFragment()
                instanceof co.eldenor.android.messenger.conversation.ConversationListFragment);
        return main;
    }

    /**
     * Taps the conversation with this subject in MainActivity's conversation list, as the user
     * does, and waits until its messages are listed; returns the message list screen.
     */
    public static co.eldenor.android.messenger.message.fragments.MessageListFragment openConversation(
            co.eldenor.android.messenger.main.MainActivity main, String subject) throws InterruptedException {
        android.widget.ListView list = main.findViewById(R.id.list_view);
        // The list view is looked up once and may be null before the layout exists, hence the null
        // check. rowWith is evaluated again for the click, after the wait.
        waitUntil("conversation " + subject + " listed", () -> list != null && list.isShown()
                && rowWith(list, "subject", subject) >= 0);
        clickRow(list, rowWith(list, "subject", subject));
        // The wait also requires at least one message row in the RecyclerView, so the messages are
        // loaded, not just the fragment shown.
        waitUntil("conversation " + subject + " open", () -> main.getTopFragment()
                instanceof co.eldenor.android.messenger.message.fragments.MessageListFragment
                && ((androidx.recyclerview.widget.RecyclerView) main.getTopFragment().getView()
                        .findViewById(R.id.message_list_rv)).getChildCount() > 0);
        return (co.eldenor.android.messenger.message.fragments.MessageListFragment) main.getTopFragment();
    }

    /**
     * A new user `login`, logged in, a new account `other` as its contact and a conversation of the two with `text`
     * as its first message, opened from the conversation list; waits until that message shows.
     */
    public static co.eldenor.android.messenger.message.fragments.MessageListFragment openNewConversation(
            String login, String other, String subject, String text) throws Exception {
        // Both accounts use the same password, which only logIn needs.
        SdkContext user = logInNewUser(login, "secret-1");
        createUser(other, "secret-1");
        startConversation(subject, text, addContact(user, other));
        co.eldenor.android.messenger.message.fragments.MessageListFragment messages =
                openConversation(startMain(), subject);
        waitUntil("the message shown", () -> findText(messages.getView(), text) != null);
        return messages;
    }

    /**
     * Taps row `position` of the list as the user does (the row view is made by the list's
     * adapter, as lists under Robolectric may not be laid out).
     */
    public static void clickRow(android.widget.AbsListView list, int position) {
        // getView with a null convertView builds a fresh row. The item id comes from the adapter,
        // as a real tap would supply.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
    }

    /** Position of the first row of a cursor-backed list whose `column` holds `value`, or -1. */
    public static int rowWith(android.widget.AbsListView list, String column, String value) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's items must be Cursors, or the cast throws. getColumnIndexOrThrow
            // throws IllegalArgumentException for an unknown column, and a null cell never equals
            // `value`.
            android.database.Cursor row = (android.database.Cursor) list.getAdapter().getItem(i);
            if (value.equals(row.getString(row.getColumnIndexOrThrow(column)))) {
                return i;
            }
        }
        return -1;
    }

    /** A copy of the first entity of `collection` on the server stand-in whose text `field` is `value`, or null. */
    public static com.fasterxml.jackson.databind.node.ObjectNode onServer(String collection, String field, String value) {
        for (com.fasterxml.jackson.databind.node.ObjectNode entity : sServer.entities(collection)) {
            // hasNonNull skips fields that are missing or JSON null. asText compares numbers as
            // text, e.g. 42 matches "42".
            if (entity.hasNonNull(field) && value.equals(entity.get(field).asText())) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Long-presses row `position` of a list registered for a context menu and picks the item
     * titled `title`, as the platform does: the fragment fills the menu for that row, and the
     * chosen item (carrying the row's menu info) goes to the activity, which hands it to its
     * fragments. Fails if the list was never registered or the menu has no such item.
     */
    public static void chooseFromContextMenu(androidx.fragment.app.Fragment fragment,
            android.widget.AbsListView list, int position, String title) {
        // Registering a view for a context menu makes it long-clickable, so that is used as the
        // sign.
        assertTrue("list has no context menu", list.isLongClickable());
        android.view.ContextMenu.ContextMenuInfo info = new android.widget.AdapterView.AdapterContextMenuInfo(
                list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        org.robolectric.fakes.RoboMenu items = new org.robolectric.fakes.RoboMenu(fragment.getContext());
        // RoboMenu implements Menu but not ContextMenu, so a proxy presents it as a ContextMenu
        // and forwards every call to it.
        android.view.ContextMenu menu = (android.view.ContextMenu) java.lang.reflect.Proxy.newProxyInstance(
                AppTestSupport.class.getClassLoader(), new Class<?>[]{android.view.ContextMenu.class},
                (proxy, method, args) -> method.invoke(items, args));
        fragment.onCreateContextMenu(menu, list, info);
        for (int i = 0; i < items.size(); i++) {
            android.view.MenuItem item = items.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                // The chosen item is wrapped so that getMenuInfo returns the row's info; every
                // other call goes to the real menu item.
                android.view.MenuItem chosen = (android.view.MenuItem) java.lang.reflect.Proxy.newProxyInstance(
                        AppTestSupport.class.getClassLoader(), new Class<?>[]{android.view.MenuItem.class},
                        (proxy, method, args) -> method.getName().equals("getMenuInfo") ? info : method.invoke(item, args));
                // Going through the activity lets it dispatch the item to its fragments, as the
                // platform does.
                fragment.requireActivity().onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, chosen);
                return;
            }
        }
        fail("no context menu item " + title);
    }

    /** Picks the item titled `title` from the activity's options menu, as the user does. */
    public static void chooseFromOptionsMenu(Activity activity, String title) throws InterruptedException {
        // Rebuilding the menu makes it reflect the screen's current state. If titles repeat, the
        // loop below keeps the last match.
        activity.invalidateOptionsMenu();
        final android.view.MenuItem[] item = new android.view.MenuItem[1];
        waitUntil("options menu item " + title, () -> {
            android.view.Menu menu = shadowOf(activity).getOptionsMenu();
            for (int i = 0; menu != null && i < menu.size(); i++) {
                if (title.contentEquals(menu.getItem(i).getTitle())) {
                    item[0] = menu.getItem(i);
                }
            }
            return item[0] != null;
        });
        // The item is clicked by id through the activity's shadow.
        shadowOf(activity).clickMenuItem(item[0].getItemId());
    }

    /**
     * (bg) Pushes as the server does after a change, until `arrived` holds: `ed_id` this device and
     * `eu_id` the user (null: a device push, which starts a device sync). FCM hands each push to
     * FcmIntentService on a worker thread. Syncs run one at a time, so a push handled while
     * another sync runs may bring nothing; the server's next push would, so one is sent every 5 s.
     */
    public static void pushUntil(String what, String deviceId, String userId, BooleanSupplier arrived)
            throws Exception {
        // The builder is kept and built anew for each push, so every delivery gets its own
        // message.
        com.google.firebase.messaging.RemoteMessage.Builder message =
                new com.google.firebase.messaging.RemoteMessage.Builder("app").addData("ed_id", deviceId);
        if (userId != null) {
            message.addData("eu_id", userId);
        }
        // A single service instance, created once, handles every push in this call.
        co.eldenor.android.messenger.push.FcmIntentService service = Robolectric
                .buildService(co.eldenor.android.messenger.push.FcmIntentService.class).create().get();
        ExecutorService fcm = Executors.newSingleThreadExecutor();
        // Starting at 0 makes the first check push at once. After that a push goes out every 5000
        // ms of wall-clock time, e.g. at 0 s, 5 s and 10 s while `arrived` stays false.
        long[] nextPush = {0};
        try {
            waitUntil(what, () -> {
                if (arrived.getAsBoolean()) {
                    return true;
                }
                if (System.currentTimeMillis() >= nextPush[0]) {
                    nextPush[0] = System.currentTimeMillis() + 5000;
                    // The single thread handles pushes one after another, never two at the same
                    // time.
                    fcm.execute(() -> service.onMessageReceived(message.build()));
                }
                return false;
            });
        } finally {
            // shutdown lets any push already queued run to its end.
            fcm.shutdown();
        }
    }
}
