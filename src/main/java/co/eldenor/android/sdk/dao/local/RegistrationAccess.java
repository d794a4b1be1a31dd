/*
 * Maps registration records between RegistrationModel objects and the "registrations" table.
 * Non-null fields are written, all tracked columns are read back, and saves go through the content
 * resolver before re-reading the row. Logins are stored lower-cased, and clearPasswordHash
 * lower-cases its argument so the lookup matches. Default queries sort by created_at descending,
 * so getFirst returns the newest registration.
 */
package co.eldenor.android.sdk.dao.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import co.eldenor.android.sdk.dao.BaseLocalModelAccess;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.model.local.RegistrationModel;

import java.util.List;

public abstract class RegistrationAccess extends BaseLocalModelAccess<RegistrationModel> {
    private static final String TAG = RegistrationAccess.class.getName();

    public RegistrationAccess(Context context) {
        super(context, RegistrationModel.class, "registrations");
    }

    @Override
    public ContentValues toContentValues(String module, RegistrationModel source, ContentValues dest) {
        dest = super.toContentValues(module, source, dest);
        if (source.getLogin() != null) {
            dest.put("login", source.getLogin().toLowerCase());
        }
        if (source.getEmail() != null) {
            dest.put("email", source.getEmail());
        }
        if (source.getPasswordHash() != null) {
            dest.put("password_hash", source.getPasswordHash());
        }
        if (source.getVerified() != null) {
            dest.put("verified", asInteger(source.getVerified()));
        }
        if (source.getReplaced() != null) {
            dest.put("replaced", asInteger(source.getReplaced()));
        }
        return dest;
    }

    @Override
    public RegistrationModel fromCursor(String module, RegistrationModel source, Cursor cursor, boolean fire) {
        source = super.fromCursor(module, source, cursor, fire);
        source.setLogin(getString(cursor, "login"));
        source.setEmail(getString(cursor, "email"));
        source.setPasswordHash(getString(cursor, "password_hash"));
        source.setVerified(getBoolean(cursor, "verified"));
        source.setReplaced(getBoolean(cursor, "replaced"));
        return source;
    }

    /**
     * With no filter and created_at DESC order, this yields the most recently created row.
     */
    public RegistrationModel getFirst() {
        return getFirst(null, null, null, "created_at DESC");
    }

    public RegistrationModel getFirst(String[] projection, String where, String[] whereValues, String sortOrder) {
        return super.getFirst("base", projection, where, whereValues, sortOrder);
    }

    public List<RegistrationModel> getAll() {
        return getAll(null, null, null, "created_at DESC");
    }

    public List<RegistrationModel> getAll(String[] projection, String where, String[] whereValues, String sortOrder) {
        return super.getAll("base", projection, where, whereValues, sortOrder, true);
    }

    /**
     * Inserts when there is no local id yet. Otherwise it updates by id and re-reads, so the
     * return reflects the stored row.
     */
    public RegistrationModel save(RegistrationModel data) {
        if (data == null) return null;
        Long id = data.getLocalId();
        if (id == null) {
            return create(data);
        }
        update(data);
        return get("base", id);
    }

    /**
     * Returns the re-read row for the id carried in the inserted URI, or null when the provider
     * returns no URI.
     */
    public RegistrationModel create(RegistrationModel data) {
        ContentValues values = new ContentValues();
        Uri resourceUri = getContentResolver().insert(getContentUri("base"), toContentValues("base", data, values));
        if (resourceUri != null) {
            long resourceId = EldeNorMessengerProvider.resourceId(resourceUri);
            return get("base", resourceId);
        }
        return null;
    }

    /**
     * Throws IllegalArgumentException when no local id is set, and returns the affected row count
     * from the content resolver.
     */
    public int update(RegistrationModel data) {
        ContentValues values = new ContentValues();
        Long id = data.getLocalId();
        if (id == null) {
            throw new IllegalArgumentException("Unable to locate registration record in local db");
        }
        Uri entityUri = getEntityUri("base", id);
        return getContentResolver().update(entityUri, toContentValues("base", data, values), null, null);
    }

    /**
     * login must be non-null. Every registration whose stored login matches is updated. The hash
     * is set to an empty string rather than null because toContentValues skips null fields, so
     * null would leave the old hash in place.
     */
    public void clearPasswordHash(String login) {
        String[] args = new String[]{login.toLowerCase()};
        List<RegistrationModel> data = getAll("base", null, EldeNorMessengerProvider.columnEq("login"), args, null,
                true);
        if (data != null && !data.isEmpty()) {
            for (RegistrationModel model : data) {
                if (model != null) {
                    model.setPasswordHash("");
                    update(model);
                }
            }
        }
    }

}
