package co.eldenor.android.sdk.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import co.eldenor.android.sdk.crypto.keystore.CredentialStoreSupport;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.client.api.ApiUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The manifest's MessengerAppProvider opens a user's own database (made the way login
 * makes it: a db password, then the helper) and serves its tables and views.
 */
@RunWith(RobolectricTestRunner.class)
public class MessengerProviderTest {

    /**
     * The user id is the first path segment of every URI; initDbPassword and the helper are set up
     * for the same id.
     */
    private static final String USER = "u-4711";

    /**
     * Appending "users/" + a row id addresses one row, as the first test does for bob.
     */
    private static Uri uri(String table) {
        return Uri.parse("content://co.eldenor.messenger.provider/" + USER + "/" + table);
    }

    @Test
    public void userDatabaseTableAndView() throws Exception {
        ContentResolver resolver = openUserDatabase();

        // self and bob are row ids parsed from the inserted URIs; the contact below links them as
        // owner and user.
        long self = insert(resolver, "users", "oid", "srv-1", "login", "alice", "first_name", "Alice");
        long bob = insert(resolver, "users", "oid", "srv-2", "login", "bob", "first_name", "Bob");
        ContentValues contact = new ContentValues();
        contact.put("oid", "c-1");
        contact.put("owner_id", self);
        contact.put("user_id", bob);
        contact.put("display_name", "Bobby");
        contact.put("messaging_contact", 1);
        assertNotNull(resolver.insert(uri("contacts"), contact));

        try (Cursor c = resolver.query(uri("users/" + bob), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("bob", c.getString(c.getColumnIndexOrThrow("login")));
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("active"))); // column default
        }
        // The view joins the contact to both users: display_name from the contact, owner_oid from
        // self ("srv-1") and login from bob.
        try (Cursor c = resolver.query(uri("messaging_contacts_view"), null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Bobby", c.getString(c.getColumnIndexOrThrow("display_name")));
            assertEquals("srv-1", c.getString(c.getColumnIndexOrThrow("owner_oid")));
            assertEquals("bob", c.getString(c.getColumnIndexOrThrow("login")));
        }

        // the ORM's typed access reads the same rows through the provider
        ApiUser user = EldeNorOrm.userModelAccess().get(USER, "srv-2");
        // get looks the user up by server oid "srv-2", not by row id, and finds the first_name put
        // through the provider.
        assertEquals("Bob", user.getFirstName());
    }

    /**
     * Related tag groups are the other groups tagged on the items (here users) that carry every
     * selected group: two users that each carry one selected group relate nothing.
     */
    @Test
    public void relatedTagGroupsComeFromItemsWithEverySelectedGroup() throws Exception {
        ContentResolver resolver = openUserDatabase();
        long ann = insert(resolver, "users", "oid", "srv-ann", "login", "ann");
        long ben = insert(resolver, "users", "oid", "srv-ben", "login", "ben");
        // Red and blue are selected, team is not; every value is put as a String, the flags and
        // ids included.
        long red = insert(resolver, "tag_groups", "type", "label", "value", "red", "selected", "1");
        long blue = insert(resolver, "tag_groups", "type", "label", "value", "blue", "selected", "1");
        long team = insert(resolver, "tag_groups", "type", "label", "value", "team", "selected", "0");
        // Ann carries red and team, and Ben carries blue and team. No user carries both selected
        // groups, so the view starts empty even though team sits beside each.
        for (long[] tag : new long[][]{{red, ann}, {team, ann}, {blue, ben}, {team, ben}}) {
            insert(resolver, "tags", "type", "private_label", "tag_group_id", String.valueOf(tag[0]),
                    "user_id", String.valueOf(tag[1]));
        }
        try (Cursor c = resolver.query(uri("related_tag_groups_view"), null, null, null, null)) {
            assertEquals(0, c.getCount());
        }

        // Now Ann carries red, blue and team, the only user with every selected group.
        insert(resolver, "tags", "type", "private_label", "tag_group_id", String.valueOf(blue),
                "user_id", String.valueOf(ann));
        try (Cursor c = resolver.query(uri("related_tag_groups_view"), null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // Team is Ann's one group besides the selected ones, and count 1 is the one user that
            // carries it; the single row shows red and blue are not listed.
            assertEquals("team", c.getString(c.getColumnIndexOrThrow("value")));
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("count")));
        }
    }

    /** Opens the user's database the way login does. */
    private static ContentResolver openUserDatabase() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Robolectric makes a manifest provider at its first use
        resolver.acquireContentProviderClient("co.eldenor.messenger.provider").close();

        // as login does: the managed store's password (SdkContext.initManagedCredentialStore),
        // then a db password and the helper (SdkContext.initSqlCipher)
        CredentialStoreSupport.getInstance().setManagedKeyStorePassword("recovery-code");
        // The test stops here if no db password could be made for USER.
        assertTrue(SqlCipherSupport.initDbPassword(USER));
        // ensureUpgraded is called before any insert, so the provider's first write finds the
        // helper ready.
        EldeNorMessengerDbHelper.getInstance(USER, "secret").ensureUpgraded();
        return resolver;
    }

    /**
     * keyValues alternate column and value; an odd count throws on the missing value.
     */
    private static long insert(ContentResolver resolver, String table, String... keyValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put(keyValues[i], keyValues[i + 1]);
        }
        Uri row = resolver.insert(uri(table), values);
        assertNotNull(row);
        // The inserted row's URI ends in its new id, so a URI ending in /users/1 gives 1.
        return Long.parseLong(row.getLastPathSegment());
    }
}
