/*
 * A local MessengerServer is started with 0 as the port, and its address is read back from
 * getBaseUrl. The SDK, the preferences and the application are all pointed at that address. After
 * the SDK loads and the device registers, signup, verification, login, contact search,
 * conversation creation and sync run only through the app's operation classes. The helpers at the
 * bottom turn callback operations and workers into blocking calls: run waits for onPostExecute,
 * onBackground uses the single background executor, sync repeats the user sync worker until no
 * transaction is pending, and waitUntil idles the main looper while polling. Work posted to the
 * main looper only runs when a wait idles it.
 */
package co.eldenor.android.messenger.operation;

import android.os.AsyncTask;
import android.os.Looper;

import co.eldenor.android.messenger.contact.ContactItem;
import co.eldenor.android.messenger.contact.chip.ChipDetails;
import co.eldenor.android.messenger.contact.chip.ContactChipDetails;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.main.MainPreferences;
import co.eldenor.android.messenger.operation.callback.CreateOperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.android.sdk.model.api.ConversationModel;
import co.eldenor.android.sdk.model.api.MessageModel;
import co.eldenor.android.sdk.model.local.EnvironmentModel;
import co.eldenor.android.sdk.operation.MessageOperations;
import co.eldenor.android.sdk.worker.WorkerFactory;
import co.eldenor.stub.server.MessengerServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * With the server stand-in running, the app's own operations take two users through sign
 * up, e-mail verification and log in; one sends a message in a new conversation, the other syncs
 * it and decrypts it. Both users are logged in on this one device (the SDK keeps one SdkContext
 * and one database per user).
 */
@RunWith(RobolectricTestRunner.class)
public class SignupLoginMessageTest {

    /**
     * One password serves both users for signup, verification and login alike.
     */
    private static final String PASSWORD = "Correct-Horse-42";

    private MessengerServer mServer;
    private MainApplication mApp;
    /**
     * A single thread runs background work one job at a time, in submission order; it is shut down
     * after each test.
     */
    private final ExecutorService mBackground = Executors.newSingleThreadExecutor();

    @After
    public void tearDown() {
        // shutdownNow interrupts any work still running, so a failed test leaves no worker behind;
        // the server is stopped only if start got that far.
        mBackground.shutdownNow();
        if (mServer != null) {
            mServer.stop();
        }
    }

    @Test
    public void signupVerifyLoginSendReceive() throws Exception {
        mApp = (MainApplication) RuntimeEnvironment.getApplication();
        mServer = MessengerServer.start(0);
        String url = mServer.getBaseUrl();

        // the provider (made at first use under Robolectric) sets up the ORM and preferences;
        // then the server address is set as ChangeServerUrlDialog sets it
        mApp.getContentResolver().acquireContentProviderClient("co.eldenor.messenger.provider").close();
        // The same URL goes to the SDK, the saved preferences and the application, so all three
        // agree on the server.
        SdkContext.changeBaseUrl(url);
        MainPreferences.getInstance().setBaseUrl(url);
        MainApplication.setBaseUrl(url);

        // the application's LOAD_SDK broadcast loads the SDK and registers this device
        waitUntil("the SDK loaded", MainApplication::isSdkLoaded);
        // Registration counts as done only when the environment row for this URL exists and
        // carries a client id, since either may still be missing while registration runs.
        waitUntil("the device registered", () -> {
            EnvironmentModel environment = EldeNorOrm.environmentModelAccess().getByUrl(url);
            return environment != null && environment.getClientId() != null;
        });
        // The client id is read once and passed to every login, so both users log in as the same
        // device.
        String clientId = EldeNorOrm.environmentModelAccess().getByUrl(url).getClientId();

        // Each account is signed up and then verified; the code is read from the server right
        // after signup, in place of the e-mail that would deliver it.
        for (String login : new String[]{"alice", "bobby"}) {
            String email = login + "@example.test";
            run(cb -> SignupOperation.execute(mApp, login, PASSWORD, email, login, "Tester", null, null, cb));
            run(cb -> VerifyEmailOperation.execute(mApp, login, email, mServer.lastValidationCode(email), PASSWORD, cb));
        }

        // Bob logs in first, so that his key is on the server
        SdkContext bob = (SdkContext) run(cb -> UserLoginOperation.execute(mApp, "bobby", PASSWORD, clientId, false, cb));
        // This sync sends his pending transactions before the other user logs in.
        sync(bob);
        SdkContext alice = (SdkContext) run(cb -> UserLoginOperation.execute(mApp, "alice", PASSWORD, clientId, false, cb));
        // The last login becomes the active user, and the operations below act for that user.
        assertEquals(alice.getUserId(), MainApplication.getActiveUserContext().getUserId());

        // Alice finds Bob, adds him and starts a conversation with a first message
        List<ContactItem> found = run(cb -> SearchContactsOperation.execute(mApp, "bobby", cb));
        // The search for the login must find exactly one user.
        assertEquals(1, found.size());
        ContactModel contact = run(cb -> AddContactOperation.execute(mApp, found.get(0).getContact(), cb));
        // Syncing here sends the new contact before the conversation is created.
        sync(alice);

        MessageModel draft = MessageOperations.generateDraft(alice, null);
        draft.setPlainContent("Hello Bob, lunch at noon?");
        // The member is named by the contact's local id.
        List<ChipDetails> members = Collections.<ChipDetails>singletonList(
                new ContactChipDetails(contact.getLocalId(), "bobby Tester"));
        ConversationModel conversation = run(cb -> CreateConversationOperation.execute("Lunch", members, draft, cb));
        assertNotNull(conversation);
        // the operation has started SendMessageOperation; AsyncTask's serial executor runs it first
        CountDownLatch sendDone = new CountDownLatch(1);
        // The latch task is queued behind the send on the serial executor, which runs tasks in
        // order, so when the count reaches zero every task queued earlier, the send included, has
        // finished.
        AsyncTask.SERIAL_EXECUTOR.execute(sendDone::countDown);
        waitUntil("the message sent", () -> sendDone.getCount() == 0);
        // The sent message reaches the server only through this sync.
        sync(alice);

        // Bob receives and decrypts it
        sync(bob);
        // The crypto worker, built for the recipient, runs on the background thread like the sync
        // worker; the plain-content check below depends on it.
        onBackground(() -> {
            WorkerFactory.getInstance().createCryptoWorker(bob, false).doWork();
            return null;
        });
        List<MessageModel> received = EldeNorOrm.messageModelAccess().getAll(bob.getUserId());
        // The recipient holds exactly one message, the one that was sent.
        assertEquals(1, received.size());
        assertNotEquals("Hello Bob, lunch at noon?", received.get(0).getContent()); // as sent: encrypted
        assertEquals("Hello Bob, lunch at noon?", received.get(0).getPlainContent());
    }

    // ---------------------------------------------------------------------------------------------

    /** An operation's callback that keeps the result (a CreateOperationCallback, for the create operations too). */
    private static final class Callback<T> implements CreateOperationCallback {
        /**
         * These fields are written by whatever thread calls onPostExecute and read by the polling
         * test thread, hence volatile; done is written last, so result and exception are already
         * set when done reads true.
         */
        volatile T result;
        volatile Exception exception;
        volatile boolean done;

        /**
         * Left empty, because only the final result and exception matter here.
         */
        @Override
        public void onPreExecute() {
        }

        @Override
        public void onPostCreate(long id) {
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onPostExecute(Object result, Exception e) {
            // The cast is unchecked, so a result of the wrong type fails only where the caller
            // assigns it, not here.
            this.result = (T) result;
            exception = e;
            done = true;
        }
    }

    /**
     * Lets run take a lambda that starts an operation with the callback it is handed.
     */
    private interface Start<T> {
        void start(Callback<T> callback) throws Exception;
    }

    /** Starts an operation, waits for its callback and returns its result; fails on its exception. */
    private <T> T run(Start<T> start) throws Exception {
        Callback<T> callback = new Callback<>();
        // The operation is started on the test thread; a callback delivered through the main
        // looper arrives while waitUntil idles it.
        start.start(callback);
        waitUntil("an operation", () -> callback.done);
        // A reported exception fails the test with that exception as the cause, even if a result
        // was also set.
        if (callback.exception != null) {
            throw new AssertionError("operation failed", callback.exception);
        }
        return callback.result;
    }

    /** Runs the user's sync (as FcmIntentService does, on a worker thread) until nothing is left to send. */
    private void sync(SdkContext user) throws Exception {
        // Each pass runs one full sync. Several passes allow for transactions left over by earlier
        // passes: if the first leaves 2 and the second 0, the method returns after two passes, and
        // ten passes that all leave some fail the test.
        for (int i = 0; i < 10; i++) {
            onBackground(() -> {
                WorkerFactory.getInstance().createUserSyncWorker(user).doWork();
                return null;
            });
            // The transaction table holds the user's unsent changes, so a count of zero means
            // everything has been sent.
            if (EldeNorOrm.transactionModelAccess().getCount(user.getUserId(), null, null) == 0) {
                return;
            }
        }
        fail("transactions of " + user.getUserId() + " still pending after 10 syncs");
    }

    private <T> T onBackground(Callable<T> work) throws Exception {
        // isDone is polled through waitUntil instead of blocking on get, so the main looper keeps
        // being idled and work the background job waits on there can still run.
        Future<T> future = mBackground.submit(work);
        waitUntil("background work", future::isDone);
        // The work is already done here, so get returns at once with its result or throws its
        // exception wrapped in ExecutionException.
        return future.get();
    }

    /** Runs the main looper until the condition holds; fails after 60 seconds. */
    private static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 60,000 ms from now.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Idling first runs everything posted to the main looper, so the condition sees its
            // effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that holds on the last
            // pass still succeeds.
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            // The short pause lets background threads make progress between polls.
            Thread.sleep(20);
        }
    }
}
