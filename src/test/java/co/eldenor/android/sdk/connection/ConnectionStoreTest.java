/*
 * Checks that a login's OAuth connection survives until the next start of the app. A
 * ConnectionStore built from the same connection URL must load exactly one connection, with the
 * live one's key, and must make working API calls. The raw UserConnection row must hold values
 * that differ from the plain access and refresh tokens.
 */
package co.eldenor.android.sdk.connection;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.client.api.EldeNor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.springframework.social.connect.Connection;
import org.springframework.social.connect.sqlite.support.SQLiteConnectionRepositoryHelper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The login's OAuth connection is kept for the next start of the app, its tokens encrypted. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionStoreTest {

    @Test
    public void loginIsStoredForTheNextStartEncrypted() throws Exception {
        SdkContext sdk = AppTestSupport.logInNewUser("keeper", "secret-1");

        // what SdkContext.init does when the app starts again
        List<Connection<EldeNor>> stored = new ConnectionStore(sdk.getConnectionUrl()).loadConnections();
        assertEquals(1, stored.size());
        assertEquals(sdk.getConnection().getKey(), stored.get(0).getKey());
        // the stored connection still works against the server
        assertEquals(sdk.getUserId(), stored.get(0).getApi().userOperations().getUserProfile().getId());
        String accessToken = stored.get(0).createData().getAccessToken();

        // Opens the helper's database directly, so the columns are read as written and not through
        // ConnectionStore.
        SQLiteDatabase db = new SQLiteConnectionRepositoryHelper(RuntimeEnvironment.getApplication())
                .getReadableDatabase();
        try (Cursor row = db.rawQuery("select accessToken, refreshToken from UserConnection", null)) {
            assertTrue(row.moveToFirst());
            // A stored value that differs from the token shows the column does not keep it in
            // plain form.
            assertNotEquals(accessToken, row.getString(0));
            assertNotEquals(stored.get(0).createData().getRefreshToken(), row.getString(1));
        }
    }
}
