/*
 * Walks the SSO login end to end against the stub server. The server is switched to the "sso"
 * flow, and Welcome's login button opens LoginActivity, which hands the browser an authorize URL.
 * The test then plays the browser with plain HttpURLConnection requests to the sign-in page and
 * takes the 302's Location as the redirect. It feeds that redirect back to LoginActivity twice,
 * first stripped of its state, then whole. The refused copy must leave the static sSsoState in
 * place for the real one to succeed.
 */
package co.eldenor.android.messenger.signup;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.launch.WelcomeActivity;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.messenger.R;
import co.eldenor.stub.server.MessengerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivitySsoTest {

    @Test
    public void logsInThroughTheServersSignInPage() throws Exception {
        MessengerServer server = AppTestSupport.startServer();
        server.setAuthFlow("sso");
        AppTestSupport.createUser("sam", "secret-6");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // LoginActivity picks SSO only when the stored environment for the base URL says so.
        // Before the app's start has stored it with its client id, the screen would show the
        // password form instead of leaving for the browser.
        AppTestSupport.waitUntil("the app's start to register with the server", () -> EldeNorOrm
                .environmentModelAccess().getByUrl(server.getBaseUrl()) != null
                && EldeNorOrm.environmentModelAccess().getByUrl(server.getBaseUrl()).getClientId() != null);

        welcome.findViewById(R.id.welcome_login_button).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(welcome).getNextStartedActivity())
                .setup().get();
        // LoginActivity finishes after starting this intent; its data is the authorize URL with
        // response_type, client_id, redirect_uri and a fresh random state.
        Intent browser = AppTestSupport.nextStartedActivity(login);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());

        // The browser's part: the sign-in page, its form posted with a wrong password, then the right one.
        assertTrue(read(request(browser.getData().toString(), null)).contains("name=\"password\""));
        // The sign-in form posts to "authorize" relative to the page, which is this URL without
        // its query.
        String action = browser.getData().buildUpon().clearQuery().build().toString();
        // The query is reused already encoded, so the posted form carries the same client_id,
        // redirect_uri and state that OAuthService.authorize stores with the code and echoes back;
        // only the password differs between the two posts.
        String form = browser.getData().getEncodedQuery() + "&login=sam&password=";
        assertTrue(read(request(action, form + "wrong")).contains("Wrong login or password"));
        HttpURLConnection signedIn = request(action, form + "secret-6");
        // With the right password, authorize returns the redirect URI with ?code=...&state=...,
        // answered as a 302 that request does not follow.
        assertEquals(302, signedIn.getResponseCode());

        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(signedIn.getHeaderField("Location")));
        // The redirect's URI must resolve to LoginActivity through the manifest, as it would from
        // a real browser.
        ResolveInfo app = login.getPackageManager().resolveActivity(redirect, 0);
        assertEquals(LoginActivity.class.getName(), app.activityInfo.name);

        // A code that comes back without the state of the sign-in this screen started logs nobody in.
        Intent unasked = new Intent(Intent.ACTION_VIEW, redirect.getData().buildUpon().clearQuery()
                .appendQueryParameter("code", redirect.getData().getQueryParameter("code")).build());
        // Having data skips the SSO start, and the missing state fails the check. The screen
        // therefore toasts and finishes before sSsoState is cleared and before the code reaches
        // the token endpoint, leaving both for the real redirect.
        LoginActivity refused = Robolectric.buildActivity(LoginActivity.class, unasked.setClassName(login, app.activityInfo.name))
                .setup().get();
        assertTrue(refused.isFinishing());
        assertNull(MainApplication.getActiveUserContext());

        // The full redirect's state matches sSsoState, so SsoLoginOperation trades the code;
        // OAuthService removes a code on use, so it works only once.
        LoginActivity back = Robolectric.buildActivity(LoginActivity.class, redirect.setClassName(login, app.activityInfo.name))
                .setup().get();
        AppTestSupport.nextStartedActivity(back, MainActivity.class);
        // The active user is the server's "sam" account, and the context records that the login
        // came through SSO.
        assertEquals(AppTestSupport.onServer("users", "login", "sam").get("_id").asText(),
                MainApplication.getActiveUserContext().getUserId());
        assertTrue(MainApplication.getActiveUserContext().getSsoLogin());
    }

    private static String read(HttpURLConnection connection) throws IOException {
        // Reads the whole body as UTF-8; request has already sent the connection.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A GET, or a POST of the form, as the browser makes it; redirects are not followed. */
    private static HttpURLConnection request(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 and its Location header stay visible to the
        // caller.
        connection.setInstanceFollowRedirects(false);
        if (form != null) {
            // Writing a body makes HttpURLConnection send a POST; with no form the request stays a
            // GET.
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Sends the request and waits for the status here, so callers can read the code, headers
        // or body right away.
        connection.getResponseCode();
        return connection;
    }
}
